/*
 * Exposes AgoraCallModule to React Native as the only native module of this package, with no view
 * managers.
 */
package com.talnovex.android

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * React Native package for registering [AgoraCallModule].
 */
class AgoraCallPackage : ReactPackage {
  /**
   * A new module is built on each call, and each one registers its own broadcast receiver and
   * replaces the static module reference.
   */
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(AgoraCallModule(reactContext))

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
    emptyList()
}
