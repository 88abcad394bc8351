package so.plotline.insights.Helpers;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;

import androidx.fragment.app.DialogFragment;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/** Small shared helpers of the SDK: event parameters, sizes, fragment ids and backgrounds. */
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
}
