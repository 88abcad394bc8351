package so.plotline.insights.Helpers;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import androidx.fragment.app.DialogFragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomViewTarget;
import com.bumptech.glide.request.transition.Transition;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import so.plotline.insights.FlowViews.FlowViewFactory;
import so.plotline.insights.Listeners.PlotlineEventsListener;
import so.plotline.insights.Models.Campaign;
import so.plotline.insights.Models.CarouselData;
import so.plotline.insights.Models.ElementStyle;
import so.plotline.insights.Models.MetricEvent;
import so.plotline.insights.Plotline;
import so.plotline.insights.Tasks.EventsBatchUploader;
import so.plotline.insights.Track;

/**
 * Small shared helpers of the SDK: event parameters, sizes, fragment ids, backgrounds, the
 * campaign list of a trigger request and the SDK's own analytics events.
 */
public class BackgroundUtils {

    /** Event parameters are never null: a missing object becomes an empty one. */
    public static JSONObject sanitize(JSONObject params) {
        return params == null ? new JSONObject() : params;
    }

    /** A new object with the keys of base, overwritten by those of update. */
    public static JSONObject mergeJson(JSONObject base, JSONObject update) {
        JSONObject merged = new JSONObject();
        try {
            for (JSONObject source : new JSONObject[]{base, update}) {
                if (source == null) continue;
                Iterator<String> keys = source.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    merged.put(key, source.get(key));
                }
            }
        } catch (JSONException e) {
            DebugHelper.logException(e);
        }
        return merged;
    }

    public static Set<String> toSet(Collection<String> values) {
        return values == null ? new HashSet<>() : new HashSet<>(values);
    }

    /** Density-independent pixels to screen pixels. */
    public static int toPixels(double dp) {
        return (int) Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /** A step without a fragment id matches every fragment; otherwise the ids must be equal. */
    public static boolean matchesFragmentId(String stepFragmentId, String fragmentId) {
        if (stepFragmentId == null || stepFragmentId.isEmpty()) return true;
        return stepFragmentId.equals(fragmentId);
    }

    public static boolean isDialogShowing(DialogFragment fragment) {
        if (fragment == null) return false;
        Dialog dialog = fragment.getDialog();
        return dialog != null && dialog.isShowing();
    }

    /** A solid background with rounded corners; the radius is in dp. */
    public static GradientDrawable createRoundedBackground(int radiusDp, int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(toPixels(radiusDp));
        drawable.setColor(color);
        return drawable;
    }

    /** Drops null entries and repeated campaign ids, in place; the first of each id stays. */
    public static void normalizeCampaigns(List<Campaign> campaigns) {
        Set<String> seen = new HashSet<>();
        Iterator<Campaign> it = campaigns.iterator();
        while (it.hasNext()) {
            Campaign c = it.next();
            if (c == null || !seen.add(c.id)) it.remove();
        }
    }

    /** Orders the campaigns by id, so one set of campaigns always gives the same request. */
    public static void sortCampaigns(List<Campaign> campaigns) {
        Collections.sort(campaigns, (a, b) -> a.id.compareTo(b.id));
    }

    /**
     * One of the SDK's own events that campaigns may react to: the host's events listener hears
     * it, then it is tracked like any event, with the labels added to its parameters.
     */
    public static void trackInternal(String eventName, JSONObject params, JSONObject labels) {
        JSONObject properties = mergeJson(params, labels);
        notifyEventsListener(eventName, properties);
        Track.trackEvent(eventName, properties, null);
    }

    /**
     * One of the SDK's own events that is only reported: the host's events listener hears it and
     * it joins the next batch upload.
     */
    public static void logInternalEvent(String eventName, JSONObject params, JSONObject labels) {
        JSONObject properties = mergeJson(params, labels);
        notifyEventsListener(eventName, properties);
        try {
            EventsBatchUploader.addEventGlobal(new MetricEvent(
                    new JSONObject().put("eventName", eventName).put("properties", properties)));
        } catch (JSONException e) {
            DebugHelper.logException(e);
        }
    }

    private static void notifyEventsListener(String eventName, JSONObject properties) {
        PlotlineEventsListener listener = Plotline.getInstance().getPlotlineEventListener();
        if (listener == null) return;
        try {
            listener.onEvent(eventName, properties);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /** Notes when the trigger response for a study or flow arrived. */
    public static void recordFlowId(String flowId) {
        if (flowId == null) return;
        Plotline.getInstance().getLoadTimeMap().put(flowId, new Pair<>(System.currentTimeMillis(), null));
    }

    /**
     * Once the study or flow is shown: (null, time from its trigger response to now), and the
     * record is dropped. Null when nothing was recorded.
     */
    public static Pair<Long, Long> getTimings(String flowId) {
        if (flowId == null) return null;
        Pair<Long, Long> recorded = Plotline.getInstance().getLoadTimeMap().remove(flowId);
        if (recorded == null || recorded.first == null) return null;
        return new Pair<>(null, System.currentTimeMillis() - recorded.first);
    }

    /**
     * A button whose style asks for a custom background: its text is styled as usual and the
     * style's background image, once loaded, is drawn behind it.
     */
    public static void applyCustomBackground(Context context, CarouselData el, ElementStyle style, TextView button, String text) {
        FlowViewFactory.styleTextView(context, el, style, button, text, false);
        String url = style.backgroundMedia();
        if (url.isEmpty()) return;
        Glide.with(context.getApplicationContext()).load(url).into(new CustomViewTarget<TextView, Drawable>(button) {
            @Override
            public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                view.setBackground(resource);
            }

            @Override
            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                DebugHelper.log("Custom background failed to load: " + url);
            }

            @Override
            protected void onResourceCleared(@Nullable Drawable placeholder) {
            }
        });
    }

    /** A story's step overlay has no background of its own, so the story shows around it. */
    public static void applyBackground(View stepView) {
        if (stepView == null) return;
        stepView.setBackgroundColor(Color.TRANSPARENT);
    }
}
