/*
 * Wraps many unrelated UI and background jobs in a single Runnable, choosing the job by the index
 * given at construction and casting target to the type that job needs. Most branches run once and
 * return. Index 8 and index 12 post work to a handler again, so they repeat until a condition
 * stops them, and index 11 may submit a new TaskRunnable for the same producer to an executor.
 * Because every branch casts target, the index and the object passed in must match or run throws
 * ClassCastException.
 */
package app.task

import android.content.Intent
import android.os.Bundle
import android.os.Message
import android.os.RemoteException
import android.os.StatFs
import android.view.View
import android.view.WindowManager
import androidx.lifecycle.Lifecycle
import bridge.BridgeEvent
import bridge.ReactEventBridge
import com.android.installreferrer.api.InstallReferrerClient
import com.facebook.imagepipeline.producers.T_2
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Callback
import com.google.android.material.textfield.TextInputLayout
import com.uerceg.play_install_referrer.PlayInstallReferrer
import connectivity.ConnectivityMonitor
import device.ContextHolder
import device.DownloadTask
import inbox.InboxListFragment
import io.sentry.g1_2
import java.lang.ref.WeakReference
import java.util.concurrent.Executor
import jobs.ScheduledJob
import location.LocationError
import location.LocationFetch
import location.LocationTracker
import logging.AppLog
import messaging.InboxHolder
import player.FullScreenPlayerView
import queue.RunQueue
import screens.ScreenHost
import widgets.AutoLayoutView

class TaskRunnable(@JvmField val target: Any, @JvmField val index: Int) : Runnable {
    /**
     * Holds the player view through a WeakReference under index 12, so the self-reposting
     * keep-screen-on loop does not keep a closed view alive.
     */
    constructor(fullScreenPlayerView: FullScreenPlayerView) : this(WeakReference(fullScreenPlayerView), 12)

