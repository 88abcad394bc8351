/*
 * Defers one call chosen by an integer tag: the constructor stores two objects, and run() casts
 * both to the types that tag expects before passing them to a single call. Callers must pair the
 * tag with matching objects, and a mismatch shows up as a ClassCastException only when run()
 * executes, not when the runnable is built. Tag 4 chains into tag 5 by building a second instance
 * of this class and posting it to the activity's UI thread, so a result fetched on the executing
 * thread is applied on the main thread. Any tag outside 0 to 28 falls into the final branch.
 */
package app.callbacks

import android.graphics.Typeface
import android.os.Bundle
import android.widget.LinearLayout

import androidx.browser.trusted.TrustedWebActivityServiceConnectionPool
import androidx.camera.core.SurfaceOutput
import androidx.camera.core.SurfaceRequest
import androidx.camera.core.impl.utils.Threads
import androidx.camera.core.processing.concurrent.DualSurfaceProcessor
import androidx.camera.video.internal.BufferProvider
import androidx.camera.video.internal.audio.AudioSource
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.DispatchQueue
import androidx.media3.common.SimpleBasePlayer
import androidx.media3.common.util.NetworkTypeObserver
import androidx.media3.common.util.Util

import appsettings.AppSettings
import appsettings.AppSettingsFetcher

import com.facebook.login.j
import com.facebook.react.bridge.queue.MessageQueueThreadImpl
import com.facebook.react.common.futures.SimpleSettableFuture
import com.facebook.react.modules.devloading.DevLoadingModule
import com.google.common.util.concurrent.A_2
import com.google.common.util.concurrent.G_2

import java.util.ArrayList
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch

import loginwidget.SettingsButton

import resultcallbacks.CallbackHolder
import resultcallbacks.SuccessCallback

import so.plotline.insights.FlowViews.`PlotlineInternal$a`
import so.plotline.insights.FlowViews.PlotlineViewPositionCompleteListener
import so.plotline.insights.Helpers.DebugHelper
import so.plotline.insights.Helpers.`m_2$a`
import so.plotline.insights.Models.FlowStep
import so.plotline.insights.PlotlineWidget

import webreport.WebViewHolder

/**
 * Runs one of several deferred actions, picked by [kind], on the two stored objects.
 */
