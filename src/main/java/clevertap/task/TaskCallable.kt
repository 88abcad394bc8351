/*
 * Runs one of four jobs chosen by mode, casting payload to the type that job needs. Mode 1 renders
 * a weakly held view to a Base64 JPEG string. Mode 2 creates or reuses an inbox session under a
 * lock and tells React it is ready. Mode 0 saves product-config settings and returns a Boolean,
 * and every other mode queues daily events. The View constructor fixes mode 1; with the other
 * constructor the caller must pair mode and payload, or the cast in call() fails.
 */
package clevertap.task

import inbox.InboxSession
import storage.ConfigFileWriter
import productconfig.LogUtils
import settings.InboxConfig
import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.Base64
import android.view.View
import com.clevertap.android.sdk.CleverTapInstanceConfig
import com.facebook.react.bridge.Arguments
import com.google.firebase.messaging.w
import pipeline.ImagePipelineFactory
import java.io.ByteArrayOutputStream
import java.lang.ref.WeakReference
import java.util.concurrent.Callable
import logging.Logger2
import events.BridgeEvent
import events.ReactEventBridge
import core.AnalyticsQueue
import org.json.JSONObject

class TaskCallable : Callable<Any?>
{
    @JvmField
    val mode: Int
    @JvmField
    val payload: Any?

    constructor(payload: Any?, mode: Int) {
        this.mode = mode
        this.payload = payload
    }

    constructor(rootView: View) {
        mode = 1
        // Held weakly so that a queued task does not keep the view alive.
        payload = WeakReference<View?>(rootView)
    }

    override fun call(): Any? {
        when (mode) {
            1 -> {
                val v: View? = (payload as WeakReference<*>).get() as View?
                if (v == null || v.width == 0 || v.height == 0) return ""
                // RGB_565 stores 2 bytes per pixel with no alpha, so a 1080 by 1920 view takes
                // about 4.1 MB.
                val bitmap: Bitmap = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.RGB_565)
                val canvas: Canvas = Canvas(bitmap)
                v.draw(canvas)
                val byteArrayOutputStream: ByteArrayOutputStream = ByteArrayOutputStream()
                bitmap.compress(Bitmap.CompressFormat.JPEG, 10, byteArrayOutputStream)
                // JPEG quality is 10 of 100, and flag 2 (Base64.NO_WRAP) keeps the string on one
                // line.
                return Base64.encodeToString(byteArrayOutputStream.toByteArray(), 2)
            }
            2 -> {
                val helper: ImagePipelineFactory = payload as ImagePipelineFactory
                // Holding the lock across the check and the creation stops two tasks from building
                // two sessions.
                synchronized(helper.lockHolder.lock) {
                    if (helper.inboxSession != null) {
                        if (helper.displayUnitsHolder.units != null) {
                            ReactEventBridge.send(
                                BridgeEvent.CLEVERTAP_INBOX_DID_INITIALIZE,
                                Arguments.createMap()
                            )
                        }
                    } else {
                        // With no device ID, no session is made and only a debug line is logged.
                        if (helper.deviceIdProvider.deviceId != null) {
                            helper.inboxSession = InboxSession(
                                helper.config,
                                helper.deviceIdProvider.deviceId,
                                helper.inboxFactory.create(helper.context),
                                helper.lockHolder,
                                helper.displayUnitsHolder,
                                InboxConfig.DEFAULT
                            )
                            if (helper.displayUnitsHolder.units != null) {
                                ReactEventBridge.send(
                                    BridgeEvent.CLEVERTAP_INBOX_DID_INITIALIZE,
                                    Arguments.createMap()
                                )
                            }
                        } else {
                            helper.config.logger
                                .debug("CRITICAL : No device ID found!")
                        }
                    }
                }
            }
            0 -> {
                val msg: w = payload as w
                val config: CleverTapInstanceConfig = msg.b as CleverTapInstanceConfig
                try {
                    // Copies the map so that removing fetch_min_interval_seconds leaves msg.d_2
                    // unchanged; the rest is written as config_settings.json under
                    // "Product_Config_" plus the account ID, "_" and msg.a.
                    val settings: HashMap<Any?, Any?> = HashMap<Any?, Any?>(msg.d_2 as Map<*, *>)
                    settings.remove("fetch_min_interval_seconds")
                    (msg.c as ConfigFileWriter).write(
                        "Product_Config_" + config.accountId + "_" + (msg.a as String?),
                        "config_settings.json", JSONObject(settings)
                    )
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                    Logger2.verbose(
                        LogUtils.getLogTag(config),
                        "UpdateConfigToFile failed: " + e.localizedMessage
                    )
                    // Any exception while copying or writing yields false; success yields true.
                    return false
                }
                return true
            }
            else -> {
                val tracker: AnalyticsQueue = payload as AnalyticsQueue
                val config: CleverTapInstanceConfig = tracker.config
                try {
                    Logger2.verbose(config.accountId, "Queuing daily events")
                    // Any Throwable, Errors included, is logged and swallowed, so this mode still
                    // returns null.
                    tracker.pushDailyQueue(null, false)
                } catch (th: Throwable) {
                    Logger2.verboseError(
                        config.accountId,
                        "Daily profile sync failed",
                        th
                    )
                }
            }
        }
        return null
    }
}
