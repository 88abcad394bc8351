/*
 * Lets one object act as many listener and callback types from Android, CameraX, Media3, React
 * Native, Play services tasks and other SDKs, in place of many small lambda classes. Each callback
 * casts target to the type it expects and passes the call's arguments to a method on that object
 * or to a static helper. A target of the wrong type fails with ClassCastException when the
 * callback fires. Only attachCompleter, invoke(listener), onClose and onComplete read kind to
 * choose between target types; every other callback ignores it. No state is kept beyond the two
 * constructor values, so the creator must pair each target with the interface it registers this
 * object under.
 */
package app.callbacks

import android.os.Bundle
import android.util.Size
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.widget.AutoCompleteTextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.appcompat.widget.SearchView
import androidx.camera.core.ImageProxy
import androidx.camera.core.impl.CameraRepository
import androidx.camera.core.impl.LiveDataObservable
import androidx.camera.core.resolutionselector.ResolutionFilter
import androidx.camera.extensions.ExtensionsManager
import androidx.camera.video.internal.audio.AudioSource
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityManagerCompat
import androidx.core.view.inputmethod.InputConnectionCompat
import androidx.core.view.inputmethod.InputContentInfoCompat
import androidx.media3.common.FlagSet
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.common.SimpleBasePlayer
import androidx.media3.common.TrackGroup
import androidx.media3.common.Tracks
import androidx.media3.common.util.ListenerSet
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.trackselection.ExoTrackSelection
import androidx.media3.exoplayer.trackselection.RandomTrackSelection
import androidx.media3.exoplayer.trackselection.TrackSelectionUtil
import androidx.media3.extractor.BinarySearchSeeker
import androidx.media3.extractor.FlacStreamMetadata
import app.accessibility.FocusStateController
import app.backpress.BackPressCallback
import app.camera.SizeSelector
import app.completion.CompletionCallback
import app.results.ActivityResultHandler
import app.scanner.CodeScannerPipeline
import app.tabs.ScreensHostRef
import app.ui2.MeasuredShadowNode
import app.ui2.MeasuredView
import app.ui2.SearchEventEmitter
import app.ui2.SearchViewHost
import app.ui2.SuccessHandler
import app.webview.WebPermissionClient
import com.facebook.react.modules.core.PermissionListener
import com.facebook.react.uimanager.NativeViewHierarchyManager
import com.facebook.react.uimanager.ReactShadowNodeImpl
import com.facebook.react.uimanager.UIBlock
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import org.json.JSONObject
import so.plotline.insights.FlowViews.PlotlineViewPositionCompleteListener
import so.plotline.insights.FlowViews.l_2
import so.plotline.insights.Listeners.PlotlineWidgetChangeListener
import so.plotline.insights.Models.FlowStep
import so.plotline.insights.Models.ViewPosition
import so.plotline.insights.PlotlineWidget

