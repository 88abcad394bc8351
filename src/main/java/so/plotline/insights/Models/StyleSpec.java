package so.plotline.insights.Models;

/**
 * The font part of an ElementStyle: family and weight, as TypefaceLoader resolves them.
 */
public class StyleSpec {
    public final String fontFamily;
    public final String fontWeight;

    public StyleSpec(ElementStyle style) {
        fontFamily = style == null ? null : style.fontFamily;
        fontWeight = style == null ? null : style.fontWeight;
    }

    /** A font family is named. */
    public boolean hasFont() {
        return fontFamily != null && !fontFamily.isEmpty();
    }

    /** A family other than the platform's own (sans-serif, serif, monospace) is named. */
    public boolean hasCustomFont() {
        return hasFont() && !fontFamily.equals("sans-serif") && !fontFamily.equals("serif")
                && !fontFamily.equals("monospace");
    }

    /** A family or a weight is given. */
    public boolean hasStyle() {
        return hasFont() || (fontWeight != null && !fontWeight.isEmpty());
    }

    /** Typeface style for the weight: "BOLD" or a weight of 600 and above is bold. */
    public int typefaceStyle() {
        if (fontWeight == null) return android.graphics.Typeface.NORMAL;
        if (fontWeight.equalsIgnoreCase("BOLD")) return android.graphics.Typeface.BOLD;
        try {
            return Integer.parseInt(fontWeight) >= 600 ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL;
        } catch (NumberFormatException e) {
            return android.graphics.Typeface.NORMAL;
        }
    }
}
