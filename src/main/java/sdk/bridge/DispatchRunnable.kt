/*
 * Bundles four untyped slots with an operation code and, in run(), casts the slots to whatever
 * that code needs. Codes 0 to 10 and 13 forward the slots to a static helper of a library class.
 * The remaining codes do the work inline: registering a first-draw listener, drawing a view for a
 * screenshot, querying billing products through reflective proxies, scheduling an event on a
 * transport backend, writing session metadata, or running an app-event prediction. The slot names
 * fit the billing cases only and elsewhere are just positions. A slot of the wrong type throws
 * ClassCastException only when run() executes, not when the runnable is built.
 */
package sdk.bridge

import tasks.Consumer2
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.camera.core.DynamicRange
import androidx.camera.core.ImageCapture
import androidx.camera.core.processing.DefaultSurfaceProcessor
import androidx.camera.core.processing.concurrent.DualSurfaceProcessor
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.media3.exoplayer.source.MediaLoadData
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.MediaSourceEventListener
import androidx.work.Configuration
import androidx.work.impl.Scheduler
import androidx.work.impl.Schedulers
import androidx.work.impl.WorkDatabase
import androidx.work.impl.model.WorkGenerationalId
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.devsupport.DefaultDevLoadingViewImplementation
import com.facebook.react.devsupport.DevSupportManagerBase
import com.facebook.react.modules.camera.ImageStoreManager
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import com.reactcommunity.rndatetimepicker.DatePickerModule
import com.reactcommunity.rndatetimepicker.TimePickerModule
import shared.ContextProvider
import `in`.juspay.hypersdk.core.JuspayServices
import `in`.juspay.hypersdk.services.HyperPaymentsServices
import `in`.juspay.hypersdk.utils.LogType
import `in`.juspay.hypersdk.utils.TrackerFallback
import io.sentry.ILogger
import io.sentry.SentryLevel
import io.sentry.android.core.BuildInfoProvider
import io.sentry.android.core.internal.util.FirstDrawDoneListener
import callbacks.ResultCallback
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.lang.reflect.Proxy
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicMarkableReference
import factories.TransportFactory
import transport.EventPayload
import billing.BillingClientHolder
import billing.ProductQuery
import billing.ProductType
import billing.ProxyHandler
import billing.ReflectionUtils
import org.json.JSONObject
import common.CrashlyticsLogger
import scheduling.EventScheduler
import metadata.SessionFiles
import execution.EventExecutor
import suggestions.PredictionTracker
import suggestions.PredictionUtils
import suggestions.PredictionLogger
import utility.LocaleUtils
import session.SessionHolder
import backends.TransportBackend
import transport.EventRecord
import ml.PredictionModel
import ml.PredictionType
import safety.SafeCall

/**
 * runnableForOperation picks the branch, and any value outside 0 to 17 falls to the prediction
 * branch.
 */