/** A single callback object whose behavior depends on [kind] and the type of [target]. */
class MultiCallback(@JvmField val target: Any?, @JvmField val kind: Int) :
    PlotlineWidgetChangeListener,
    so.plotline.insights.Tasks.j.c_2,
    so.plotline.insights.Helpers.l_2.a_2,
    ActivityResultCallback<Any>,
    SearchView.OnCloseListener,
    UIBlock,
    OnSuccessListener<Any>,
    OnFailureListener,
    OnCompleteListener<Any>,
    ScreensHostRef,
    ResolutionFilter,
    so.plotline.insights.Database.f,
    PlotlineViewPositionCompleteListener,
    so.plotline.insights.Network.b,
    PermissionListener,
    AccessibilityManagerCompat.TouchExplorationStateChangeListener,
    CallbackToFutureAdapter.Resolver<Any>,
    InputConnectionCompat.OnCommitContentListener,
    ListenerSet.Event<Any>,
    ListenerSet.IterationFinishedEvent<Any>,
    DefaultTrackSelector.TrackInfo.Factory<DefaultTrackSelector.TrackInfo>,
    TrackSelectionUtil.AdaptiveTrackSelectionFactory,
    BinarySearchSeeker.SeekTimestampConverter
{
    // Passes target, cast to so.plotline.insights.Modal.a_2, to the static helper d.a; kind is not
    // read.
    override fun a() {
        so.plotline.insights.a_2.d.a(target as so.plotline.insights.Modal.a_2)
    }
    // kind picks the owner type: 19 is CameraRepository, 20 is LiveDataObservable and 21 is
    // ExtensionsManager. Any other value, including kinds meant for other callbacks, falls through
    // to AudioSource. The helper's return value goes back to CallbackToFutureAdapter, which uses
    // it as the future's debug tag.
    override fun attachCompleter(completer: CallbackToFutureAdapter.Completer<Any>): Any? = when (kind) {
        19 -> CameraRepository.b(target as CameraRepository, completer)
        20 -> LiveDataObservable.a(target as LiveDataObservable, completer)
        21 -> ExtensionsManager.b(target as ExtensionsManager, completer)
        else -> AudioSource.a(target as AudioSource, completer)
    }
    // Passes target as DefaultTrackSelector.Parameters to the static helper, together with the
    // renderer index, the group and its track indices.
    override fun create(rendererIndex: Int, group: TrackGroup, tracks: IntArray): List<DefaultTrackSelector.TrackInfo> = DefaultTrackSelector.a(target as DefaultTrackSelector.Parameters, rendererIndex, group, tracks)
    // Kind 24 reads target as Tracks; every other kind reads it as MediaMetadata. Both branches
    // hand it to a SimpleBasePlayer helper along with the listener.
    override fun invoke(listener: Any?) {
        when (kind) {
            24 -> SimpleBasePlayer.d(target as Tracks, listener as Player.Listener)
            else -> SimpleBasePlayer.F(target as MediaMetadata, listener as Player.Listener)
        }
    }
    // Passes target, cast to the RandomTrackSelection factory, to its static helper with the
    // definition.
    override fun createAdaptiveTrackSelection(definition: ExoTrackSelection.Definition): ExoTrackSelection = RandomTrackSelection.Factory.a(target as RandomTrackSelection.Factory, definition)
    // Forwards the changed flag with target cast to PlotlineWidget.
    override fun didWidgetChange(changed: Boolean) {
        PlotlineWidget.a(target as PlotlineWidget, changed)
    }
    // Runs as a React Native UI block. The shadow node's reactTag is used to look up its native
    // view, and only a MeasuredView is remeasured. A null manager, or a view of any other type,
    // leaves everything unchanged.
    override fun execute(manager: NativeViewHierarchyManager?) {
        val node: ReactShadowNodeImpl = target as MeasuredShadowNode
        if (manager != null) {
            val view = manager.resolveView(node.reactTag)
            if (view is MeasuredView) {
                view.remeasure()
            }
        }
    }
    // Drops no size. It returns a new list holding every supported size, ordered by the key from
    // SizeSelector(targetSize, 0), with ties broken by SizeSelector(targetSize, 1).
    // rotationDegrees is ignored. sortedWith is stable, so sizes equal under both keys keep the
    // camera's order.
    override fun filter(supportedSizes: List<Size>, rotationDegrees: Int): List<Size> {
        val targetSize = target as Size
        return supportedSizes.sortedWith(compareBy(SizeSelector(targetSize, 0), SizeSelector(targetSize, 1)))
    }
    // Works only for activity results: the value is cast to ActivityResult before it reaches the
    // handler.
    override fun onActivityResult(value: Any?) {
        (target as ActivityResultHandler).invoke(value as ActivityResult)
    }
    override fun onClose(): Boolean = when (kind) {
        // Asks the host's own close listener first, using false when none is set. It then removes
        // the back-press callback only while registered is true, and clears the flag so the
        // removal happens at most once. It returns the listener's answer; a true result stops
        // SearchView's default close behavior.
        5 -> {
            val h = target as SearchViewHost
            val s = h.closeListener
            val b = s?.onClose() ?: false
            val state = h.backPressState
            if (state.registered) {
                (state.callback as BackPressCallback).remove()
                state.registered = false
            }
            b
        }
        else -> {
            // Other kinds report the close to the emitter and return false, so SearchView still
            // runs its default close handling.
            SearchEventEmitter.handleClose(target as SearchEventEmitter)
            false
        }
    }
    // Passes target as the View that receives the committed content, with the content info, flags
    // and options.
    override fun onCommitContent(inputContentInfo: InputContentInfoCompat, flags: Int, opts: Bundle?): Boolean = InputConnectionCompat.a(target as View, inputContentInfo, flags, opts)
    override fun onComplete(task: Task<Any>) {
        when (kind) {
            // onComplete fires on both success and failure, so the frame is closed on either
            // outcome. Other kinds run the completion callback instead.
            10 -> (target as ImageProxy).close()
            else -> (target as CompletionCallback).invoke()
        }
    }
    override fun onFailure(e: Exception) {
        val pipeline = target as CodeScannerPipeline
        // Logs under the CodeScannerPipeline tag, then hands the same exception to the pipeline's
        // callback.
        LogInstrumentation.e("CodeScannerPipeline", "Failed to process Image!", e)
        pipeline.callback.onError(e)
    }
    // Answers the web content's stored prompts once the OS result arrives. permissions and results
    // are read by the same index, and 0 (PackageManager.PERMISSION_GRANTED) counts as granted.
    // Example: permissions [CAMERA, RECORD_AUDIO] with results [0, -1] add only VIDEO_CAPTURE to
    // grantedResources, so the stored request is granted just that resource.
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, results: IntArray): Boolean {
        val client = target as WebPermissionClient
        val pending = client.pendingPermissions
        // Cleared before the results are processed, so the flag is already false when pending is
        // requested again below.
        client.requestingPermissions = false
        var resourcesRequested = false
        for (i in permissions.indices) {
            val permission = permissions[i]
            val granted = results[i] == 0
            if (permission == "android.permission.ACCESS_FINE_LOCATION") {
                val callback: GeolocationPermissions.Callback? = client.geolocationCallback
                if (callback != null) {
                    val origin = client.geolocationOrigin
                    // The prompt is answered only when both a callback and an origin are stored.
                    // retain is false in both branches, so the choice is not remembered. Both
                    // fields are then cleared, so the prompt is answered only once.
                    if (origin != null) {
                        if (granted) {
                            callback.invoke(origin, true, false)
                        } else {
                            callback.invoke(origin, false, false)
                        }
                        client.geolocationCallback = null
                        client.geolocationOrigin = null
                    }
                }
            }
            if (permission == "android.permission.RECORD_AUDIO") {
                if (granted) {
                    client.grantedResources?.add("android.webkit.resource.AUDIO_CAPTURE")
                }
                // Set even on denial, so the stored request is still answered with whatever
                // resources were granted.
                resourcesRequested = true
            }
            if (permission == "android.permission.CAMERA") {
                if (granted) {
                    client.grantedResources?.add("android.webkit.resource.VIDEO_CAPTURE")
                }
                resourcesRequested = true
            }
            if (permission == "android.webkit.resource.PROTECTED_MEDIA_ID") {
                if (granted) {
                    client.grantedResources?.add("android.webkit.resource.PROTECTED_MEDIA_ID")
                }
                resourcesRequested = true
            }
        }
        if (resourcesRequested) {
            val request: PermissionRequest? = client.permissionRequest
            if (request != null) {
                val resources = client.grantedResources
                // If grantedResources is null, the request stays stored and neither field is
                // cleared.
                if (resources != null) {
                    request.grant(resources.toTypedArray())
                    client.permissionRequest = null
                    client.grantedResources = null
                }
            }
        }
        // Permissions queued while this request ran are requested now, and the method returns
        // false. It returns true only when the queue is empty.
        if (!pending.isEmpty()) {
            client.requestPermissions(pending)
            return false
        }
        return true
    }
    // The task's value is forwarded uncast.
    override fun onSuccess(value: Any?) { (target as SuccessHandler).invoke(value) }
    override fun onTouchExplorationStateChanged(enabled: Boolean) {
        val controller = target as FocusStateController
        val textView: AutoCompleteTextView? = controller.autoCompleteTextView
        // Accessibility importance changes only when autoCompleteTextView exists and the
        // io.sentry.config.a_2.j check on it returns false.
        if (textView != null && !io.sentry.config.a_2.j(textView)) {
            // 2 and 1 are IMPORTANT_FOR_ACCESSIBILITY_NO and IMPORTANT_FOR_ACCESSIBILITY_YES, so
            // targetView is hidden from accessibility services while touch exploration is on.
            ViewCompat.setImportantForAccessibility(controller.targetView, if (enabled) 2 else 1)
        }
    }
    // The view position may be null and is passed on as it is.
    override fun onViewReady(viewPosition: ViewPosition?) {
        so.plotline.insights.Tasks.g.a(target as FlowStep, viewPosition)
    }
    // Maps a seek time in microseconds to a FLAC sample number for the binary search. For example,
    // 1,000,000 µs at 44,100 Hz gives sample 44,100.
    override fun timeUsToTargetTime(timeUs: Long): Long = (target as FlacStreamMetadata).getSampleNumber(timeUs)
    // One of several a overloads, told apart only by parameter types. This one forwards both lists
    // with target cast to Tasks.d.
    override fun a(decisions: List<*>, flows: List<*>) {
        so.plotline.insights.Tasks.d.a(target as so.plotline.insights.Tasks.d, decisions, flows)
    }
    // Runs when a ListenerSet finishes an iteration, passing the player, the listener and the
    // event FlagSet to the static helper.
    override fun invoke(listener: Any?, flags: FlagSet) {
        SimpleBasePlayer.s(target as SimpleBasePlayer, listener as Player.Listener, flags)
    }
    override fun a(params: JSONObject) {
        so.plotline.insights.Tasks.i_2.b(target as so.plotline.insights.Tasks.i_2, params)
    }
    // Forwards the flag with target cast to l_2.
    override fun a(fullscreen: Boolean) {
        l_2.b(target as l_2, fullscreen)
    }
}
