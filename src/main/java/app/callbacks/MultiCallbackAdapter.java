/*
 * Implements many unrelated callback interfaces with one class. Each instance stores a target and
 * an argument at construction, plus a kind. Each interface method forwards the stored pair,
 * together with the callback's own parameters, to a static helper or to a method on the target.
 * Where one interface has several possible helpers, the kind switch picks one and sends every
 * unlisted kind to the default branch. The caller must register the instance only for the
 * interface its kind and stored objects fit, since every method casts target and argument without
 * checks.
 */
package app.callbacks;

import Q7.G_2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Trace;
import android.widget.TextView;

import androidx.camera.camera2.interop.CaptureRequestOptions;
import androidx.camera.core.impl.Config;
import androidx.camera.extensions.internal.RequestOptionConfig;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.DeviceInfo;
import androidx.media3.common.FlagSet;
import androidx.media3.common.Metadata;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.CueGroup;
import androidx.media3.common.util.ListenerSet;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.privacysandbox.ads.adservices.java.internal.CoroutineAdapterKt;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.work.WorkerKt;

import com.facebook.react.devsupport.interfaces.PackagerStatusCallback;
import com.facebook.react.runtime.ReactHostImpl;
import com.facebook.react.runtime.internal.bolts.TaskCompletionSource;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.views.swiperefresh.ReactSwipeRefreshLayout;
import com.facebook.react.views.swiperefresh.SwipeRefreshLayoutManager;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseCommonRegistrar;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import kotlin.jvm.functions.Function0;

import org.json.JSONArray;

import so.plotline.insights.FlowViews.PlotlineInternal$a;
import so.plotline.insights.FlowViews.PlotlineScreenshotBitmapCallback;
import so.plotline.insights.FlowViews.PlotlineScreenshotPositionsCompleteListener;
import so.plotline.insights.FlowViews.PlotlineViewPositionCompleteListener;
import so.plotline.insights.Listeners.PlotlineWidgetChangeListener;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.ViewPosition;
import so.plotline.insights.Models.g0_2;
import so.plotline.insights.PlotlineWidget;
import so.plotline.insights.PlotlineWidget$d;

public final class MultiCallbackAdapter implements so.plotline.insights.Database.o_2.a_2, so.plotline.insights.Database.d.a_2, PlotlineScreenshotBitmapCallback, PlotlineScreenshotPositionsCompleteListener, so.plotline.insights.Modal.b.a_2, PlotlineViewPositionCompleteListener, k4.d, Config.OptionMatcher, ListenerSet.Event, ListenerSet.IterationFinishedEvent, DefaultTrackSelector.TrackInfo.Factory, CallbackToFutureAdapter.Resolver, PackagerStatusCallback, SwipeRefreshLayout.OnRefreshListener, OnCompleteListener {
    /**
     * Read only by the methods that switch on it. Callbacks with one helper ignore it, so any kind
     * works there.
     */
    public final int kind;
    /**
     * Its meaning depends on the interface in use, for example an EventTime for player analytics
     * events or a builder for option matching.
     */
    public final Object target;
    /**
     * Passed through unchanged next to target; its cast type also depends on the callback.
     */
    public final Object argument;

    @Override
    public void a() {
        // Casts argument to TextView; a different argument type fails here at call time.
        so.plotline.insights.Modal.b.c((so.plotline.insights.Modal.b) this.target, (TextView) this.argument);
    }

    @Override
    public Object attachCompleter(CallbackToFutureAdapter.Completer completer) {
        Object result;
        
        // Kind 25 passes target as G_2 with an untyped argument. Every other kind expects an
        // Executor target and a Function0 argument for WorkerKt.c.
        switch (kind) {
        case 25:
            result = CoroutineAdapterKt.a(((G_2) target), argument, completer);
            break;
        default:
            result = WorkerKt.c(((Executor) target), ((Function0) argument), completer);
        }

        return result;
    }

    @Override
    public List create(int index, TrackGroup trackGroup, int[] formatSupport) {
        List tracks;
        
        // Kind 23 expects an int[] argument; any other kind expects a String. In both cases target
        // must be the selector's Parameters.
        switch (kind) {
            case 23:
                tracks = DefaultTrackSelector.d(((DefaultTrackSelector.Parameters) target), ((int[]) argument), index, trackGroup, formatSupport);
                break;
            default:
                tracks = DefaultTrackSelector.b(((DefaultTrackSelector.Parameters) target), ((String) argument), index, trackGroup, formatSupport);
        }

        return tracks;
    }

