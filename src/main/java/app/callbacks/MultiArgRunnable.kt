/*
 * Defers one call chosen by an integer tag, like DispatchRunnable but with three stored objects:
 * run() casts target, arg and extra to the types the tag expects and forwards them. A mismatch
 * between tag and objects fails with ClassCastException only when run() executes. Most branches
 * forward their objects directly, but some add their own control flow: handler completion with
 * error reporting (tags 2 and 3), a queue flush that always reports completion (4), a one-shot
 * condition signal (5), a promise resolved under a lock (6) and an intent handled before a task
 * completes (default). The secondary constructor builds a tag 6 instance directly.
 */
package app.callbacks

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.camera.core.ImageProcessor
import androidx.camera.core.processing.DefaultSurfaceProcessor
import androidx.camera.core.processing.InternalImageProcessor
import androidx.camera.core.processing.SurfaceEdge
import androidx.camera.core.processing.SurfaceProcessorNode
import androidx.camera.core.processing.concurrent.DualSurfaceProcessor
import androidx.camera.video.internal.audio.AudioSource
import androidx.camera.video.internal.audio.AudioStream
import androidx.camera.video.internal.audio.BufferedAudioStream
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.media3.common.Format
import androidx.media3.common.util.Util
import androidx.media3.exoplayer.DecoderReuseEvaluation
import androidx.media3.exoplayer.audio.AudioRendererEventListener
import androidx.media3.exoplayer.drm.DrmSessionEventListener
import androidx.media3.exoplayer.source.MediaLoadData
import androidx.media3.exoplayer.source.MediaSourceEventListener
import androidx.room.QueryInterceptorDatabase
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewStartUpConfig
import androidx.work.WorkerParameters
import androidx.work.impl.Processor
import androidx.work.impl.StartStopToken
import androidx.work.impl.WorkLauncherImpl
import androidx.work.impl.WorkerWrapper

import com.appsflyer.internal.AFa1zSDK
import com.appsflyer.internal.AFc1dSDK
import com.appsflyer.internal.AFi1iSDK
import com.appsflyer.internal.AFj1zSDK
import com.clevertap.android.sdk.pushnotification.fcm.CTFirebaseMessagingReceiver
import com.facebook.login.CustomTabLoginMethodHandler
import com.facebook.login.LoginClient
import com.facebook.login.NativeAppLoginMethodHandler
import com.facebook.react.HeadlessJsTaskService
import com.facebook.react.ReactInstanceEventListener
import com.facebook.react.ReactInstanceManager
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.devsupport.PausedInDebuggerOverlayDialogManager
import com.facebook.react.devsupport.interfaces.DevSupportManager
import com.facebook.react.jstasks.HeadlessJsTaskConfig
import com.facebook.react.jstasks.HeadlessJsTaskContext
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.common.util.concurrent.A_2
import com.google.common.util.concurrent.G_2
import com.google.common.util.concurrent.r_2
import com.google.firebase.messaging.h

import java.util.concurrent.Executor
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock

import kotlin.jvm.internal.Ref

import logging.Logger

import promisebridge.PromiseModule
import promisebridge.RejectCallback
import promisebridge.ResolveCallback

import pushaccount.AccountInstance
import pushaccount.QueueFlusher

import sdkcore.SdkException
import sdkcore.SdkServiceException

import so.plotline.insights.Models.FlowStep
import so.plotline.insights.PlotlineWidget

/**
 * Runs one of several deferred actions, picked by [kind], on the three stored objects.
 */
