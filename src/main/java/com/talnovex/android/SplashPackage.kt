/*
 * Registers SplashModule with React Native as this package's only native module, built fresh for
 * the given context, and adds no view managers, so nothing visual is contributed.
 */
package com.talnovex.android

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class SplashPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext):
            List<NativeModule> {
        return listOf(SplashModule(reactContext))
    }

    override fun createViewManagers(reactContext: ReactApplicationContext):
            List<ViewManager<*, *>> {
        return emptyList()
    }
}
