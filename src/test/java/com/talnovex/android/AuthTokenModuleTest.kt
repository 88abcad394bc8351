/*
 * Tests that updateHeaders stores the given headers as a JSON object under api_headers, and the
 * base URL under api_base_url, in the ZupeePrefs shared preferences. String values are kept as
 * they are; a null entry is dropped.
 */
package com.talnovex.android

import android.content.Context
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaOnlyMap
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AuthTokenModuleTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun updateHeadersStoresStringHeadersAndBaseUrlForNativeHttp() {
        val module = AuthTokenPackage().createNativeModules(BridgeReactContext(app)).single() as AuthTokenModule
        val headers = JavaOnlyMap.of("Authorization", "Bearer t1", "x-app", "7")
        // The null entry must be absent from the stored JSON, not stored as null.
        headers.putNull("skipped")

        module.updateHeaders(headers, "http://127.0.0.1:1/api")

        // The file and key names here must match the ones the module writes.
        val prefs = app.getSharedPreferences("ZupeePrefs", Context.MODE_PRIVATE)
        val stored = JSONObject(prefs.getString("api_headers", null)!!)
        assertEquals("Bearer t1", stored.getString("Authorization"))
        assertEquals("7", stored.getString("x-app"))
        assertEquals(false, stored.has("skipped"))
        assertEquals("http://127.0.0.1:1/api", prefs.getString("api_base_url", null))
    }
}
