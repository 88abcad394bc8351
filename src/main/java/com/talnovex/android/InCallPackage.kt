package com.talnovex.android

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * React Native Package for InCall native module
 * Registers InCallModule with React Native bridge
 */
class InCallPackage : ReactPackage {

  /**
   * Only InCallModule is registered, built with the React application context that the bridge
   * passes in.
   */
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
    return listOf(InCallModule(reactContext))
  }

  /**
   * This package exposes no native views, so the list stays empty.
   */
  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
    return emptyList()
  }
}