class DispatchRunnable(
    @JvmField val proxyInstance: Any?,
    @JvmField val proxyHandler: Any?,
    @JvmField val method: Any?,
    @JvmField val methodArgs: Any?,
    @JvmField val runnableForOperation: Int
) : Runnable {

    @Suppress("UNCHECKED_CAST")
    override fun run() {
        when (this.runnableForOperation) {
            // For forwarding codes the slots are passed in declaration order, except for code 8.
            0 -> ImageStoreManager.a(
                this.proxyInstance as ImageStoreManager?,
                this.proxyHandler as String?,
                this.method as Callback?,
                this.methodArgs as Callback?
            )

            1 -> DatePickerModule.a(
                this.proxyInstance as DatePickerModule?,
                this.proxyHandler as FragmentManager?,
                this.method as ReadableMap?,
                this.methodArgs as Promise?
            )

            2 -> TimePickerModule.a(
                this.proxyInstance as TimePickerModule?,
                this.proxyHandler as FragmentManager?,
                this.method as ReadableMap?,
                this.methodArgs as Promise?
            )

            // Each slot is cast to the helper's parameter type and passed on, so a null slot
            // reaches the helper as null.
            3 -> ImageCapture.f(
                this.proxyInstance as ImageCapture?,
                this.proxyHandler as ImageCapture.OutputFileOptions?,
                this.method as Executor?,
                methodArgs as ImageCapture.OnImageSavedCallback?
            )

            4 -> DefaultSurfaceProcessor.d(
                this.proxyInstance as DefaultSurfaceProcessor?,
                this.proxyHandler as DynamicRange?,
                this.method as Map<Any?, Any?>?,
                methodArgs as CallbackToFutureAdapter.Completer<Any?>?
            )

            5 -> DualSurfaceProcessor.h(
                this.proxyInstance as DualSurfaceProcessor?,
                this.proxyHandler as DynamicRange?,
                this.method as Map<Any?, Any?>?,
                methodArgs as CallbackToFutureAdapter.Completer<Any?>?
            )

            6 -> MediaSourceEventListener.EventDispatcher.b(
                this.proxyInstance as MediaSourceEventListener.EventDispatcher?,
                this.proxyHandler as MediaSourceEventListener?,
                this.method as MediaSource.MediaPeriodId?,
                methodArgs as MediaLoadData?
            )

            7 -> Schedulers.b(
                this.proxyInstance as List<Scheduler>?,
                this.proxyHandler as WorkGenerationalId?,
                this.method as Configuration?,
                methodArgs as WorkDatabase?
            )

            // Code 8 undoes the secondary constructor, which stores primary, message, secondary
            // and loadingView as slots one to four; this call restores the order primary,
            // secondary, loadingView, message.
            8 -> DefaultDevLoadingViewImplementation.a(
                this.proxyInstance as Int?,
                this.method as Int?,
                methodArgs as DefaultDevLoadingViewImplementation?,
                this.proxyHandler as String?
            )

            9 -> DevSupportManagerBase.k(
                this.proxyInstance as DevSupportManagerBase?,
                this.proxyHandler as String?,
                this.method as File?,
                methodArgs as DevSupportManagerBase.CallbackWithBundleLoader?
            )

            10 -> HyperPaymentsServices.j(
                this.proxyInstance as HyperPaymentsServices?,
                this.proxyHandler as FragmentActivity?,
                this.method as ViewGroup?,
                methodArgs as JSONObject?
            )

            11 -> {
                run {
                    val window = this.proxyInstance as Window
                    // peekDecorView returns null until the decor view exists, in which case
                    // nothing happens and the window callback is left as it was.
                    val decorView = window.peekDecorView()
                    if (decorView != null) {
                        // The callback is installed before the next-draw listener is registered.
                        window.callback = this.proxyHandler as Window.Callback?
                        FirstDrawDoneListener.registerForNextDraw(
                            decorView,
                            this.method as Runnable,
                            methodArgs as BuildInfoProvider
                        )
                    }
                }
            }
            12 -> {
                val view = this.proxyInstance as View
                val canvas = this.proxyHandler as Canvas
                val logger = this.method as ILogger
                val latch = methodArgs as CountDownLatch
                // The latch is released in finally, so a thread waiting for the screenshot resumes
                // whether drawing succeeds or throws; a Throwable from draw is only logged at
                // ERROR.
                try {
                    view.draw(canvas)
                } catch (e: Throwable) {
                    logger.log(SentryLevel.ERROR, "Taking screenshot failed (view.draw).", e)
                } finally {
                    latch.countDown()
                }
            }
            13 -> TrackerFallback.a(
                this.proxyInstance as TrackerFallback?,
                this.proxyHandler as JuspayServices?,
                this.method as JSONObject?,
                this.methodArgs as LogType?
            )

            14 -> {
                // Code 14 takes the listener class, client class, query method and params builder
                // all from the one holder.
                val holder = this.proxyInstance as BillingClientHolder
                val listenerClass = holder.listenerClass
                val completionHandler = this.proxyHandler as Runnable
                val skuType = this.method as ProductType
                val skuIds = methodArgs as ArrayList<String>
                // If the class is flagged as crashing, the whole query is skipped and
                // completionHandler is not run here.
                if (!SafeCall.isObjectCrashing(BillingClientHolder::class.java)) {
                    try {
                        // A dynamic proxy implements listenerClass so that the reflectively loaded
                        // billing client can call back into ProxyHandler, which holds the holder
                        // and completionHandler.
                        val listener = Proxy.newProxyInstance(
                            listenerClass.classLoader,
                            arrayOf(listenerClass),
                            ProxyHandler(holder, completionHandler)
                        )
                        // Params are built from the product type and IDs before the client is
                        // fetched.
                        val params = holder.queryParamsBuilder.build(skuType, skuIds)
                        val clientClass = holder.billingClientClass
                        val queryMethod = holder.queryMethod
                        // client stays null when the holder is flagged or its getter throws, and
                        // that null is still passed to invokeMethod.
                        var client: Any? = null
                        if (!SafeCall.isObjectCrashing(holder)) {
                            try {
                                client = holder.billingClient
                            } catch (e: Throwable) {
                                SafeCall.handleThrowable(holder, e)
                            }
                        }
                        ReflectionUtils.invokeMethod(queryMethod, clientClass, client, params, listener)
                    } catch (e: Throwable) {
                        // Any Throwable in building or invoking the query is passed to SafeCall
                        // against the class rather than thrown.
                        SafeCall.handleThrowable(BillingClientHolder::class.java, e)
                    }
                }
            }

            15 -> {
                // Code 15 follows code 14, except that ProxyHandler gets completionHandler inside
                // an array and null params skip the call.
                val query = this.proxyInstance as ProductQuery
                val listenerClass = query.listenerClass
                val completionHandler = this.proxyHandler as Runnable
                val productType = this.method as ProductType
                val productIds = methodArgs as ArrayList<String>
                if (!SafeCall.isObjectCrashing(ProductQuery::class.java)) {
                    try {
                        val listener = Proxy.newProxyInstance(
                            listenerClass.classLoader,
                            arrayOf(listenerClass),
                            ProxyHandler(query, arrayOf<Any?>(completionHandler))
                        )
                        val params = query.buildQueryParams(productType, productIds)
                        if (params != null) {
                            val clientClass = query.billingClientClass
                            val queryMethod = query.queryMethod
                            var client: Any? = null
                            if (!SafeCall.isObjectCrashing(query)) {
                                try {
                                    client = query.billingClient
                                } catch (e: Throwable) {
                                    SafeCall.handleThrowable(query, e)
                                }
                            }
                            ReflectionUtils.invokeMethod(queryMethod, clientClass, client, params, listener)
                        }
                    } catch (e: Throwable) {
                        SafeCall.handleThrowable(ProductQuery::class.java, e)
                    }
                }
            }

            16 -> {
                // These casts happen before the try, so a wrong slot type throws instead of
                // reaching the callback.
                val scheduler = this.proxyInstance as EventScheduler
                val record = this.proxyHandler as EventRecord
                val backendName = record.backendName
                val callback = this.method as ResultCallback
                val payload = methodArgs as EventPayload
                val logger = EventScheduler.LOGGER
                try {
                    val backend: TransportBackend? = scheduler.backendRegistry.get(backendName)
                    // An unregistered name is logged and reported through the callback; for
                    // example, name "x" gives "Transport backend 'x' is not registered".
                    if (backend == null) {
                        val message = "Transport backend '" + backendName + "' is not registered"
                        logger.warning(message)
                        callback.onResult(IllegalArgumentException(message))
                    } else {
                        // The payload is decorated by the backend, wrapped in a Consumer2 with
                        // code 16 and handed to eventStore; the callback then receives null as
                        // soon as execute returns.
                        val decorated: EventPayload = (backend as TransportFactory).decorate(payload)
                        val task = Consumer2(scheduler, record, decorated, 16)
                        (scheduler.eventStore as EventExecutor).execute(task)
                        callback.onResult(null)
                    }
                } catch (e: Exception) {
                    // An Exception from lookup, decoration or execute goes to the callback instead
                    // of being thrown; Errors are not caught.
                    logger.warning("Error scheduling event " + e.message)
                    callback.onResult(e)
                }
            }

            17 -> {
                val holder = this.proxyInstance as SessionHolder
                val sessionId = this.proxyHandler as String
                val keys = this.method as Map<String, String>
                val rollouts = methodArgs as List<Any?>
                // sessionFiles and userId are cast from the holder, and sessionId names every file
                // written below.
                val files = holder.sessionFiles as SessionFiles
                val userId = holder.userId as AtomicMarkableReference<*>
                // The user ID is written only when the reference holds a value; its mark is not
                // read.
                if (userId.reference as String? != null) {
                    files.writeUserId(sessionId, userId.reference as String)
                }
                // Key data is written only when the map has entries, so an empty map never calls
                // writeKeyData.
                if (!keys.isEmpty()) {
                    files.writeKeyData(sessionId, keys, false)
                }
                // Rollouts are written only when the list has entries, serialized into the session
                // file "rollouts-state".
                if (!rollouts.isEmpty()) {
                    val file = files.fileStore.getSessionFile(sessionId, "rollouts-state")
                    if (rollouts.isEmpty()) {
                        SessionFiles.deleteWithReason(file, "Rollout state is empty for session: " + sessionId)
                    } else {
                        var writer: BufferedWriter? = null
                        try {
                            val json = SessionFiles.serializeRollouts(rollouts)
                            // The file is written as UTF-8 and flushed; if serializing or writing
                            // throws, the file is deleted quietly.
                            writer = BufferedWriter(OutputStreamWriter(FileOutputStream(file), SessionFiles.UTF_8))
                            writer.write(json)
                            writer.flush()
                        } catch (e: Exception) {
                            LogInstrumentation.w("FirebaseCrashlytics", "Error serializing rollouts state.", e)
                            SessionFiles.deleteQuietly(file)
                        } finally {
                            // The writer is closed through closeQuietly in finally on both paths.
                            CrashlyticsLogger.closeQuietly(writer, "Failed to close rollouts state file.")
                        }
                    }
                }
            }

            else -> {
                val viewData = this.proxyInstance as JSONObject
                val buttonText = this.proxyHandler as String
                val tracker = this.method as PredictionTracker
                val pathId = methodArgs as String
                // The branch is skipped entirely when PredictionTracker is flagged as crashing.
                if (!SafeCall.isObjectCrashing(PredictionTracker::class.java)) {
                    try {
                        // The inner catch drops any Exception silently, so only Errors and other
                        // non-Exception Throwables reach SafeCall.
                        try {
                            // The app name is lowercased with the default locale before it feeds
                            // both feature builders.
                            val appName = LocaleUtils.getAppName(ContextProvider.getApplicationContext())
                                .lowercase(Locale.getDefault())
                            val denseFeatures = PredictionUtils.getDenseFeatures(appName, viewData)
                            // The text feature combines the button text, the tracker's screen name
                            // and the app name.
                            val textFeature = PredictionUtils.getTextFeature(buttonText, tracker.screenName, appName)
                            // No model call is made when dense features are null, and nothing is
                            // logged when predict returns null.
                            if (denseFeatures != null) {
                                val predictions = PredictionModel.predict(
                                    PredictionType.MTML_APP_EVENT_PREDICTION,
                                    arrayOf(denseFeatures),
                                    arrayOf(textFeature)
                                )
                                if (predictions != null) {
                                    // One input row is submitted, so only the first prediction is
                                    // used; it is always logged for pathId, but "other" is not
                                    // processed further.
                                    val predictedEvent = predictions[0]
                                    PredictionLogger.addPrediction(pathId, predictedEvent)
                                    if (predictedEvent != "other") {
                                        PredictionUtils.processPrediction(predictedEvent, buttonText, denseFeatures)
                                    }
                                }
                            }
                        } catch (e: Exception) {
                        }
                    } catch (e: Throwable) {
                        SafeCall.handleThrowable(PredictionTracker::class.java, e)
                    }
                }
            }
        }
    }

    /**
     * Maps arguments to slots as primary, message, secondary, loadingView with code 8, an order
     * that run() reverses.
     */
    constructor(
        primary: Int?,
        secondary: Int?,
        loadingView: DefaultDevLoadingViewImplementation?,
        message: String?
    ) : this(primary, message, secondary, loadingView, 8)
}
