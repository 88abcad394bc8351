/*
 * Records per-account communication status in preferences, keyed by account id plus "comms_mtd",
 * distinguishing successful responses from failures.
 */
package app.push

import android.content.Context

import callbacks.IndexedCallback

import com.clevertap.android.sdk.CleverTapInstanceConfig

import core.PrefsStore

class CommsThrottle(val context: Context, val config: CleverTapInstanceConfig) {

    val delayGenerator = IndexedCallback(3)

    fun recordCommsTime(responseSuccess: Boolean) {
        if (responseSuccess) {
            // Success stores whole seconds since the epoch, so 12,345 ms becomes 12; failure
            // stores 0.
            PrefsStore.putInt(context, (System.currentTimeMillis() / 1000).toInt(), PrefsStore.accountKey(config.accountId, "comms_mtd"))
        } else {
            PrefsStore.putInt(context, 0, PrefsStore.accountKey(config.accountId, "comms_mtd"))
        }
    }
}