class DispatchRunnable(
    val target: Any?,
    val arg: Any?,
    val kind: Int,
) : Runnable {

    /**
     * Each call runs exactly one branch, and nothing is cached between calls, so running the same
     * instance twice repeats the same call with the same two objects.
     */
    @Suppress("DEPRECATION", "CAST_NEVER_SUCCEEDS")
    override fun run() {
        // Tags 0 to 28 each have their own branch; negative values and anything above 28 reach
        // else, which casts target and arg to G_2 and A_2.
        when (kind) {
            0 -> {
                val widget = target as PlotlineWidget
                val step = arg as FlowStep
                PlotlineWidget.a(widget, step)
            }
            1 -> {
                val ctx = target as android.app.Activity
                val fd = arg as so.plotline.insights.Modal.a_2
                so.plotline.insights.a_2.a(ctx, fd)
            }
            2 -> {
                val view = target as android.view.View
                val callback = arg as PlotlineViewPositionCompleteListener
                `PlotlineInternal$a`.a(view, callback)
            }
            3 -> {
                val receiver = target as j
                val params = arg as Bundle
                // When the guard reports the class disabled, the call is skipped entirely;
                // otherwise any Throwable it throws goes to the guard instead of escaping run().
                if (crashguard.SafeCall.isDisabled(j::class.java)) return
                try {
                    receiver.b.a(params, "fb_mobile_login_heartbeat")
                } catch (e2: Throwable) {
                    crashguard.SafeCall.handleThrowable(j::class.java, e2)
                }
            }
            4 -> {
                val appId = target as String
                val callback = arg as SettingsButton
                // The fetch is a synchronous call on whatever thread runs this branch, with false
                // as its second argument; its result may be null.
                val fetched = AppSettingsFetcher.fetch(appId, false)
                // The result goes back through tag 5 on the UI thread, because tag 5 reads the
                // button's visibility and changes its content.
                callback.activity.runOnUiThread(
                    DispatchRunnable(callback, fetched, 5),
                )
            }
            5 -> {
                val receiver = target as SettingsButton
                // The cast is nullable, so a null fetch result passes it and is filtered out by
                // the check below.
                val result = arg as AppSettings?
                if (crashguard.SafeCall.isDisabled(receiver)) return
                try {
                    // Content is shown only when a result exists, is enabled and the button is
                    // VISIBLE (0); for example, a result with enabled false, or a button at GONE
                    // (8), leaves the view unchanged.
                    if (result != null && result.enabled && receiver.visibility == 0) {
                        receiver.showSettingsContent(result.content)
                    }
                } catch (e2: Throwable) {
                    // Rendering errors go to the guard keyed on this button instance, whereas tag
                    // 3 keys its guard on the class.
                    crashguard.SafeCall.handleThrowable(receiver, e2)
                }
            }
            6 -> {
                val carousel = target as so.plotline.insights.FlowViews.Carousel.a_2
                // The cast is to ArrayList<*>, so the element types are not checked here.
                val slideImages = arg as ArrayList<*>
                so.plotline.insights.FlowViews.Carousel.a_2.h(carousel, slideImages)
            }
            7 -> MessageQueueThreadImpl.b(
                target as SimpleSettableFuture<*>,
                arg as Callable<*>,
            )
            8 -> {
                val analytics = target as so.plotline.insights.Helpers.a_2
                val attributes = arg as Map<*, *>
                DebugHelper.a(analytics, attributes)
            }
            9 -> {
                val parent = target as LinearLayout
                val child = arg as android.view.View
                `m_2$a`.a(parent, child)
            }
            10 -> {
                val json = target as String
                val callback = arg as so.plotline.insights.Helpers.o_2.e
                so.plotline.insights.Helpers.o_2.d.a(json, callback)
            }
            11 -> {
                val listener = target as so.plotline.insights.OptionModals.b.a_2
                val option = arg as String
                so.plotline.insights.OptionModals.b.a(listener, option)
            }
            12 -> {
                val module = target as DevLoadingModule
                val message = arg as String
                DevLoadingModule.a(module, message)
            }
            13 -> {
                val inspector = target as so.plotline.insights.Tasks.g
                val activity = arg as android.content.Context
                so.plotline.insights.Tasks.g.a(inspector, activity)
            }
            14 -> so.plotline.insights.Tasks.h.a(
                target as so.plotline.insights.Tasks.h,
                arg as so.plotline.insights.Models.f,
            )
            // There are two casts: the holder's callback field must itself be a SuccessCallback,
            // and arg is passed through unchanged, null included.
            15 -> ((target as CallbackHolder).callback as SuccessCallback).onSuccess(arg)
            16 -> {
                val receiver = target as WebViewHolder
                val reportedUrl = arg as String
                // The web view's url is read when this runs, so the second value reflects the page
                // loaded at execution time, not the one loaded when the runnable was posted.
                val webView = receiver.webView
                webView.reportUrls(reportedUrl, webView.url)
            }
            17 -> TrustedWebActivityServiceConnectionPool.a(
                target as TrustedWebActivityServiceConnectionPool,
                arg as android.net.Uri,
            )
            18 -> Threads.a(
                target as Runnable,
                arg as CountDownLatch,
            )
            19 -> DualSurfaceProcessor.g(
                target as DualSurfaceProcessor,
                arg as SurfaceRequest,
            )
            20 -> DualSurfaceProcessor.f(
                target as DualSurfaceProcessor,
                arg as SurfaceOutput,
            )
            21 -> AudioSource.d(
                target as AudioSource,
                arg as BufferProvider,
            )
            22 -> AudioSource.c(
                target as AudioSource.AudioSourceCallback,
                arg as Throwable,
            )
            23 -> AudioSource.f(
                target as AudioSource,
                arg as CallbackToFutureAdapter.Completer<*>,
            )
            24 -> AudioSource.i(
                target as AudioSource,
                arg as AudioSource.AudioSourceCallback,
            )
            25 -> ResourcesCompat.FontCallback.a(
                target as ResourcesCompat.FontCallback,
                arg as Typeface,
            )
            26 -> DispatchQueue.a(
                target as DispatchQueue,
                arg as Runnable,
            )
            27 -> SimpleBasePlayer.p(
                target as SimpleBasePlayer,
                arg as A_2,
            )
            28 -> NetworkTypeObserver.a(
                target as NetworkTypeObserver,
                arg as NetworkTypeObserver.Listener,
            )
            else -> Util.b(
                target as G_2,
                arg as A_2,
            )
        }
    }
}
