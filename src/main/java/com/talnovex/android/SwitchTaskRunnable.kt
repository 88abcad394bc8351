/*
 * Packages a deferred call as a Runnable: a constructor stores up to three arguments and a case
 * index, and run() later casts the arguments back to the types that case expects and forwards them
 * to a single call. The cases cover call-screen state, navigation, measurement, picture-in-picture
 * listener removal, video source loading, disk cache writes, analytics log pushing, replay
 * capture, trace storage, screenshots, billing queries, crash keys and analytics payloads.
 * Instances share no state, and each reads only its own final fields. The index and the argument
 * order chosen at construction must match what the selected case casts.
 */
package com.talnovex.android

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.view.PixelCopy
import android.view.View
import android.view.Window

import androidx.activity.ComponentActivity
import androidx.navigation.NavOptions
import androidx.navigation.Navigator

import com.newrelic.agent.android.activity.NamedActivity
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import com.newrelic.agent.android.instrumentation.androidx.navigation.NavigationController
import com.newrelic.agent.android.measurement.MeasurementEngine
import com.newrelic.agent.android.measurement.MeasurementPool

import video.UserLeaveHintListener
import video.VideoPlayerView
import media.MediaSource
import logging.DebugLog

import diskcache.DiskCache
import keys.CacheKey
import entries.CacheEntry

import `in`.juspay.hypersdk.analytics.LogChannelExp
import `in`.juspay.hypersdk.analytics.LogManager
import `in`.juspay.hypersdk.analytics.LogPusherExp
import `in`.juspay.hypersdk.analytics.LogSessioniser
import `in`.juspay.hypersdk.services.SdkConfigService

import io.sentry.J0_2
import io.sentry.L1_2
import io.sentry.N1
import io.sentry.SentryLevel
import io.sentry.SentryOptions
import io.sentry.android.core.C
import io.sentry.android.replay.v_2
import io.sentry.protocol.t_2

import screenshot.ScreenCapture

import billing.BillingClientVersion
import billing.BillingClientWrapper
import billing.BillingSetup
import billing.BillingTask
import billing.ProductQuery
import billing.ProductQueryHandler
import billing.ProductType
import billing.PurchaseHistoryHandler
import billing.PurchaseQuery
import billing.ReflectionUtils
import safety.SafeCall

import crashlytics.CrashlyticsWrapper
import storage.KeyValueStore

import analytics.AnalyticsQueue
import events.EventHandler
import payload.PayloadType

import java.lang.reflect.Proxy
import java.util.concurrent.CountDownLatch

import kotlin.jvm.internal.Ref

import org.json.JSONArray
import org.json.JSONObject

/**
 * Runs one of several deferred tasks; [caseIndex] selects the task and
 * [first], [second] and [third] hold its captured arguments.
 */
class SwitchTaskRunnable : Runnable {
    /**
     * Selects the branch in run(). Any value outside 0 to 17 falls to the else branch, which reads
     * the arguments as an analytics queue, a context and a JSON array.
     */
    @JvmField
    val caseIndex: Int
    /**
     * The arguments are stored untyped. A wrong type for a case surfaces as a ClassCastException
     * only when run() executes, not at construction.
     */
    @JvmField
    val first: Any?
    @JvmField
    val second: Any?
    @JvmField
    val third: Any?

    constructor(obj: Any?, obj2: Any?, obj3: Any?, i: Int) {
        // In the general constructor the index comes last, after first, second and third.
        this.caseIndex = i
        this.first = obj
        this.second = obj2
        this.third = obj3
    }

    /**
     * This shortcut for case 0 stores the activity in third and the second state in second, the
     * slots case 0 reads them from.
     */
    constructor(callState: CallState?, incomingCallActivity: IncomingCallActivity?, callState2: CallState?) {
        this.caseIndex = 0
        this.first = callState
        this.third = incomingCallActivity
        this.second = callState2
    }

