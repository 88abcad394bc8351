// Android source of the npm package clevertap-react-native 3.1.1 (MIT; built for CleverTap Android SDK 7.0.x),
// copied unchanged below this line (CleverTapModule.kt from its src/oldarch); autolinking would compile it into the app.
package com.clevertap.react

import com.clevertap.android.sdk.ActivityLifecycleCallback
import com.clevertap.android.sdk.Application

open class CleverTapApplication : Application() {
    override fun onCreate() {
        ActivityLifecycleCallback.register(this)
        super.onCreate()
        CleverTapRnAPI.initReactNativeIntegration(this)
    }
}
