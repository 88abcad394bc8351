/*
 * Stands in for the React host in tests. The context records every emit made through
 * RCTDeviceEventEmitter as a pair of event name and payload. It reports a live JS instance only
 * while jsReady is true, and the test can change jsReady mid-test.
 */
package com.talnovex.android

import android.content.Context
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.lang.reflect.Proxy

/** The host's JS side: records what modules emit through RCTDeviceEventEmitter, and stands for a
 * live JS runtime (hasActiveCatalystInstance) when [jsReady] is set. */
open class RecordingReactContext(base: Context, var jsReady: Boolean = true) : BridgeReactContext(base) {
  /**
   * Appends happen under a lock on this list, because modules may emit from threads other than the
   * test's.
   */
  val events = mutableListOf<Pair<String, Any?>>()

  fun eventNames(): List<String> = events.map { it.first }

  @Suppress("UNCHECKED_CAST")
  override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T {
    // Any other JavaScriptModule fails at once, so unexpected JS calls show up as errors instead
    // of being dropped silently.
    require(jsInterface == DeviceEventManagerModule.RCTDeviceEventEmitter::class.java) { "no $jsInterface here" }
    // The proxy records only calls to emit, taking the name as the first argument and the payload
    // as the second if there is one. Every call returns null.
    return Proxy.newProxyInstance(jsInterface.classLoader, arrayOf(jsInterface)) { _, method, args ->
      if (method.name == "emit") synchronized(events) { events.add(args[0] as String to args.getOrNull(1)) }
      null
    } as T
  }

  override fun hasActiveCatalystInstance(): Boolean = jsReady

  override fun hasActiveReactInstance(): Boolean = jsReady
}
