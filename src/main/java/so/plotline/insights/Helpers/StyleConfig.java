/*
 * Holds the survey theme as static state: colour strings, per-element ElementStyle objects and
 * spacing arrays in dp, all with built-in defaults that parseConfig overwrites from a JSON config.
 * The static helpers build tinted, stroked and rounded drawables from drawable resources. They
 * also resolve colour strings to ints, falling back to a colour resource whenever a configured
 * colour is null. Because the fields are static, every view reads whatever the latest parse left
 * behind. Keys absent from a later config keep their earlier values, except the few read with
 * optInt or optDouble defaults.
 */
package so.plotline.insights.Helpers;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.CheckBox;
import android.widget.ProgressBar;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.widget.CompoundButtonCompat;

import java.util.Iterator;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.R;
import so.plotline.insights.FlowViews.DimensUtils;
import so.plotline.insights.Models.ElementStyle;

public class StyleConfig {
    /**
     * Colour fields stay null until a parse supplies a valid hex value for their key, and
     * parseColor treats null as "use the resource default".
     */
    public static String titleColor = null;
    public static String descriptionColor = null;
    public static String optionTextColor = null;
    public static String optionBackgroundColor = null;
    public static String optionBorderColor = null;
    public static String backgroundColor = null;
    public static String progressValueColor = null;
    public static String progressBackgroundColor = null;
    public static String buttonBackgroundColor = null;
    public static String buttonTextColor = null;
    public static String asteriskColor = null;
    public static String disabledButtonTextColor = null;
    public static String disabledButtonBackgroundColor = null;
    /**
     * ViewStyler.applyTextStyle edits clones of these styles, not the shared instances.
     */
    public static ElementStyle studyTitleStyle = new ElementStyle();
    public static ElementStyle studyDescriptionStyle = new ElementStyle();
    public static ElementStyle studyOptionStyle = new ElementStyle();
    public static ElementStyle studyButtonStyle = new ElementStyle();
    /**
     * backgroundRadius and buttonWidth are reset to 0 by any parse that lacks their key.
     */
    public static int backgroundRadius = 0;
    /**
     * Spacing arrays are in dp, ordered top, right, bottom, left to match how
     * ViewStyler.setMarginsDp and setPaddingDp index them, so {20, 0, 0, 0} gives a 20dp top
     * margin only.
     */
    public static float[] buttonMargin = {20, 0, 0, 0};
    public static int buttonWidth = 0;
    /**
     * {10, 25, 10, 25} means 10dp vertically and 25dp horizontally.
     */
    public static float[] buttonPadding = {10, 25, 10, 25};
    public static float[] optionMargin = {12, 0, 0, 0};
    public static float[] optionPadding = {6, 0, 6, 6};
    public static float[] titleMargin = {0, 0, 0, 0};
    public static float[] descriptionMargin = {5, 0, 8, 0};
    public static float[] progressMargin = {20, 60, 10, 60};
    public static float[] backgroundPadding = {24, 20, 20, 20};
    public static float poweredFontSize = 16;
    public static float[] contentMargin = {0, 0, 20, 0};
    // Margins of the close button in dp: top, right, bottom, left
    public static float[] closeButtonMargin = {4, 4, 0, 0};

    /**
     * Accepts only "#" followed by exactly six or eight hex digits, so "#FFF", "FF0000" and null
     * all return false.
     */
    public static boolean isHexColor(String str) {
        if (str == null) return false;
        Pattern pattern = Pattern.compile("^#([A-Fa-f0-9]{6}|[A-Fa-f0-9]{8})$");
        return pattern.matcher(str).matches();
    }

    public static int getHexAlpha(String hexColor) {
        // Invalid input gives 0, and a six-digit colour is fully opaque (255). Only the
        // eight-digit form carries its own alpha: "#80FF0000" yields 0x80 = 128.
        if (!isHexColor(hexColor)) return 0;
        else if (hexColor.length() != 9) return 255;
        else {
            // Alpha is the first byte of #AARRGGBB
            String part = hexColor.substring(1, 3);
            return Integer.parseInt(part, 16);
        }
    }

    /**
     * Same as the rounded variant with a null radius, so the resource's own corner radius is kept.
     */
    public static Drawable createBorderedDrawable(Context context, @DrawableRes int drawableRes, int borderColor, int borderSize, int fillColor) {
        return createBorderedRoundedDrawable(context, drawableRes, borderColor, borderSize, fillColor, null);
    }

