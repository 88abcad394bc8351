/*
 * Posts a call session's new status to the backend. updateCallStatus adapts the static worker to a
 * JS promise, while native code can call updateCallStatusStatic directly with its own callback.
 * The worker reads the base URL and a JSON object of headers from shared preferences, then sends a
 * JSON POST on a new thread through a shared client. Every outcome, exceptions included, ends in
 * one callback call with (success, message, timeLeftToChat).
 */
package com.talnovex.android

import android.content.Context
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.newrelic.agent.android.instrumentation.Instrumented
import com.newrelic.agent.android.instrumentation.okhttp3.OkHttp3Instrumentation
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Tells the app's backend that the user accepted or rejected a call session, with the base URL and
 * headers that AuthTokenModule stored.
 */
@Instrumented
class UpdateCallStatusModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    override fun getName() = "UpdateCallStatusModule"

    @ReactMethod
    fun updateCallStatus(callSessionId: String, status: String, promise: Promise) {
        // The callback fires on the worker thread, so the promise is settled from there.
        updateCallStatusStatic(reactApplicationContext, callSessionId, status) { success, message, timeLeftToChat ->
            if (success) {
                promise.resolve(Arguments.createMap().apply {
                    putString("message", message)
                    // The key is added only when the server sent it, so JS sees it absent rather
                    // than null.
                    timeLeftToChat?.let { putInt("timeLeftToChat", it) }
                })
            } else {
                promise.reject("UPDATE_CALL_STATUS_FAILED", message)
            }
        }
    }

    companion object {
        private const val TAG = "UpdateCallStatusModule"
        private const val PATH = "/v1.0/call/updateStatus"
        /**
         * One client serves all calls, so connections are pooled; a request waits at most 15 s to
         * connect and 15 s between reads.
         */
        private val client = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()

        /**
         * Sends [status] ("accepted" or "rejected") for [callSessionId] off the main thread; the
         * callback runs on that background thread with (success, message, timeLeftToChat).
         */
        fun updateCallStatusStatic(
            context: Context,
            callSessionId: String,
            status: String,
            callback: (Boolean, String?, Int?) -> Unit
        ) {
            val prefs = context.applicationContext.getSharedPreferences("ZupeePrefs", Context.MODE_PRIVATE)
            // Preferences are read on the calling thread before the worker starts; an empty URL is
            // rejected only inside the worker, so it still reaches the callback as a failure.
            val baseUrl = prefs.getString("api_base_url", "") ?: ""
            val headersJson = prefs.getString("api_headers", "{}") ?: "{}"
            thread(name = "UpdateCallStatus") {
                val (success, message, timeLeft) = try {
                    if (baseUrl.isEmpty()) throw IllegalStateException("Base URL not found in preferences")
                    val body = JSONObject().put("callSessionId", callSessionId).put("status", status)
                    val builder = Request.Builder()
                        .url(baseUrl + PATH)
                        .post(body.toString().toRequestBody("application/json".toMediaTypeOrNull()))
                    val headers = JSONObject(headersJson)
                    headers.keys().forEach { key -> builder.addHeader(key, headers.getString(key)) }
                    OkHttp3Instrumentation.newCall(client, OkHttp3Instrumentation.build(builder)).execute().use { response ->
                        val json = response.body?.string()?.takeIf { it.isNotBlank() }?.let { JSONObject(it) } ?: JSONObject()
                        // The HTTP status and the body's success flag must both pass, and a
                        // missing flag counts as true. For example, 200 with
                        // {"success":false,"message":"busy"} gives (false, "busy"), and 500 with
                        // an empty body gives (false, "HTTP 500").
                        val ok = response.isSuccessful && json.optBoolean("success", true)
                        val time = json.optJSONObject("response")
                            ?.takeIf { it.has("timeLeftToChat") }?.optInt("timeLeftToChat")
                        Triple(ok, json.optString("message", "HTTP ${response.code}"), time)
                    }
                } catch (e: Exception) {
                    AstroLog.e(TAG, "Call status update failed", e)
                    // Any failure ends here, including malformed body or header JSON; the
                    // exception's message may be null.
                    Triple(false, e.message, null)
                }
                AstroLog.d(TAG, "Call status $status for $callSessionId: success=$success, message=$message")
                callback(success, message, timeLeft)
            }
        }
    }
}
