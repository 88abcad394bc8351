package so.plotline.insights.Helpers;

import android.graphics.Typeface;

import so.plotline.insights.Models.StyleSpec;

/**
 * Resolves a style's font among the fonts the system has (by family name), in its weight. Fonts
 * bundled in the app's assets are looked up first by ActionHelper and AssetFontProvider.
 */
public class TypefaceLoader {
    public static Typeface loadTypeface(StyleSpec spec) {
        if (spec == null || !spec.hasFont()) return null;
        return Typeface.create(spec.fontFamily, spec.typefaceStyle());
    }
}
