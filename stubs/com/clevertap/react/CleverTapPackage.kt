// Android source of the npm package clevertap-react-native 3.1.1 (MIT; built for CleverTap Android SDK 7.0.x),
// copied unchanged below this line (CleverTapModule.kt from its src/oldarch); autolinking would compile it into the app.
package com.clevertap.react

import com.clevertap.react.Constants.REACT_MODULE_NAME
import com.facebook.react.TurboReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

class CleverTapPackage : TurboReactPackage() {

    override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? {
        return if (name == REACT_MODULE_NAME) {
            CleverTapModule(reactContext)
        } else {
            null
        }
    }

    override fun getReactModuleInfoProvider(): ReactModuleInfoProvider {
        return ReactModuleInfoProvider {
            val moduleInfos: MutableMap<String, ReactModuleInfo> = HashMap()
            val isTurboModule: Boolean = BuildConfig.IS_NEW_ARCHITECTURE_ENABLED
            moduleInfos[REACT_MODULE_NAME] = ReactModuleInfo(
                REACT_MODULE_NAME,
                REACT_MODULE_NAME,
                false,  // canOverrideExistingModule
                false,  // needsEagerInit
                true,  // hasConstants
                false,  // isCxxModule
                isTurboModule // isTurboModule
            )
            moduleInfos
        }
    }
}