    override fun run() {
        when (index) {
            0 -> {
                (target as LongPressView).performLongClick()
                return
            }
            1 -> {
                // Reads free and total bytes of the internal files directory and, when present,
                // the app's external files directory, and passes them as strings to the callback
                // with null as its first argument.
                val promise = target as Callback
                val internalContext = ContextHolder.context
                val internalStat = StatFs(internalContext.filesDir.path)

                val result = Arguments.createMap()
                result.putString("internal_free", internalStat.freeBytes.toString())
                result.putString("internal_total", internalStat.totalBytes.toString())

                val externalFilesDir = internalContext.getExternalFilesDir(null)
                if (externalFilesDir != null) {
                    val externalStat = StatFs(externalFilesDir.path)
                    result.putString("external_free", externalStat.freeBytes.toString())
                    result.putString("external_total", externalStat.totalBytes.toString())
                } else {
                    // External storage not found, return -1
                    result.putString("external_free", "-1")
                    result.putString("external_total", "-1")
                }

                promise.invoke(null, result)
                return
            }
            2 -> {
                val task = target as DownloadTask
                // The receiving handler has to recognise what code 1314 and read the id from the
                // downloadManagerId key of the message data.
                val message: Message = task.handler.obtainMessage()
                val bundle = Bundle()
                bundle.putLong("downloadManagerId", task.downloadId)
                message.data = bundle
                message.what = 1314
                task.handler.sendMessage(message)
                return
            }
            3 -> {
                (target as InboxListFragment).controller.refresh()
                return
            }
            4 -> {
                val provider = target as LocationTracker
                // The listener hears of the timeout first; only after that are updates
                // unregistered from the location manager, so the update listener stops being
                // called.
                provider.listener
                    .onLocationError(
                        provider,
                        LocationError.TIMEOUT,
                        null
                    ) // Failed to acquire location in time
                provider.locationManager.removeLocationUpdates(provider.updateListener)
                return
            }
            5 -> {
                val request = target as LocationFetch
                // This is the same timeout path for a single fetch: the listener is told first and
                // stop is called after it.
                request.listener.onLocationError(
                    request,
                    LocationError.TIMEOUT,
                    null
                ) // Failed to acquire location in time
                request.stop()
                return
            }
            // Moving the registry to DESTROYED dispatches the down events, ending in ON_DESTROY,
            // to its observers.
            6 -> {
                (target as ScreenHost).lifecycleRegistry.setCurrentState(
                    Lifecycle.State.DESTROYED
                )
                return
            }

            7 -> {
                val holder = target as RunQueue
                // Swaps the pending and active lists under the lock, so jobs queued while this
                // batch runs land in the other list and the jobs themselves run without holding
                // the lock. The list is cleared afterwards, so it is empty when the next swap
                // turns it into the pending list.
                val handlers = synchronized(holder.lock) {
                    holder.active = holder.pending.also { holder.pending = holder.active }
                    holder.active as ArrayList<*>
                }
                val count = handlers.size
                for (i in 0 until count) {
                    (((target as RunQueue).active as ArrayList<*>)[i] as ScheduledJob).execute()
                }
                ((target as RunQueue).active as ArrayList<*>).clear()
                return
            }

            8 -> {
                val adapter = target as ConnectivityMonitor
                // Each pass broadcasts a connectivity-check intent and re-posts checkTask 10000 ms
                // (10 s) later; once isActive is false nothing is re-posted and the cycle ends.
                if (adapter.isActive) {
                    val action = Intent("com.amazon.tv.networkmonitor.CONNECTIVITY_CHECK")
                    adapter.context.sendBroadcast(action)
                    adapter.handler.postDelayed(adapter.checkTask, 10000L)
                }
                return
            }

            9 -> {
                // Clicks the view reached through c.g, then jumpDrawablesToCurrentState snaps its
                // drawables to their final state instead of animating the change.
                val endIcon = (target as TextInputLayout).c.g
                endIcon.performClick()
                endIcon.jumpDrawablesToCurrentState()
                return
            }
            10 -> {
                val holder = target as g1_2
                val plugin = holder.c as PlayInstallReferrer
                val referrerClient = holder.b_3 as InstallReferrerClient
                // The client connection is ended in finally, so it closes after a result, a null
                // result or a RemoteException alike; any other exception still propagates after
                // closing.
                try {
                    val referrerDetails = referrerClient.getInstallReferrer()
                    if (referrerDetails != null) {
                        // Retrieve install referrer info
                        val installReferrer = referrerDetails.installReferrer
                        val referrerClickTimestampSeconds = referrerDetails.referrerClickTimestampSeconds
                        val installBeginTimestampSeconds = referrerDetails.installBeginTimestampSeconds
                        val referrerClickTimestampServerSeconds = referrerDetails.referrerClickTimestampServerSeconds
                        val installBeginTimestampServerSeconds = referrerDetails.installBeginTimestampServerSeconds
                        val installVersion = referrerDetails.installVersion
                        val googlePlayInstantParam = referrerDetails.googlePlayInstantParam
                        // Every value goes into the map as a string, the timestamps and the
                        // instant flag included, and the map is passed to PlayInstallReferrer.a
                        // under the name play_install_referrer_value; both failure paths use
                        // play_install_referrer_error with a message entry.
                        val installReferrerInfo = Arguments.createMap()
                        installReferrerInfo.putString("installReferrer", installReferrer)
                        installReferrerInfo.putString("referrerClickTimestampSeconds", referrerClickTimestampSeconds.toString())
                        installReferrerInfo.putString("installBeginTimestampSeconds", installBeginTimestampSeconds.toString())
                        installReferrerInfo.putString("referrerClickTimestampServerSeconds", referrerClickTimestampServerSeconds.toString())
                        installReferrerInfo.putString("installBeginTimestampServerSeconds", installBeginTimestampServerSeconds.toString())
                        installReferrerInfo.putString("installVersion", installVersion)
                        installReferrerInfo.putString("googlePlayInstant", googlePlayInstantParam.toString())
                        PlayInstallReferrer.a(
                            plugin,
                            plugin.reactApplicationContext,
                            "play_install_referrer_value",
                            installReferrerInfo
                        )
                    } else {
                        // Unexpected behavior
                        val error = Arguments.createMap()
                        error.putString("message", "Response from install referrer library was null")
                        PlayInstallReferrer.a(
                            plugin,
                            plugin.reactApplicationContext,
                            "play_install_referrer_error",
                            error
                        )
                    }
                } catch (e: RemoteException) {
                    // Inform React app about possible exceptions while reading the install referrer info
                    val error = Arguments.createMap()
                    error.putString(
                        "message",
                        "Exception while reading install referrer info: " + e.message
                    )
                    PlayInstallReferrer.a(
                        plugin,
                        plugin.reactApplicationContext,
                        "play_install_referrer_error",
                        error
                    )
                } finally {
                    referrerClient.endConnection()
                }
                return
            }
            11 -> {
                val producer = target as T_2
                var closeableReference: G1.b<*>? = null
                var bitmapInfo = 0
                // The fields g and h are copied and g is cleared under the producer's monitor, so
                // T_2.m runs outside the lock and a later run finds g empty.
                synchronized(producer) {
                    closeableReference = producer.g
                    bitmapInfo = producer.h
                    producer.g = null
                    producer.i = false
                }

                // When T_2.m throws, the reference goes to G1.b.h before the exception is
                // rethrown; otherwise it is closed here, after T_2.m returns.
                if (G1.b.l(closeableReference)) {
                    try {
                        T_2.m(
                            producer,
                            closeableReference,
                            bitmapInfo
                        )
                    } catch (th: Throwable) {
                        G1.b.h(closeableReference)
                        throw th
                    }
                    closeableReference?.close()
                }
                var shouldScheduleTask = false
                // j is reset and q() is asked under the same lock; when it returns true, another
                // run of this branch is submitted to the executor with the same producer.
                synchronized(producer) {
                    producer.j = false
                    shouldScheduleTask = producer.q()
                }
                if (shouldScheduleTask) {
                    (producer.k.d as Executor).execute(TaskRunnable(producer, 11))
                }
                return
            }

            12 -> {
                // Keep the screen on while the player is playing, re-checking periodically
                try {
                    // Once the view has been collected, get returns null, nothing is re-posted and
                    // the loop ends.
                    val fullScreenPlayerView = (target as WeakReference<*>).get() as FullScreenPlayerView?
                    if (null != fullScreenPlayerView) {
                        fullScreenPlayerView.window?.let { window ->
                            val player = fullScreenPlayerView.playerContainer.playerView.player
                            val isPlaying = player != null && (player.isPlaying)
                            // The flag is set only while a player exists and is playing; a missing
                            // or paused player clears it.
                            if (isPlaying) {
                                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                            } else {
                                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                            }
                        }
                        // This same runnable is re-posted every 200 ms, even when the window is
                        // null.
                        fullScreenPlayerView.handler.postDelayed(this, 200L)
                    }
                } catch (e: Exception) {
                    // An exception thrown before postDelayed is logged and ends the loop, since
                    // nothing re-posts the runnable.
                    AppLog.log("ExoPlayer Exception", "Failed to flag FLAG_KEEP_SCREEN_ON on fullscreen.")
                    AppLog.log("ExoPlayer Exception", e.toString())
                }
                return
            }

            13 -> {
                // Indices 13 to 18 are identical: each casts the target to the same type and
                // invokes it.
                val capture = target as io.sentry.android.replay.capture.b
                capture.invoke()
                return
            }

            14 -> {
                val capture = target as io.sentry.android.replay.capture.b
                capture.invoke()
                return
            }

            15 -> {
                val capture = target as io.sentry.android.replay.capture.b
                capture.invoke()
                return
            }

            16 -> {
                val capture = target as io.sentry.android.replay.capture.b
                capture.invoke()
                return
            }

            17 -> {
                val capture = target as io.sentry.android.replay.capture.b
                capture.invoke()
                return
            }

            18 -> {
                val capture = target as io.sentry.android.replay.capture.b
                capture.invoke()
                return
            }

            19 -> {
                val holder = target as InboxHolder
                // The update event, with an empty body, is sent only when the holder's inbox is
                // non-null.
                if ((holder.inbox != null)) {
                    val eventName = BridgeEvent.CLEVERTAP_INBOX_MESSAGES_DID_UPDATE
                    val eventBody = Arguments.createMap()
                    ReactEventBridge.sendEvent(eventName, eventBody)
                }
                return
            }
            else -> {
                // Re-measures the view at its current size with EXACTLY specs and lays it out at
                // its current bounds; a 300 by 200 view is measured to exactly 300 by 200 and
                // keeps the same left, top, right and bottom.
                val view: View = target as AutoLayoutView
                view.measure(
                    View.MeasureSpec.makeMeasureSpec(
                        view.width,
                        View.MeasureSpec.EXACTLY
                    ),
                    View.MeasureSpec.makeMeasureSpec(
                        view.height,
                        View.MeasureSpec.EXACTLY
                    )
                )
                view.layout(view.left, view.top, view.right, view.bottom)
                return
            }
        }
    }
}
