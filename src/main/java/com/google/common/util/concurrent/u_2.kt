/*
 * Runs many unrelated small jobs through one Runnable, picking the job by the integer kind in a.
 * Each run() call casts the fields c and b to the types that kind expects and does one thing:
 * delivering a finished future to a callback, resuming a coroutine, draining a sequential executor
 * or a task queue, persisting an encrypted profile, closing a barcode scanner client, or updating
 * an inbox view. The constructors fix a and c, while b can be replaced during a run, since the
 * executor worker and the task-queue drain keep their current task in it. Because every cast
 * depends on a, a kind paired with the wrong c or b fails with ClassCastException only when run()
 * executes. toString() gives readable output for the executor worker and future-callback kinds and
 * falls back to Object's output otherwise.
 */
package com.google.common.util.concurrent

import android.widget.RelativeLayout
import barcode.BarcodeOptionsLogging
import barcode.BarcodeScannerClient
import com.clevertap.android.sdk.customviews.CloseImageView
import com.clevertap.android.sdk.inbox.CTInboxActivity
import com.clevertap.android.sdk.inbox.CTInboxMessage
import com.facebook.react.ReactInstanceManager
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import com.google.android.gms.common.internal.Preconditions
import com.google.android.gms.internal.mlkit_common.zzrr
import com.google.android.gms.internal.mlkit_vision_barcode.zzra
import com.google.android.gms.internal.mlkit_vision_barcode.zzrc
import com.google.android.gms.internal.mlkit_vision_barcode.zzrd
import com.google.android.gms.internal.mlkit_vision_barcode.zzrp
import com.google.android.gms.internal.mlkit_vision_barcode.zzwp
import com.google.android.gms.internal.mlkit_vision_barcode.zzws
import com.google.android.gms.tasks.TaskCompletionSource
import com.reactnativerestart.RestartModule
import app.picker.PickerHost
import coroutines.ActiveJob
import coroutines.CoroutineKeys
import coroutines.CoroutineScopes
import coroutines.Dispatcher
import coroutines.ResumeEvent
import coroutines.ResumeTarget
import crypto.EncryptionAlgorithm
import dispatchcontext.CoroutineContext2
import dispatchqueue.TaskQueue
import eventposting.PendingPost
import eventposting.PostDispatcher
import failureaccess.AbstractFutureState
import futureresume.CoroutineFutureResumer
import futures.FutureUtils
import helpers.DebugStringBuilder
import inbox.InboxItemHolder
import inbox.InboxListFragment
import inbox.InboxListener
import inbox.InboxMessageListener
import inbox.InboxViewHolder
import integrations.IntegrationNames
import io.sentry.SentryLevel
import io.sentry.SentryOptions
import io.sentry.android.core.NetworkBreadcrumbsIntegration
import io.sentry.android.core.O_2
import io.sentry.g1_2
import java.lang.ref.Reference
import java.lang.ref.ReferenceQueue
import java.util.concurrent.Callable
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicReference
import java.util.logging.Level
import kotlin.coroutines.EmptyCoroutineContext
import logging.Logger2
import mlkit.MlKitException
import mlkitinternal.ReleaseCounter
import mlkitinternal.SingleThreadGuard
import mlkitinternal.WeakCleanupRef
import org.json.JSONObject
import postqueue.PostQueue
import progress.DataSource2
import progress.ProgressListener
import reactbridge.BridgeEvent
import reactbridge.DisplayUnitsEmitter
import reactbridge.ReactEventBridge
import reactjson.DisplayUnitsJson
import sdkcore.DisplayUnitsHolder
import sdkcore.ProfileKeys
import sdkcore.ProfileSyncTask
import sdkcore.ReactInboxBridge
import sequential.SequentialExecutor
import store.ProfileStore
import taskcompletion.CompletionSource
import tasks.DispatchTask
import worker.ItemSink
import worker.SinkHolder
import worker.ThreadTrackingRunnable

/**
 * Here a selects the branch of run() and toString(), c is set once at construction, and b is a var
 * because some kinds replace it while running.
 */