    public static Drawable createBorderedRoundedDrawable(Context context, @DrawableRes int drawableRes, int borderColor, int borderSize, int fillColor, Integer borderRadius) {
        Drawable drawable = AppCompatResources.getDrawable(context, drawableRes);
        GradientDrawable gradientDrawable;

        // borderSize is in dp; at density 3.0 a value of 2 becomes a 6px stroke, truncated to int.
        int strokeWidthPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, borderSize, context.getResources().getDisplayMetrics());
        if (drawable != null) {
            // mutate() gives this drawable its own state so the stroke and fill do not leak into
            // other users of the same resource. The resource must be a shape drawable, or the cast
            // throws ClassCastException.
            gradientDrawable = (GradientDrawable) drawable.mutate();
            gradientDrawable.setStroke(strokeWidthPx, borderColor);
            gradientDrawable.setColor(fillColor);
        } else {
            // With no resource, a bare GradientDrawable with no stroke or fill is returned, though
            // a radius is still applied.
            gradientDrawable = new GradientDrawable();
        }
        if (borderRadius != null) gradientDrawable.setCornerRadius(DimensUtils.dpToPx(borderRadius));

        return gradientDrawable;
    }

    /**
     * Expects a layer-list resource with inner_circle and outer_circle layers; if either is
     * absent, the mutated drawable is returned uncoloured.
     */
    public static Drawable createRadioDrawable(Context context, @DrawableRes int drawableRes, int color) {
        LayerDrawable drawable = (LayerDrawable) AppCompatResources.getDrawable(context, drawableRes).mutate();
        Drawable innerCircle = drawable.findDrawableByLayerId(R.id.inner_circle);
        Drawable outerCircle = drawable.findDrawableByLayerId(R.id.outer_circle);

        if (innerCircle != null && outerCircle != null) {
            // SRC_IN keeps the inner circle's shape but replaces its colour; the outer ring's
            // stroke width of 2 is in pixels, not dp.
            innerCircle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            GradientDrawable gradientDrawable = (GradientDrawable) outerCircle;
            gradientDrawable.setStroke(2, color);
        }
        return drawable;
    }

    public static void setProgressTint(ProgressBar progressBar, int color) {
        ColorStateList colorStateList = ColorStateList.valueOf(color);
        progressBar.setProgressTintList(colorStateList);
    }

    /**
     * Only the corner radius changes, converted from dp; fill and stroke come from the resource.
     */
    public static Drawable createRoundedDrawable(Context context, @DrawableRes int drawableRes, Integer borderRadius) {
        Drawable drawable = AppCompatResources.getDrawable(context, drawableRes);
        GradientDrawable gradientDrawable;

        if (drawable != null) {
            gradientDrawable = (GradientDrawable) drawable.mutate();
        } else {
            gradientDrawable = new GradientDrawable();
        }
        if (borderRadius != null) gradientDrawable.setCornerRadius(DimensUtils.dpToPx(borderRadius));

        return gradientDrawable;
    }

    public static Drawable createStyledDrawable(Context context, @DrawableRes int drawableRes, int borderRadius, int fillColor, int borderSize, int borderColor) {
        // getConstantState().newDrawable() makes a fresh instance and mutate() detaches it, so
        // each call returns an independent shape that can be recoloured without touching the
        // cached resource.
        Drawable drawable = AppCompatResources.getDrawable(context, drawableRes).getConstantState().newDrawable().mutate();
        GradientDrawable gradientDrawable = new GradientDrawable();
        // Radius and border are converted from dp and truncated to whole pixels before use.
        int borderRadiusPx = (int) DimensUtils.dpToPx(borderRadius);
        int borderSizePx = (int) DimensUtils.dpToPx(borderSize);

        if (drawable != null) {
            // The resource must be a shape drawable; fill, radius and stroke all overwrite what
            // the resource defined.
            gradientDrawable = (GradientDrawable) drawable;
            gradientDrawable.setColor(fillColor);
            gradientDrawable.setCornerRadius(borderRadiusPx);
            gradientDrawable.setStroke(borderSizePx, borderColor);
        }

        return gradientDrawable;
    }

    public static Drawable createTintedDrawable(Context context, @DrawableRes int drawableRes, int tintColor) {
        Drawable drawable = AppCompatResources.getDrawable(context, drawableRes);

        if (drawable != null) {
            // mutate keeps the tint off other uses of the same resource.
            Drawable wrappedDrawable = DrawableCompat.wrap(drawable.mutate());
            DrawableCompat.setTint(wrappedDrawable, tintColor);
        } else {
            drawable = new GradientDrawable();
        }

        return drawable;
    }

    /**
     * Sets only the stroke, converting borderSize from dp, and leaves the fill defined by the
     * resource as it is.
     */
    public static Drawable createStrokedDrawable(Context context, @DrawableRes int drawableRes, int color, int borderSize) {
        Drawable drawable = AppCompatResources.getDrawable(context, drawableRes);
        GradientDrawable gradientDrawable;

        int strokeWidthPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, borderSize, context.getResources().getDisplayMetrics());
        if (drawable != null) {
            gradientDrawable = (GradientDrawable) drawable.mutate();
            gradientDrawable.setStroke(strokeWidthPx, color);
        } else {
            gradientDrawable = new GradientDrawable();
        }

        return gradientDrawable;
    }

    public static void setProgressBackgroundTint(ProgressBar progressBar, int color) {
        ColorStateList colorStateList = ColorStateList.valueOf(color);
        progressBar.setProgressBackgroundTintList(colorStateList);
        // SRC mode is applied only when a progressBackground colour was configured, so a themed
        // track colour replaces the bar's background outright instead of blending under the
        // default tint mode.
        if (null != progressBackgroundColor)
            progressBar.setProgressBackgroundTintMode(PorterDuff.Mode.SRC);
    }

    public static void setCheckBoxTint(CheckBox checkBox, int color) {
        // The unchecked state (negative state_checked) and the checked state map to the same
        // colour, so the button is tinted alike whether checked or not.
        ColorStateList colorStateList = new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_checked},
                        new int[]{android.R.attr.state_checked}
                },
                new int[]{color, color}
        );

        CompoundButtonCompat.setButtonTintList(checkBox, colorStateList);
    }

    /**
     * Runs in two passes over the same object. First, every key whose value is a valid hex colour
     * is matched against the known colour names; then the style objects and spacing are read.
     * Although this is an instance method, it writes the static fields, so the result is visible
     * to every caller.
     */
    public void parseConfig(JSONObject config) {
        Iterator<String> keys = config.keys();

        while (keys.hasNext()) {
            String key = keys.next();
            try {
                // Keys with non-colour values and unknown names fall through silently; a failure
                // on one key is logged and the loop moves on to the next.
                String value = config.getString(key);
                if (isHexColor(value)) {
                    switch (key) {
                        case "title":
                            titleColor = value;
                            break;
                        case "description":
                            descriptionColor = value;
                            break;
                        case "optionText":
                            optionTextColor = value;
                            break;
                        case "optionBackground":
                            optionBackgroundColor = value;
                            break;
                        case "optionBorder":
                            optionBorderColor = value;
                            break;
                        case "background":
                            backgroundColor = value;
                            break;
                        case "progressValue":
                            progressValueColor = value;
                            break;
                        case "progressBackground":
                            progressBackgroundColor = value;
                            break;
                        case "buttonBackground":
                            buttonBackgroundColor = value;
                            break;
                        case "buttonText":
                            buttonTextColor = value;
                            break;
                        case "asteriskColor":
                            asteriskColor = value;
                            break;
                        case "disabledButtonBackground":
                            disabledButtonBackgroundColor = value;
                            break;
                        case "disabledButtonText":
                            disabledButtonTextColor = value;
                            break;
                    }
                }
            } catch (JSONException e) {
                DebugHelper.logException(e);
            }
        }

        // One try covers every remaining setting, so the first failure, such as a non-numeric
        // array entry, is logged and skips everything after it.
        try {
            // A style key present in the config replaces the whole ElementStyle, while an absent
            // key leaves the earlier object in place.
            if (config.has("studyTitleStyle")) studyTitleStyle = new ElementStyle(config.getJSONObject("studyTitleStyle"));

            if (config.has("studyDescriptionStyle"))
                studyDescriptionStyle = new ElementStyle(config.getJSONObject("studyDescriptionStyle"));

            if (config.has("studyOptionStyle"))
                studyOptionStyle = new ElementStyle(config.getJSONObject("studyOptionStyle"));

            // This runs after the colour loop so the optionBackground and optionText colours can
            // fill empty or unset fields of the option style. If those colours were not
            // configured, the fields become null until a later parse fills them.
            if (studyOptionStyle != null && TextUtils.isEmpty(studyOptionStyle.backgroundColor)) {
                studyOptionStyle.backgroundColor = optionBackgroundColor;
            }

            if (studyOptionStyle != null && TextUtils.isEmpty(studyOptionStyle.textColor)) {
                studyOptionStyle.textColor = optionTextColor;
            }

            if (config.has("studyButtonStyle")) studyButtonStyle = new ElementStyle(config.getJSONObject("studyButtonStyle"));

            backgroundRadius = config.optInt("backgroundRadius", 0);

            buttonWidth = config.optInt("buttonWidth", 0);

            if (config.has("buttonMargin")) {
                JSONArray buttonMarginJson = config.getJSONArray("buttonMargin");
                // Arrays are written in place by index. A two-entry array like [8, 4] changes only
                // top and right, and more than four entries throws ArrayIndexOutOfBoundsException,
                // ending the parse at that point.
                for (int i = 0; i < buttonMarginJson.length(); i++) {
                    buttonMargin[i] = (float) buttonMarginJson.getDouble(i);
                }
            }


            if (config.has("buttonPadding")) {
                JSONArray buttonPaddingJson = config.getJSONArray("buttonPadding");
                for (int i = 0; i < buttonPaddingJson.length(); i++) {
                    buttonPadding[i] = (float) buttonPaddingJson.getDouble(i);
                }
            }

            if (config.has("optionMargin")) {
                JSONArray optionMarginJson = config.getJSONArray("optionMargin");
                for (int i = 0; i < optionMarginJson.length(); i++) {
                    optionMargin[i] = (float) optionMarginJson.getDouble(i);
                }
            }

            if (config.has("optionPadding")) {
                JSONArray optionPaddingJson = config.getJSONArray("optionPadding");
                for (int i = 0; i < optionPaddingJson.length(); i++) {
                    optionPadding[i] = (float) optionPaddingJson.getDouble(i);
                }
            }

            if (config.has("descriptionMargin")) {
                JSONArray descriptionMarginJson = config.getJSONArray("descriptionMargin");
                for (int i = 0; i < descriptionMarginJson.length(); i++) {
                    descriptionMargin[i] = (float) descriptionMarginJson.getDouble(i);
                }
            }

            if (config.has("titleMargin")) {
                JSONArray titleMarginJson = config.getJSONArray("titleMargin");
                for (int i = 0; i < titleMarginJson.length(); i++) {
                    titleMargin[i] = (float) titleMarginJson.getDouble(i);
                }
            }

            if (config.has("progressMargin")) {
                JSONArray progressMarginJson = config.getJSONArray("progressMargin");
                for (int i = 0; i < progressMarginJson.length(); i++) {
                    progressMargin[i] = (float) progressMarginJson.getDouble(i);
                }
            }

            if (config.has("backgroundPadding")) {
                JSONArray backgroundPaddingJson = config.getJSONArray("backgroundPadding");
                for (int i = 0; i < backgroundPaddingJson.length(); i++) {
                    backgroundPadding[i] = (float) backgroundPaddingJson.getDouble(i);
                }
            }

            if (config.has("contentMargin")) {
                JSONArray contentMarginJson = config.getJSONArray("contentMargin");
                for (int i = 0; i < contentMarginJson.length(); i++) {
                    contentMargin[i] = (float) contentMarginJson.getDouble(i);
                }
            }

            if (config.has("closeButtonMargin")) {
                JSONArray closeButtonMarginJson = config.getJSONArray("closeButtonMargin");
                for (int i = 0; i < closeButtonMarginJson.length(); i++) {
                    closeButtonMargin[i] = (float) closeButtonMarginJson.getDouble(i);
                }
            }

            // Like the two optInt reads, a missing key restores the default of 16 rather than
            // keeping the previous value.
            poweredFontSize = (float) config.optDouble("poweredFontSize", 16.0);

        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Turns a colour string into an int, using the colour resource when hex is null. The resource
     * int is formatted as eight hex digits so that both paths go through Color.parseColor.
     */
    public static int parseColor(Context context, String hex, @ColorRes int defaultColorRes) {
        String colorHex;

        if (hex != null) colorHex = hex;
        else {
            int colorInt = ContextCompat.getColor(context, defaultColorRes);
            // For example, an opaque red resource 0xFFFF0000 is formatted as "#ffff0000" and
            // parsed back to the same int.
            colorHex = String.format("#%08x", colorInt);
        }

        // hex is not checked here; a non-null string that Color.parseColor cannot read throws
        // IllegalArgumentException to the caller.
        return Color.parseColor(colorHex);
    }
}