    @Override
    public void invoke(Object receiver) {
        // Each case sends the stored event time and one payload to the receiving listener. Kind 14
        // has no case, so it falls to the default branch together with every other unlisted kind,
        // which expects TrackSelectionParameters.
        switch(kind) {
            case 12:
                DefaultAnalyticsCollector.U((AnalyticsListener.EventTime)target, (PlaybackParameters)argument, (AnalyticsListener) receiver);
                return;
            case 13:
                DefaultAnalyticsCollector.j0((AnalyticsListener.EventTime)target, (Player.Commands)argument, (AnalyticsListener) receiver);
                return;
            case 15:
                DefaultAnalyticsCollector.l0((AnalyticsListener.EventTime)target, (AudioAttributes)argument, (AnalyticsListener) receiver);
                return;
            case 16:
                DefaultAnalyticsCollector.e0((AnalyticsListener.EventTime)target, (Metadata)argument, (AnalyticsListener) receiver);
                return;
            case 17:
                DefaultAnalyticsCollector.h0((AnalyticsListener.EventTime)target, (Tracks)argument, (AnalyticsListener) receiver);
                return;
            case 18:
                DefaultAnalyticsCollector.Y((AnalyticsListener.EventTime)target, (List)argument, (AnalyticsListener) receiver);
                return;
            case 19:
                DefaultAnalyticsCollector.c0((AnalyticsListener.EventTime)target, (DeviceInfo)argument, (AnalyticsListener) receiver);
                return;
            case 20:
                DefaultAnalyticsCollector.f((AnalyticsListener.EventTime)target, (VideoSize)argument, (AnalyticsListener) receiver);
                return;
            case 21:
                DefaultAnalyticsCollector.B((AnalyticsListener.EventTime)target, (CueGroup)argument, (AnalyticsListener) receiver);
                return;
            default:
                DefaultAnalyticsCollector.r((AnalyticsListener.EventTime)target, (TrackSelectionParameters)argument, (AnalyticsListener)receiver);
        }
    }

    @Override
    public void onBitmap(Bitmap bitmap) {
        // The bitmap from the screenshot callback is added to the captured activity and modal
        // before forwarding.
        so.plotline.insights.a_2.a((Activity)target, (so.plotline.insights.Modal.a_2)argument, bitmap);
    }

    /**
     * The finished Task is not read; only the stored Intent is handed to the target's a method.
     */
    @Override
    public void onComplete(Task task) {
        ((com.google.firebase.messaging.h)target).a((Intent)argument);
    }

    @Override
    public boolean onOptionMatched(Config.Option option) {
        boolean result;
        
        // Kind 10 matches options for a CaptureRequestOptions builder, and all other kinds for a
        // RequestOptionConfig builder. Both get the stored Config plus the offered option, and the
        // helper's boolean is returned unchanged.
        switch (kind) {
            case 10:
                result = CaptureRequestOptions.Builder.a(((CaptureRequestOptions.Builder) target), ((Config) argument), option);
                break;
            default:
                result = RequestOptionConfig.Builder.a(((RequestOptionConfig.Builder) target), ((Config) argument), option);
        }

        return result;
    }

    @Override
    public void onPackagerStatusFetched(boolean running) {
        // Passes on the packager's running flag with the stored completion source, so
        // ReactHostImpl.Q can complete that source.
        ReactHostImpl.Q((ReactHostImpl)target, (TaskCompletionSource)argument, running);
    }

    @Override
    public void onPositionsReady(JSONArray positions) {
        // Relays the positions array together with the captured activity and the listener held as
        // argument.
        PlotlineInternal$a.a((Activity)target, (PlotlineScreenshotPositionsCompleteListener)argument, positions);
    }

    @Override
    public void onRefresh() {
        // A pull-to-refresh gesture reaches SwipeRefreshLayoutManager.a with the themed context
        // and the layout that was captured.
        SwipeRefreshLayoutManager.a((ThemedReactContext) target, (ReactSwipeRefreshLayout) argument);
    }

