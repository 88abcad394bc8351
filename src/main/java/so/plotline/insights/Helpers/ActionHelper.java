package so.plotline.insights.Helpers;

import android.content.Context;
import android.graphics.Typeface;

import so.plotline.insights.Models.StyleSpec;

/** Loads the typeface of a style for the flow views. */
public class ActionHelper {

    public interface TypefaceCallback {
        void onTypeface(Typeface typeface);
    }

    /**
     * Hands the callback the style's font: assets/fonts/<family>.ttf when the app bundles it, else
     * the system's font of that family; null when the style names none.
     */
    public static void loadTypeface(Context context, StyleSpec spec, TypefaceCallback callback) {
        Typeface typeface = null;
        try {
            if (spec.hasFont()) {
                typeface = new AssetFontProvider(context.getAssets()).fetchFont(spec.fontFamily);
                if (typeface != null && spec.typefaceStyle() != Typeface.NORMAL) {
                    typeface = Typeface.create(typeface, spec.typefaceStyle());
                }
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        callback.onTypeface(typeface);
    }
}
