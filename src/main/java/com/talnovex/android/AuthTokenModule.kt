/*
 * Passes header data from JavaScript into native storage. updateHeaders copies the entries of a JS
 * map into a JSONObject, then writes that JSON text and the base URL to a private
 * shared-preferences file under two fixed keys. Each call replaces both stored values.
 */
package com.talnovex.android

import android.content.Context
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.newrelic.agent.android.instrumentation.Instrumented
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation
import org.json.JSONObject

@Instrumented
class AuthTokenModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    override fun getName() = "AuthTokenModule"

    // Stores the non-null string headers as JSON, together with the base URL, in shared preferences
    @ReactMethod
    fun updateHeaders(headers: ReadableMap, baseUrl: String) {
        val json = JSONObject()
        headers.keySetIterator().let { iter ->
            while (iter.hasNextKey()) {
                val key = iter.nextKey()
                // A key whose getString result is null is skipped, so it is left out of the stored
                // JSON rather than stored as null.
                headers.getString(key)?.let { json.put(key, it) }
            }
        }
        // apply() writes to disk asynchronously, but readers in the same process see the new
        // values at once from the in-memory copy.
        reactApplicationContext
            .getSharedPreferences("ZupeePrefs", Context.MODE_PRIVATE)
            .edit()
            .putString("api_headers", JSONObjectInstrumentation.toString(json))
            .putString("api_base_url", baseUrl)
            .apply()
    }
}
