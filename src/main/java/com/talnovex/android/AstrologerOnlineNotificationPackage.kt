/*
 * Registers AstrologerOnlineNotificationModule with React Native. Building the module here is what
 * stores the React context the notification manager emits through. It adds no view managers.
 */
package com.talnovex.android

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Package to register AstrologerOnlineNotificationModule
 */
class AstrologerOnlineNotificationPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
    return listOf(AstrologerOnlineNotificationModule(reactContext))
  }

  override fun createViewManagers(reactContext: ReactApplicationContext) = emptyList<ViewManager<*, *>>()
}