@Suppress("SpellCheckingInspection")
class MultiArgRunnable(
    val target: Any?,
    val arg: Any?,
    val extra: Any?,
    val kind: Int,
) : Runnable {

    /**
     * Only module, callId and definition are kept, as target, arg and extra of tag 6; activity and
     * text are accepted but not stored, so they never reach run().
     */
    constructor(
        module: PromiseModule,
        activity: Activity,
        callId: String,
        text: String,
        definition: String,
    ) : this(module, callId, definition, 6)

    @Suppress("CAST_NEVER_SUCCEEDS", "DEPRECATION", "UNCHECKED_CAST")
    override fun run() {
        // Tags 0 to 28 each have their own branch; every other value, negative ones included, runs
        // the final branch that handles an intent.
        when (kind) {
            0 -> PlotlineWidget.e(
                target as PlotlineWidget,
                arg as FlowStep,
                extra as so.plotline.insights.Models.g0_2,
            )
            1 -> {
                val activity = target as Activity
                val flowStep = arg as FlowStep
                val callback = extra as so.plotline.insights.a_2.n_2
                so.plotline.insights.a_2.a(activity, flowStep, callback)
            }
            2 -> {
                val handler = target as CustomTabLoginMethodHandler
                val request = arg as LoginClient.Request
                val passedBundle = extra as Bundle
                try {
                    // i runs first with the request and bundle, and n is reached with a null error
                    // only if i did not throw.
                    handler.i(request, passedBundle)
                    handler.n(request, passedBundle, null)
                } catch (e: SdkException) {
                    // On SdkException, n gets null in place of the bundle and the exception as its
                    // third argument.
                    handler.n(request, null, e)
                }
            }
            3 -> {
                val handler = target as NativeAppLoginMethodHandler
                val request = arg as LoginClient.Request
                val result = extra as Bundle
                try {
                    handler.i(request, result)
                    handler.o(request, result)
                } catch (facebookServiceException: SdkServiceException) {
                    val error = facebookServiceException.requestError
                    handler.n(request, error.d, error.a(), error.b.toString())
                } catch (ex: SdkException) {
                    // For any other SdkException only the message is passed; the first and last
                    // values are null.
                    handler.n(request, null, ex.message, null)
                }
            }
            4 -> {
                val caller = target as CTFirebaseMessagingReceiver
                val context = arg as Context
                val message = extra as Bundle
                CTFirebaseMessagingReceiver.f
                try {
                    // The account id is read from the bundle's wzrk_acct_id key, with a fallback
                    // when the key is absent.
                    val accountId = message.getString(
                        "wzrk_acct_id",
                        "",
                    )
                    val bridge = AccountInstance.forAccount(context, accountId)
                    // With no account instance nothing is flushed, but the finally block below
                    // still reports completion.
                    if (bridge != null) {
                        QueueFlusher.flushSync(
                            context,
                            "CTRM#flushQueueSync",
                            "PI_R",
                            bridge,
                        )
                    }
                } catch (e1: Exception) {
                    // Exceptions are printed and logged but not rethrown, so run() returns
                    // normally after a failed flush.
                    e1.printStackTrace()
                    Logger.logError(
                        "CTRM",
                        "Failed executing CTRM flushQueueSync thread.",
                        e1,
                    )
                } finally {
                    // This runs on every path, including success, the no-account case, a caught
                    // exception and an Error that escapes the catch, so the caller always hears
                    // that the flush finished.
                    caller.a("flush from receiver is done!")
                }
            }
            5 -> {
                val lock = target as ReentrantLock
                val bond = arg as Ref.BooleanRef
                val edge = extra as Condition
                // The flag is read and set only while the lock is held; Condition.signal requires
                // the lock to be held, and a waiter rechecks the flag under the same lock.
                lock.lock()
                try {
                    // Only the first execution flips the flag and wakes one waiter; later
                    // executions see true and do nothing, so two runs produce a single signal.
                    if (!bond.element) {
                        bond.element = true
                        edge.signal()
                    }
                } finally {
                    // Unlocking in finally releases the lock even if signal throws.
                    lock.unlock()
                }
            }
            6 -> {
                val receiver = target as PromiseModule
                val callId = arg as String
                val definition = extra as String
                val callLock = receiver.callLock
                // Resolve and reject callbacks are built fresh for each call, and the resolve side
                // carries the definition string.
                val promise = PromiseImpl(
                    ResolveCallback(receiver, definition, 0),
                    RejectCallback(receiver),
                )
                // Resolution happens inside the module's call lock, so it is serialized with any
                // other block synchronized on that object.
                synchronized(callLock) {
                    promise.resolve(callId)
                }
            }
            // Both Runnables are forwarded in stored order, arg first and extra second.
            7 -> DefaultSurfaceProcessor.m(
                target as DefaultSurfaceProcessor,
                arg as Runnable,
                extra as Runnable,
            )
            8 -> InternalImageProcessor.b(
                target as InternalImageProcessor,
                arg as ImageProcessor.Request,
                extra as CallbackToFutureAdapter.Completer<*>,
            )
            9 -> SurfaceProcessorNode.a(
                target as SurfaceProcessorNode,
                arg as SurfaceEdge,
                extra as Map.Entry<*, *>,
            )
            10 -> DualSurfaceProcessor.a(
                target as DualSurfaceProcessor,
                arg as Runnable,
                extra as Runnable,
            )
            11 -> AudioSource.b(
                target as AudioSource,
                arg as Executor,
                extra as AudioSource.AudioSourceCallback,
            )
            12 -> BufferedAudioStream.e(
                target as BufferedAudioStream,
                arg as AudioStream.AudioStreamCallback,
                extra as Executor,
            )
            13 -> Util.c(
                target as A_2,
                arg as G_2,
                extra as r_2,
            )
            // extra is passed without a cast, so null or any type reaches Util.a unchanged.
            14 -> Util.a(
                target as G_2,
                arg as Runnable,
                extra,
            )
            15 -> AudioRendererEventListener.EventDispatcher.h(
                target as AudioRendererEventListener.EventDispatcher,
                arg as Format,
                extra as DecoderReuseEvaluation,
            )
            16 -> DrmSessionEventListener.EventDispatcher.e(
                target as DrmSessionEventListener.EventDispatcher,
                arg as DrmSessionEventListener,
                extra as Exception,
            )
            17 -> MediaSourceEventListener.EventDispatcher.e(
                target as MediaSourceEventListener.EventDispatcher,
                arg as MediaSourceEventListener,
                extra as MediaLoadData,
            )
            18 -> QueryInterceptorDatabase.l(
                target as QueryInterceptorDatabase,
                arg as String,
                extra as Array<Any?>,
            )
            // The List<*> cast checks only that extra is a List, not the types of its elements.
            19 -> QueryInterceptorDatabase.h(
                target as QueryInterceptorDatabase,
                arg as String,
                extra as List<*>,
            )
            20 -> WebViewCompat.b(
                target as WebViewStartUpConfig,
                arg as WebViewCompat.WebViewStartUpCallback,
                extra as Context,
            )
            21 -> Processor.c(
                target as Processor,
                arg as A_2,
                extra as WorkerWrapper,
            )
            22 -> WorkLauncherImpl.a(
                target as WorkLauncherImpl,
                arg as StartStopToken,
                extra as WorkerParameters.RuntimeExtras,
            )
            23 -> AFa1zSDK.b(
                target as AFa1zSDK,
                arg as Context,
                extra as Intent,
            )
            24 -> AFc1dSDK.a(
                target as AFc1dSDK,
                arg as Throwable,
                extra as String,
            )
            25 -> AFj1zSDK.c(
                target as AFj1zSDK,
                arg as AFi1iSDK,
                extra as Runnable,
            )
            // The order here differs from the target-first pattern: the task context is target and
            // the service is extra.
            26 -> HeadlessJsTaskService.a(
                target as HeadlessJsTaskContext,
                arg as HeadlessJsTaskConfig,
                extra as HeadlessJsTaskService,
            )
            27 -> ReactInstanceManager.f(
                target as ReactInstanceManager,
                arg as Array<ReactInstanceEventListener>,
                extra as ReactApplicationContext,
            )
            28 -> PausedInDebuggerOverlayDialogManager.c(
                target as PausedInDebuggerOverlayDialogManager,
                arg as String,
                extra as DevSupportManager.PausedInDebuggerOverlayCommandListener,
            )
            else -> {
                val firebaseMessagingService = target as h
                val onStartIntent = arg as Intent
                // This generic cast is unchecked; only the TaskCompletionSource type itself is
                // verified.
                val completionSource = extra as TaskCompletionSource<Any?>
                try {
                    firebaseMessagingService.handleIntent(onStartIntent)
                } finally {
                    // The task is completed with null even when handleIntent throws, so anything
                    // waiting on it is released; the exception then still propagates out of run().
                    completionSource.setResult(null)
                }
            }
        }
    }
}