class u_2(
    @JvmField val a: Int,
    @JvmField val c: Any?,
    @JvmField var b: Any?,
    @Suppress("UNUSED_PARAMETER") tag: Boolean,
) : Runnable {
    /**
     * Takes the payload first and the kind last, then reorders them so that b gets the payload and
     * c gets the target.
     */
    constructor(payload: Any?, target: Any?, kind: Int) : this(kind, target, payload, false)

    /**
     * Kind 20 lands in run()'s else branch, which polls one pending post from the new PostQueue in
     * b and hands it to the dispatcher in c.
     */
    constructor(target: PostDispatcher) : this(20, target, PostQueue(), false)

    /**
     * Kind 18 starts with no current task; a() fills b with each task it takes from the executor's
     * queue.
     */
    constructor(target: SequentialExecutor) : this(18, target, null, false)

    // Runs queued tasks of the sequential executor until the queue is empty.
    fun a() {
        var interruptedSeen = false
        try {
            // Set by the first pass that claims the executor; later passes skip the claim and only
            // poll the queue.
            var running = false
            while (true) {
                var shouldBreak = false
                // The state changes and the poll share one hold of the queue's lock, so code
                // locking the same queue sees them together.
                synchronized((c as SequentialExecutor).queue) {
                    when {
                        !running -> {
                            val worker = c as SequentialExecutor
                            // State 4 is RUNNING, going by toString(); if it is already set, this
                            // worker leaves without touching the queue.
                            if (worker.state == 4) {
                                shouldBreak = true
                            } else {
                                // Incremented once per claim of the executor, not once per task.
                                worker.runCount++
                                worker.state = 4
                                running = true
                            }
                        }
                    }
                    if (!shouldBreak) {
                        // Keeping the polled task in b lets toString() report it as running while
                        // it executes.
                        b = (c as SequentialExecutor).queue.poll() as Runnable?
                        if (b == null) {
                            val worker = c as SequentialExecutor
                            // The executor goes back to 1 (IDLE) in the same lock hold that found
                            // the queue empty.
                            worker.state = 1
                            shouldBreak = true
                        }
                    }
                }
                if (shouldBreak) break
                // Thread.interrupted() clears the flag, so each task starts uninterrupted, while
                // the OR remembers any interrupt seen before it.
                interruptedSeen = interruptedSeen or Thread.interrupted()
                try {
                    (b as Runnable).run()
                } catch (thrown: RuntimeException) {
                    // A RuntimeException from one task is logged and the loop moves on to the next
                    // task; Errors escape to run(), which resets the state.
                    SequentialExecutor.logger.log(Level.SEVERE, "Exception while executing runnable $b", thrown)
                } finally {
                    // Clearing b makes toString() report the executor state between tasks.
                    b = null
                }
            }
        } finally {
            if (interruptedSeen) {
                // Restores an interrupt that Thread.interrupted() cleared during the loop, so the
                // thread's owner still sees it.
                Thread.currentThread().interrupt()
            }
        }
    }

    override fun run() {
        var rescheduled = 0
        when (a) {
            0 -> {
                val callback = c as FutureCallback<Any?>
                val future = b as Future<*>
                // When the future can hand over an already recorded failure directly, the callback
                // gets that cause without a call to getDone.
                if (future is AbstractFutureState) {
                    val cause = future.tryInternalFastPathGetFailure()
                    if (cause != null) {
                        callback.onFailure(cause)
                        return
                    }
                }
                val value: Any?
                try {
                    // An ExecutionException is unwrapped so onFailure sees its cause; any other
                    // Throwable from getDone is passed on unchanged.
                    value = FutureUtils.getDone(future)
                } catch (e: ExecutionException) {
                    callback.onFailure(e.cause)
                    return
                } catch (e: Throwable) {
                    callback.onFailure(e)
                    return
                }
                // onSuccess is called outside the try, so an exception thrown by the callback is
                // not turned into an onFailure call.
                callback.onSuccess(value)
            }

            15 -> {
                val integration = c as NetworkBreadcrumbsIntegration
                if (!integration.e) {
                    // Building g and trying the installation both happen under integration.d_2, so
                    // two threads can't run this setup at once.
                    synchronized(integration.d_2) {
                        integration.g = O_2(integration.b, (b as SentryOptions).getDateProvider())
                        if (com.google.firebase.messaging.w.G(integration.a, integration.c, integration.b, integration.g)) {
                            integration.c.j(SentryLevel.DEBUG, "NetworkBreadcrumbsIntegration installed.")
                            // The name is recorded only when installation succeeds; the debug line
                            // logs either outcome.
                            IntegrationNames.add("NetworkBreadcrumbs")
                        } else {
                            integration.c.j(SentryLevel.DEBUG, "NetworkBreadcrumbsIntegration not installed.")
                        }
                    }
                }
            }

            18 -> {
                try {
                    // An Error would skip a()'s per-task catch and leave state 4 (RUNNING), so the
                    // state is reset to 1 (IDLE) under the queue lock before rethrowing, which
                    // lets a later worker claim the executor.
                    a()
                } catch (e: Error) {
                    val worker = c as SequentialExecutor
                    synchronized(worker.queue) {
                        worker.state = 1
                    }
                    throw e
                }
            }

            10 -> {
                val queue = b as ReferenceQueue<*>
                // Blocks on the reference queue for as long as the set c is non-empty; an
                // interrupt only restarts the wait.
                while (!(c as Set<*>).isEmpty()) {
                    try {
                        val event = queue.remove() as WeakCleanupRef
                        // A dequeued ref is cleared only if it was still in its registry; one
                        // already removed elsewhere is skipped.
                        if (!event.registry.remove(event)) continue
                        event.clear()
                    } catch (e: InterruptedException) {
                    }
                }
            }

            // The sink is read from the holder at run time, not when this object is built.
            7 -> ((c as SinkHolder).sink as ItemSink).accept(b)
            4 -> (b as ProgressListener).onProgressUpdate(c as DataSource2)
            3 -> {
                val resumer = c as CoroutineFutureResumer
                val future: Future<*> = b as ListenableFuture<*>
                if (!future.isCancelled) {
                    // A missing job counts as active; a cancelled future or an inactive job leads
                    // to the CancellationException below.
                    val job = resumer.continuation.context[CoroutineKeys.ActiveJob] as ActiveJob?
                    if (job?.isActive ?: true) {
                        try {
                            resumer.resumeWith(Result.success(future.get()))
                        } catch (e: ExecutionException) {
                            // An ExecutionException with no cause is rethrown as it is; otherwise
                            // the continuation resumes with the cause as a failure.
                            val cause = e.cause
                                ?: throw e
                            resumer.resumeWith(Result.failure(cause))
                        }
                        // Returning here keeps both the success and failure paths away from the
                        // cancellation throw.
                        return
                    }
                }
                throw CancellationException("ListenableFuture<V> has been canceled!")
            }

            // Kinds 5 and 6 both resume a ResumeTarget with Unit, but kind 5 keeps the target in c
            // and kind 6 keeps it in b.
            5 -> {
                val provider = c as ResumeTarget
                provider.resume(b as ResumeEvent, Unit)
            }

            6 -> {
                val target0 = b as ResumeTarget
                val context = c as CoroutineContext2
                target0.resume(context, Unit)
            }

            1 -> {
                val displayView = b as CloseImageView
                // Centres the button on the host's top-right corner: with a width of 40 px the
                // offset is 20, so a host with right edge 300 and top 100 puts the button at x
                // 280, y 80.
                val offset = displayView.measuredWidth / 2
                val hostView = c as RelativeLayout
                displayView.x = (hostView.getRight() - offset).toFloat()
                displayView.y = (hostView.getTop() - offset).toFloat()
            }

            16 -> {
                val holder = c as DisplayUnitsHolder
                val listenerRef: Reference<*>? = holder.listenerRef
                // The emitter is held through a Reference, so nothing is emitted once that
                // reference is cleared or if it was never set.
                if (listenerRef != null && listenerRef.get() != null) {
                    val emitter = holder.listenerRef.get() as DisplayUnitsEmitter
                    val units = b as ArrayList<*>
                    val map: WritableMap = Arguments.createMap()
                    // The unit list in b goes into the event map under the key displayUnits.
                    map.putArray("displayUnits", DisplayUnitsJson.toWritableArray(units))
                    val reactContext: ReactApplicationContext? = ReactEventBridge.reactContext
                    ReactEventBridge.emit(BridgeEvent.CLEVERTAP_ON_DISPLAY_UNITS_LOADED, map)
                }
            }

            17 -> {
                val encryptor = c as ProfileSyncTask
                // Holding the profile's lock through the copy, the encryption and the save stops
                // the profile changing between being copied and being written.
                synchronized(encryptor.profile) {
                    // Encrypts into a copy, so the shared profile keeps its plain values.
                    val map = HashMap(encryptor.profile)
                    var success = true
                    // Only listed keys whose values are non-null Strings get encrypted; every
                    // other value goes into the JSON as stored.
                    for (key in ProfileKeys.encryptedKeys as HashSet<String>) {
                        if (map[key] != null) {
                            val raw = map[key]
                            if (raw !is String) continue
                            val algorithm = EncryptionAlgorithm.AES
                            val encrypted = encryptor.encryption.encrypt(raw, key, algorithm)
                            // A failed encrypt keeps the stored value in the copy and marks the
                            // pass as unsuccessful.
                            if (encrypted == null) {
                                success = false
                            } else {
                                map[key] = encrypted
                            }
                        }
                    }
                    val json = JSONObject(map)
                    if (!success) {
                        (encryptor.encryption.store as ProfileStore).setDirty(false)
                    }
                    // b is the profile id; the JSON is saved under it and the device id in the
                    // account's table, and the save status is then logged.
                    val saveResult = encryptor.profileDAO.table(encryptor.accountId).save(b as String, encryptor.deviceInfo.getDeviceId(), json)
                    val log = encryptor.logger.logger()
                    Logger2.logTagged(encryptor.logger.tag, "Persist Local Profile complete with status $saveResult for id ${b as String}")
                }
            }

            19 -> {
                // If recreating the React context throws, RestartModule.a is called with the
                // module in c.
                try {
                    (b as ReactInstanceManager).recreateReactContextInBackground()
                } catch (e: Throwable) {
                    RestartModule.a(c as RestartModule)
                }
            }

            11 -> {
                val callable = b as Callable<*>
                val source = c as TaskCompletionSource<Any?>
                val result: Any?
                try {
                    // An MlKitException passes through unchanged, and any other Exception is
                    // wrapped with a generic internal-error message, so each Exception reaches the
                    // source as an MlKitException.
                    result = callable.call()
                } catch (error: MlKitException) {
                    source.setException(error)
                    return
                } catch (error: Exception) {
                    source.setException(MlKitException("Internal error has occurred when executing ML Kit tasks", error))
                    return
                }
                source.setResult(result)
            }

            14 -> {
                val holder = b as PickerHost
                val source = holder.completion as CompletionSource<Any?>
                // If trySetResult returns false, the IllegalStateException thrown inside this try
                // is caught by the Exception handler below and passed to setError.
                try {
                    val result = (c as Callable<*>).call()
                    if (!source.trySetResult(result)) {
                        throw IllegalStateException("Cannot set the result of a completed task.")
                    }
                } catch (e: CancellationException) {
                    // An IllegalStateException thrown from this catch block is not caught by the
                    // sibling handler, so it escapes run().
                    if (!source.trySetCancelled()) {
                        throw IllegalStateException("Cannot cancel a completed task.")
                    }
                } catch (error: Exception) {
                    holder.setError(error)
                }
            }

            12 -> {
                val guard = b as ReleaseCounter
                val source = c as TaskCompletionSource<Any?>
                // Each run releases one reference and checkState rejects a negative count; only
                // the release that reaches exactly 0 closes the client, so a count of 2 needs two
                // runs.
                val count = guard.count.decrementAndGet()
                Preconditions.checkState(count >= 0)
                if (count == 0) {
                    val client = guard as BarcodeScannerClient
                    synchronized(client) {
                        client.detector.zzb()
                        BarcodeScannerClient.closed = true
                        val event = zzrd()
                        // The close event logged to the sink records thick or thin mode and the
                        // client's model options.
                        val label = if (client.thickMode) {
                            zzra.TYPE_THICK
                        } else {
                            zzra.TYPE_THIN
                        }
                        val sink: zzwp = client.loggingSink
                        event.zze(label)
                        val payloadModel = zzrp()
                        payloadModel.zzi(BarcodeOptionsLogging.toLogOptions(client.modelOptions))
                        event.zzg(payloadModel.zzj())
                        sink.zzd(zzws.zzf(event), zzrc.ON_DEVICE_BARCODE_CLOSE)
                    }
                    guard.flag.set(false)
                }
                zzrr.zza()
                // The source completes with null on every run, whether or not this release closed
                // the client.
                source.setResult(null)
            }

            13 -> {
                val tracker = b as SingleThreadGuard
                val threadIdRef = tracker.owner as AtomicReference<Thread?>
                // Records the running thread as owner while c runs; with rescheduled still 0 here,
                // checkState fails if an owner was already recorded.
                Preconditions.checkState(threadIdRef.getAndSet(Thread.currentThread()) == null || rescheduled != 0)
                val runnable = c as Runnable
                try {
                    runnable.run()
                } catch (e0: Throwable) {
                    // On failure the owner is cleared and the guard released before rethrowing; a
                    // cleanup error is attached as suppressed, so the task's own exception is the
                    // one that escapes.
                    try {
                        val closeableOwner = tracker.owner as AtomicReference<Any?>
                        closeableOwner.set(null)
                        val release0 = tracker
                        release0.release()
                    } catch (e1: Throwable) {
                        e0.addSuppressed(e1)
                    }
                    throw e0
                }
                val closeable = tracker.owner as AtomicReference<Thread?>
                // The success path does the same cleanup in the same order: clear the owner, then
                // release.
                closeable.set(null)
                tracker.release()
            }

            8 -> {
                (c as ThreadTrackingRunnable).threadId = Thread.currentThread().id
                val sourceRunnable = b as Runnable
                sourceRunnable.run()
            }

            9 -> {
                val queue = c as TaskQueue
                val dispatcher: Dispatcher = queue.dispatcher
                // A task's exception is reported and the loop goes on; for example, with 20 tasks
                // queued and a dispatcher needing dispatch, the loop exits after task 16 with task
                // 17 in b, and the new dispatch starts there with rescheduled back at 0.
                do {
                    try {
                        (b as Runnable).run()
                    } catch (t: Throwable) {
                        CoroutineScopes.reportUncaught(t, EmptyCoroutineContext)
                    }
                    val taskRunnable = queue.poll()
                    if (taskRunnable == null) {
                        // An empty queue ends the drain without dispatching again.
                        return
                    }
                    b = taskRunnable
                    // After 16 tasks, hand back to the dispatcher if it wants to reschedule.
                } while (++rescheduled < 16 || !dispatcher.isDispatchNeeded(queue))
                dispatcher.dispatch(queue, this)
            }

            2 -> {
                val listener = c as InboxItemHolder
                val holder = listener.viewHolder
                val itemViewHolder = holder as InboxViewHolder
                // 0 is View.VISIBLE, so the show callback fires only while the indicator is
                // visible, and this branch hides the indicator afterwards.
                if (itemViewHolder.indicatorView.getVisibility() == 0) {
                    val fragment = b as InboxListFragment
                    val position = listener.position
                    var cleverTapAPI: InboxListener? = null
                    // A failure reading the listener reference leaves the listener null, which is
                    // logged rather than thrown.
                    try {
                        cleverTapAPI = fragment.listenerRef.get() as InboxListener?
                    } catch (e: Throwable) {
                    }
                    if (cleverTapAPI == null) {
                        Logger2.log("InboxListener is null for messages")
                    }
                    if (cleverTapAPI != null) {
                        Logger2.log("CTInboxListViewFragment:didShow() called with: data = [null], position = [$position]")
                        fragment.activity!!.getBaseContext()
                        // The reported message is the one at the holder's position in the
                        // fragment's list, and the bridge posts it to the host executor as
                        // handleMessageDidShow.
                        val inboxListObject = fragment.messages[position] as CTInboxMessage
                        val activity = cleverTapAPI as CTInboxActivity
                        Logger2.log("CTInboxActivity:messageDidShow() called with: data = [null], inboxMessage = [${inboxListObject.l}]")
                        Logger2.log("CTInboxActivity:didShow() called with: data = [null], inboxMessage = [${inboxListObject.l}]")
                        val listener2: InboxMessageListener? = activity.q()
                        if (listener2 != null) {
                            val bridge = listener2 as ReactInboxBridge
                            bridge.host.executor.get().post("handleMessageDidShow", DispatchTask(bridge, inboxListObject, 17))
                        }
                    }
                }
                // 8 is View.GONE; the indicator is hidden and the message's k is set whether or
                // not any listener was notified.
                itemViewHolder.indicatorView.setVisibility(8)
                (listener.message as CTInboxMessage).k = true
            }

            else -> {
                // Every kind not matched above, including 20, comes here; a run with no pending
                // post in the queue fails with IllegalStateException.
                val pending: PendingPost? = (b as PostQueue).poll()
                if (pending == null) {
                    throw IllegalStateException("No pending post available")
                }
                (c as PostDispatcher).deliver(pending)
            }
        }
    }

    override fun toString(): String {
        when (a) {
            // A task currently in b is shown instead of the state; state codes 1 to 4 map to
            // names, and any other value prints null.
            18 -> {
                val running = b as Runnable?
                if (running != null) {
                    return "SequentialExecutorWorker{running=$running}"
                }
                val worker = c as SequentialExecutor
                val stateString = when (worker.state) {
                    1 -> "IDLE"
                    2 -> "QUEUING"
                    3 -> "QUEUED"
                    4 -> "RUNNING"
                    else -> "null"
                }
                return "SequentialExecutorWorker{state=$stateString}"
            }

            0 -> {
                // Links a new g1_2 after the helper's current tail, moves the tail to it and
                // stores the callback in it before rendering the helper.
                val helper = DebugStringBuilder(this::class.java.simpleName, 16)
                val callback = c as FutureCallback<*>
                val valueHolder = g1_2(14)
                (helper.tail as g1_2).c = valueHolder
                helper.tail = valueHolder
                valueHolder.b_3 = callback
                return helper.toString()
            }

            else -> return super.toString()
        }
    }
}