    @Override
    public void onViewReady(ViewPosition position) {
        // The step and context were fixed when the listener was built; only the view position
        // comes from the callback.
        so.plotline.insights.Tasks.g.a((FlowStep)target, (Context)argument, position);
    }

    @Override
    public void a(Map map) {
        // Forwards the map with the stored FlowStep to the static helper on PlotlineWidget$d.
        PlotlineWidget$d.a((PlotlineWidget$d)target, (FlowStep)argument, map);
    }

    @Override
    public Object create(k4.c_2 container) {
        Object result;
        
        // Kind 8 builds an S4.a_2 from a name and a string worked out from the device. Any other
        // kind creates the component inside a named trace section.
        switch (kind) {
        case 8:
            // Library version entry whose value is read from the app context
            String libraryName = (String) target;
            e1.n_2 extractor = (e1.n_2) argument;
            Context context = (Context) ((w4.b) container).a(Context.class);
            String version;
            // The code in extractor.a chooses the value. 15 gives targetSdkVersion, 16 gives
            // minSdkVersion, 17 gives a device-type word, and anything else gives the installer
            // package name.
            switch (extractor.a) {
                case 15: {
                    ApplicationInfo applicationInfo = context.getApplicationInfo();
                    // A null ApplicationInfo gives an empty string instead of throwing.
                    version = applicationInfo != null ? String.valueOf(applicationInfo.targetSdkVersion) : "";
                    break;
                }
                case 16: {
                    ApplicationInfo applicationInfo = context.getApplicationInfo();
                    version = applicationInfo != null ? String.valueOf(applicationInfo.minSdkVersion) : "";
                    break;
                }
                case 17: {
                    int sdkInt = Build.VERSION.SDK_INT;
                    // Checks run in a fixed order: tv, then watch, then auto, then embedded. A
                    // device reporting several features gets the first match, and "" if none
                    // matches.
                    if (context.getPackageManager().hasSystemFeature("android.hardware.type.television")) {
                        version = "tv";
                    } else if (context.getPackageManager().hasSystemFeature("android.hardware.type.watch")) {
                        version = "watch";
                    } else if (context.getPackageManager().hasSystemFeature("android.hardware.type.automotive")) {
                        version = "auto";
                    } else if (sdkInt >= 26 && context.getPackageManager().hasSystemFeature("android.hardware.type.embedded")) {
                        version = "embedded";
                    } else {
                        version = "";
                    }
                    break;
                }
                default: {
                    String installerPackageName = context.getPackageManager().getInstallerPackageName(context.getPackageName());
                    // When no installer package is recorded the value is "". Otherwise the name
                    // goes through FirebaseCommonRegistrar.a first.
                    version = installerPackageName != null ? FirebaseCommonRegistrar.a(installerPackageName) : "";
                    break;
                }
            }
            result = new S4.a_2(libraryName, version);
            break;
        default:
            String sectionName = (String) target;
            k4.b component = (k4.b) argument;
            try {
                // The finally block ends the section even if create throws, so every beginSection
                // stays paired with an endSection on the same thread.
                Trace.beginSection(sectionName);
                result = component.f.create(container);
            } finally {
                Trace.endSection();
            }
        }

        return result;
    }

    @Override
    public void invoke(Object listener, FlagSet flags) {
        // Forwards the iteration-finished event with the collector, the player, the listener and
        // its flags.
        DefaultAnalyticsCollector.G(((DefaultAnalyticsCollector)target), ((Player)argument), (AnalyticsListener)listener, flags);
    }

    @Override
    public void a(g0_2 model) {
        // Kind 0 forwards the stored Boolean to PlotlineWidget.b. Any other kind treats argument
        // as a PlotlineWidgetChangeListener for PlotlineWidget.g.
        switch(kind) {
            case 0:
                PlotlineWidget.b((PlotlineWidget)target, (Boolean)argument, model);
                return;
            default:
                PlotlineWidget.g((PlotlineWidget)target, (PlotlineWidgetChangeListener)argument, model);
        }
    }

    /**
     * Argument order is target, argument, then kind.
     */
    public MultiCallbackAdapter(Object target, Object argument, int kind) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }
}