    /**
     * Exceptions not caught inside a branch propagate to whatever executes this Runnable.
     */
    override fun run() {
        when (this.caseIndex) {
            // The arguments are passed in the order first, third, second, matching the slots used
            // by the second constructor.
            0 -> {
                `IncomingCallActivity$callStateObserver$1`.applyCallState(
                    this.first as CallState,
                    this.third as IncomingCallActivity,
                    this.second as CallState
                )
            }
            // These are nullable casts, so a null in any slot is passed on to the navigation call
            // unchanged.
            1 -> {
                NavigationController.f(this.first as String?, this.second as NavOptions?, this.third as Navigator.Extras?)
            }
            // This case forwards the engine, activity and pool as they are, with nulls allowed.
            2 -> {
                MeasurementEngine.a(this.first as MeasurementEngine?, this.second as NamedActivity?, this.third as MeasurementPool?)
            }
            // Both listeners are removed from the same activity, so the objects stored here must
            // be the ones that were originally added.
            3 -> {
                val componentActivity = this.first as ComponentActivity
                val pictureInPictureListener = this.second as androidx.camera.core.internal.a_2
                val userLeaveHintListener = this.third as UserLeaveHintListener
                componentActivity.removeOnPictureInPictureModeChangedListener(pictureInPictureListener)
                componentActivity.removeOnUserLeaveHintListener(userLeaveHintListener)
            }
            4 -> {
                val videoPlayerView = this.first as VideoPlayerView
                val mediaSource = this.second as MediaSource?
                val videoPlayerView2 = this.third as VideoPlayerView
                // Skip when the same source has already been loaded.
                if (!videoPlayerView.sourceLoaded || mediaSource !== videoPlayerView.currentSource) {
                    // On failure the initFailed flag is set on the third view. The error is logged
                    // twice under the ReactExoplayerView tag and emitted through the first view's
                    // onVideoError with code "1001".
                    try {
                        videoPlayerView.initializePlayerSource(mediaSource)
                    } catch (e: Exception) {
                        videoPlayerView2.initFailed = true
                        DebugLog.logError("ReactExoplayerView", "Failed to initialize Player! 1")
                        DebugLog.logError("ReactExoplayerView", e.toString())
                        e.printStackTrace()
                        videoPlayerView.eventEmitter.onVideoError.invoke(e.toString(), e, "1001")
                    }
                }
            }
            // The listener is read before the write so the finally block can notify it. Because
            // finally runs even when writeEntry throws, notification and close happen in both
            // outcomes, and a write exception still propagates afterwards.
            5 -> {
                val diskCache = this.first as DiskCache
                val cacheKey = this.second as CacheKey
                val cacheEntry = this.third as CacheEntry?
                val listener = diskCache.listener
                try {
                    diskCache.writeEntry(cacheKey, cacheEntry)
                } finally {
                    listener.onWriteComplete(cacheKey, cacheEntry!!)
                    cacheEntry.close()
                }
            }
            // Cases 6 to 9 forward their three arguments unchanged to static analytics helpers.
            // Only the casts differ between them.
            6 -> {
                LogManager.Companion.b(this.first as Context, this.second as SdkConfigService, this.third as JSONObject)
            }
            7 -> {
                LogPusherExp.c(this.first as LogPusherExp, this.second as String, this.third as LogChannelExp)
            }
            8 -> {
                LogPusherExp.b(this.first as LogPusherExp, this.second as String, this.third as String)
            }
            9 -> {
                LogSessioniser.e(this.first as LogSessioniser, this.second as JSONObject, this.third as String)
            }
            // The flag in recorder.l is cleared before PixelCopy copies the window into
            // recorder.i. The callback is built from recorder and view and delivered on
            // recorder.c's handler. If the request throws, including for a null window through !!,
            // a warning is logged and recorder.n is cleared.
            10 -> {
                val recorder = this.first as v_2
                val window = this.second as Window?
                val view = this.third as View?
                try {
                    recorder.l.set(false)
                    PixelCopy.request(
                        window!!,
                        recorder.i,
                        io.sentry.android.core.internal.util.g(recorder, view, 1),
                        recorder.c.b_3 as Handler
                    )
                } catch (th: Throwable) {
                    recorder.b_3.logger.log(SentryLevel.WARNING, "Failed to capture replay recording", th)
                    recorder.n.set(false)
                }
            }
            // Any Throwable from the wrapped task is logged at ERROR level with the task name and
            // swallowed rather than passed to the caller of run().
            11 -> {
                val runnable = this.first as Runnable
                val options = this.second as SentryOptions
                val taskName = this.third as String
                try {
                    runnable.run()
                } catch (th: Throwable) {
                    options.logger.log(SentryLevel.ERROR, "Failed to execute task " + taskName, th)
                }
            }
            // When no span context was captured, a new one is built from the scope's propagation
            // trace and span ids, with "default" passed and its i field set to "auto". In both
            // branches the context reaches observer.o under the name "trace.json".
            12 -> {
                val observer = this.first as io.sentry.cache.g
                val spanContext = this.second as L1_2?
                val scope = this.third as J0_2?
                if (spanContext == null) {
                    val propagation = scope!!.q
                    val newSpanContext = L1_2(propagation.traceId as t_2, propagation.spanId as N1, "default", null, null)
                    newSpanContext.i = "auto"
                    observer.o(newSpanContext, "trace.json")
                } else {
                    observer.o(spanContext, "trace.json")
                }
            }
            // The compressed capture is written into slot 0 of the caller's array before the latch
            // is counted down, so a thread waiting on the latch reads the finished value.
            13 -> {
                val screenshots = this.first as Array<ByteArray?>
                val activity = this.second as Activity
                val countDownLatch = this.third as CountDownLatch
                val options: C = io.sentry.react.c_2.l
                val extraOptions: C = io.sentry.react.c_2.m
                screenshots[0] = ScreenCapture.compress(
                    ScreenCapture.capture(activity, io.sentry.android.core.internal.util.a_2.b, options, extraOptions),
                    options
                )
                countDownLatch.countDown()
            }
            // The wrapper is read from the ref when run() executes, not at construction, so it
            // reflects whatever was stored there last. Nothing runs while SafeCall reports
            // BillingSetup as crashing, and any Throwable goes to SafeCall.handleThrowable.
            14 -> {
                val wrapperRef = this.first as Ref.ObjectRef<*>
                val billingClientVersion = this.second as BillingClientVersion?
                val context = this.third as Context?
                if (!SafeCall.isCrashing(BillingSetup::class.java)) {
                    try {
                        (wrapperRef.element as BillingClientWrapper).queryPurchaseHistory(
                            ProductType.SUBS,
                            BillingTask(billingClientVersion, context, 1)
                        )
                    } catch (th: Throwable) {
                        SafeCall.handleThrowable(BillingSetup::class.java, th)
                    }
                }
            }
            // A dynamic proxy implementing listenerClass is created, with PurchaseHistoryHandler
            // receiving its calls. queryMethod is then invoked reflectively with the product
            // type's value and that proxy.
            15 -> {
                val purchaseQuery = this.first as PurchaseQuery
                val listenerClass = purchaseQuery.listenerClass
                val productType = this.second as ProductType?
                val completionHandler = this.third as Runnable?
                if (!SafeCall.isCrashing(PurchaseQuery::class.java)) {
                    try {
                        val listener = Proxy.newProxyInstance(
                            listenerClass.classLoader,
                            arrayOf(listenerClass),
                            PurchaseHistoryHandler(purchaseQuery, productType, completionHandler)
                        )
                        val clientClass = purchaseQuery.clientClass
                        val queryMethod = purchaseQuery.queryMethod
                        // This crash check covers this query instance, while the outer check
                        // covers the PurchaseQuery class. If the instance is marked crashing or
                        // reading client throws, client stays null and invokeMethod is still
                        // called with it.
                        val crashing = SafeCall.isCrashing(purchaseQuery)
                        var client: Any? = null
                        if (!crashing) {
                            try {
                                client = purchaseQuery.client
                            } catch (th: Throwable) {
                                SafeCall.handleThrowable(purchaseQuery, th)
                            }
                        }
                        ReflectionUtils.invokeMethod(queryMethod, clientClass, client, productType!!.value, listener)
                    } catch (th: Throwable) {
                        SafeCall.handleThrowable(PurchaseQuery::class.java, th)
                    }
                }
            }
            // This case follows the purchase-history case, but ProductQueryHandler receives the
            // product type and completion handler as an array, and a params object is built before
            // the query runs.
            16 -> {
                val productQuery = this.first as ProductQuery
                val listenerClass = productQuery.listenerClass
                val productType = this.second as ProductType?
                val completionHandler = this.third as Runnable?
                if (!SafeCall.isCrashing(ProductQuery::class.java)) {
                    try {
                        val listener = Proxy.newProxyInstance(
                            listenerClass.classLoader,
                            arrayOf(listenerClass),
                            ProductQueryHandler(productQuery, arrayOf<Any?>(productType, completionHandler))
                        )
                        val clientClass = productQuery.clientClass
                        val queryMethod = productQuery.queryMethod
                        val crashing = SafeCall.isCrashing(productQuery)
                        // params and client stay null when their crash checks fail or their reads
                        // throw, and the query at the end still runs with those nulls.
                        var params: Any? = null
                        val client: Any?
                        if (!crashing) {
                            client = try {
                                productQuery.client
                            } catch (th: Throwable) {
                                SafeCall.handleThrowable(productQuery, th)
                                null
                            }
                        } else {
                            client = null
                        }
                        val builderClass = productQuery.builderClass
                        if (!SafeCall.isCrashing(productQuery)) {
                            try {
                                // Builds the query parameters reflectively: newBuilder(), set the product type, build().
                                val paramsClass = productQuery.paramsClass
                                // newBuilder is invoked with a null receiver, and the builder it
                                // returns becomes the receiver for the next two calls.
                                val builder = ReflectionUtils.invokeMethod(productQuery.newBuilderMethod, paramsClass, null)
                                val configuredBuilder = ReflectionUtils.invokeMethod(
                                    productQuery.setProductTypeMethod,
                                    builderClass,
                                    builder,
                                    productType!!.value
                                )
                                params = ReflectionUtils.invokeMethod(productQuery.buildMethod, builderClass, configuredBuilder)
                            } catch (th: Throwable) {
                                SafeCall.handleThrowable(productQuery, th)
                            }
                        }
                        // The proxy listener is passed last, after params. Any Throwable raised
                        // here or earlier in this block is recorded against the ProductQuery
                        // class.
                        ReflectionUtils.invokeMethod(queryMethod, clientClass, client, params, listener)
                    } catch (th: Throwable) {
                        SafeCall.handleThrowable(ProductQuery::class.java, th)
                    }
                }
            }
            // Only an IllegalArgumentException from put is caught. Any other exception propagates
            // out of run().
            17 -> {
                val crashlyticsWrapper = this.first as CrashlyticsWrapper
                val key = this.second as String?
                val value = this.third as String?
                val reporter = crashlyticsWrapper.reporter
                try {
                    (reporter.metadata.customKeys as KeyValueStore).put(key, value)
                } catch (e: IllegalArgumentException) {
                    // A null context counts as not debuggable, so the exception is logged and
                    // ignored. Flag bit 2 is the debuggable flag in the application info flags.
                    val context = reporter.context
                    // Rethrow only in debuggable builds.
                    if (context != null && (context.applicationInfo.flags and 2) != 0) {
                        throw e
                    }
                    LogInstrumentation.e(
                        "FirebaseCrashlytics",
                        "Attempting to set custom attribute with null key, ignoring.",
                        null
                    )
                }
            }
            else -> {
                // The fallback case hands the JSON array to the queue's handler as a VARIABLES
                // payload, with null and false for the last two arguments.
                val analyticsQueue = this.first as AnalyticsQueue
                val context = this.second as Context
                (analyticsQueue.handler as EventHandler).handle(context, PayloadType.VARIABLES, this.third as JSONArray, null, false)
            }
        }
    }
}
