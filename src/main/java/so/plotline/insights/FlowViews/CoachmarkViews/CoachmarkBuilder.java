/*
 * Holds a coachmark's text, colors, sizes, alphas and typefaces, and resolves them against a
 * Context when they are read. Values come either from the chained setters or from bindFlowStep,
 * which copies text and style from a two-child FlowStep element through those same setters, so
 * their range checks apply on both paths. Each color and text size has two sources, a resource id
 * and a direct value. The getters prefer the resource id whenever it is not -1. Custom typefaces
 * arrive later through a callback from ActionHelper.loadTypeface and are stored via the static
 * bind methods.
 */
package so.plotline.insights.FlowViews.CoachmarkViews;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.DimenRes;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import so.plotline.insights.FlowViews.FlowViewFactory;
import so.plotline.insights.Helpers.ActionHelper;
import so.plotline.insights.Helpers.StyleConfig;
import so.plotline.insights.Models.CarouselData;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.StyleSpec;
import so.plotline.insights.PlotlineGlobals.FlowActionListener;

public class CoachmarkBuilder {
    /**
     * Stays null when the two-argument constructor is used; getAnchorRect substitutes an empty
     * Rect in that case.
     */
    public Rect anchorRect;
    public CharSequence title = "";
    @Nullable
    public CharSequence body = "";
    public FlowActionListener listener;
    public Typeface titleTypeface, bodyTypeface;
    public float lineSpacing = 0.96f;
    public int cornerRadius = 44;
    /**
     * -1 means no resource is set; any other value takes precedence over the matching Integer
     * color in resolveColor.
     */
    @ColorRes public int overlayColorRes = -1;
    @ColorRes public int highlightColorRes = -1;
    @ColorRes public int bodyColorRes = -1;
    @ColorRes public int titleColorRes = -1;
    @ColorRes public int textColorRes = -1;
    /**
     * Null means unset; the color getters then return null rather than a default color.
     */
    public Integer overlayColor = null;
    public Integer highlightColor = null;
    public Integer bodyColor = null;
    public Integer titleColor = null;
    public Integer textColor = null;

    /**
     * -1 means the dp value in titleSize or bodySize is used instead, converted to pixels by
     * resolveDimension.
     */
    @DimenRes public int titleSizeRes = -1;
    @DimenRes public int bodySizeRes = -1;
    public float titleSize = 20; // In DP
    public float bodySize = 18; // In DP

    public int gravity = -1;
    public FlowStep flowStep;

    public boolean dimBackground = false;
    public boolean dismissible = true;
    /**
     * The setters accept only values from 0 to 1. bindFlowStep may overwrite both alphas from the
     * alpha byte of a text color.
     */
    public float overlayAlpha = 0.54f;
    public float focusAlpha = 1f;


    public CoachmarkBuilder(Rect anchorRect, CharSequence title, @Nullable CharSequence body) {
        // Delegates so that title and body are stored first. A null anchor is then replaced by an
        // empty Rect, so later reads need no null check.
        this(title, body);
        if (anchorRect == null) this.anchorRect = new Rect(0,0,0,0);
        else this.anchorRect = anchorRect;
    }
    public CoachmarkBuilder(CharSequence title, @Nullable CharSequence body) {
        if (title == null) this.title = "";
        else {
            // Body may be stored as null here, since only title is normalised to an empty string.
            this.title = title;
            this.body = body;
        }
    }

    // For Initialisation
    public CoachmarkBuilder setListener(FlowActionListener listener) {
        this.listener = listener;
        return this;
    }


    // Colors
    public CoachmarkBuilder setOverlayColor(@ColorInt int overlayColor) {
        this.overlayColor = overlayColor;
        return this;
    }
    public CoachmarkBuilder setHighlightColor(@ColorInt int highlightColor) {
        this.highlightColor = highlightColor;
        return this;
    }
    public CoachmarkBuilder setTitleColor(@ColorInt int titleColor) {
        this.titleColor = titleColor;
        return this;
    }
    public CoachmarkBuilder setTextColor(@ColorInt int textColor) {
        this.textColor = textColor;
        return this;
    }

    public CoachmarkBuilder setTitleSize(float titleSize) {
        // A negative size is ignored and the current value kept; zero is accepted.
        if (titleSize < 0) return this;
        this.titleSize = titleSize;
        return this;
    }
    public CoachmarkBuilder setBodySize(float bodySize) {
        if (bodySize < 0) return this;
        this.bodySize = bodySize;
        return this;
    }


    // Alpha
    public CoachmarkBuilder setOverlayAlpha(float alpha) {
        // Out-of-range input such as 1.2 or -0.1 is dropped silently and the builder is still
        // returned, so a chain continues with the previous alpha.
        if (alpha < 0 || alpha > 1) return this;
        this.overlayAlpha = alpha;
        return this;
    }
    public CoachmarkBuilder setFocusAlpha(float alpha) {
        if (alpha < 0 || alpha > 1) return this;
        this.focusAlpha = alpha;
        return this;
    }


    

    // For colors
    @Nullable
    public Integer getOverlayColor(Context context) {
        return resolveColor(context, overlayColor, overlayColorRes);
    }
    @Nullable
    public Integer getHighlightColor(Context context) {
        return resolveColor(context, highlightColor, highlightColorRes);
    }

    @Nullable
    public Integer getTitleColor(Context context) {
        return resolveColor(context, titleColor, titleColorRes);
    }
    @Nullable
    public Integer getTextColor(Context context) {
        return resolveColor(context, textColor, textColorRes);
    }


    @Nullable
    public Integer getBodyColor(Context context) {
        return resolveColor(context, bodyColor, bodyColorRes);
    }
    @Nullable
    public final Integer resolveColor(Context context, @Nullable Integer colorInt, @ColorRes int colorRes) {
        if (colorRes != -1) {
            return ContextCompat.getColor(context, colorRes);
        }
        return colorInt;
    }
    public final int resolveDimension(Context context, float dimenDP, @DimenRes int dimenRes) {
        // Resource dimensions come back already in pixels, and the dp fallback is converted by
        // CoachmarkUtils.dpToPx, so both branches return pixels.
        if (dimenRes != -1) {
            return context.getResources().getDimensionPixelSize(dimenRes);
        }
        return CoachmarkUtils.dpToPx(context, dimenDP);
    }
    public int getTitleSize(Context context) {
        return resolveDimension(context, titleSize, titleSizeRes);
    }
    public int getBodySize(Context context) {
        return resolveDimension(context, bodySize, bodySizeRes);
    }

    // For other shit
    public Rect getAnchorRect() {
        if (anchorRect == null) return new Rect(0,0,0,0);
        return anchorRect;
    }
    public void runAction(Runnable action) {
        // Runs the action synchronously on the calling thread.
        action.run();
    }


    private void applyTitleTypeface(@Nullable Typeface titleTypeface) {
        // A typeface delivered as null is ignored, so any earlier typeface stays in place.
        if (titleTypeface != null) {
            setTitleTypeface(titleTypeface);
        }
    }
    private void applyBodyTypeface(@Nullable Typeface bodyTypeface) {
        if (bodyTypeface != null) {
            setBodyTypeface(bodyTypeface);
        }
    }


    public CoachmarkBuilder setTitleTypeface(Typeface typeface) {
        if (typeface == null) {
            return this;
        }
        this.titleTypeface = typeface;
        return this;
    }
    public CoachmarkBuilder setBodyTypeface(Typeface typeface) {
        if (typeface == null) {
            return this;
        }
        this.bodyTypeface = typeface;
        return this;
    }

    /**
     * Static entry point that the typeface-loading callback in bindFlowStep uses to reach the
     * private apply method.
     */
    public static void bindTitleTypeface(CoachmarkBuilder coachmarkBuilder, Typeface typeface) {
        coachmarkBuilder.applyTitleTypeface(typeface);
    }

    public static void bindBodyTypeface(CoachmarkBuilder coachmarkBuilder, Typeface typeface) {
        coachmarkBuilder.applyBodyTypeface(typeface);
    }


    public CoachmarkBuilder setCornerRadius(int cornerRadius) {
        this.cornerRadius = cornerRadius;
        return this;
    }

    public static CoachmarkBuilder create(Rect anchorRect, CharSequence title, @Nullable CharSequence body) {
        return new CoachmarkBuilder(anchorRect, title, body);
    }
    /**
     * Only a root with exactly two children is read: child 0 is the title and child 1 is the body,
     * each used only when its type is "TEXT". The root background and highlight colors are applied
     * whenever step is not null.
     */
    public CoachmarkBuilder bindFlowStep(FlowStep step, Activity context) {
        // The step is stored even when null. In that case every styling step below is skipped and
        // the builder is returned otherwise unchanged.
        this.flowStep = step;
        if (step != null && step.element.children.size() == 2) {
            CarouselData title = step.element.children.get(0);
            if (title.type.equals("TEXT")) {
                this.title = FlowViewFactory.buildStyledText(title.style.textStyles, title.content);
                if (StyleConfig.isHexColor(title.style.textColor))
                    setTitleColor(Color.parseColor(title.style.textColor));
                // #AARRGGBB: the alpha byte is used as the alpha value
                if (StyleConfig.isHexColor(title.style.textColor) && title.style.textColor.length() == 9) {
                    // For example, "#80FFFFFF" yields "80", which is 128, and 128 / 255 gives
                    // about 0.50 as the focus alpha. A seven-character "#RRGGBB" color leaves
                    // focusAlpha untouched.
                    setFocusAlpha(Integer.parseInt(title.style.textColor.substring(1,3), 16) * 1.f / 255);
                }
                // Goes through setTitleSize, so a negative size from the step is ignored.
                if (title.style.textSize != null) setTitleSize(title.style.textSize);
                StyleSpec titleStyle = new StyleSpec(title.style);
                if (titleStyle.hasCustomFont()) {
                    // The typeface is applied only when the callback runs, through
                    // bindTitleTypeface.
                    ActionHelper.loadTypeface(context,  titleStyle, typeface -> bindTitleTypeface(this, typeface));

                }
            }
            CarouselData body = step.element.children.get(1);
            if (body.type.equals("TEXT")) {
                this.body = FlowViewFactory.buildStyledText(body.style.textStyles, body.content);
                // The body color goes to textColor, not bodyColor, so it is read back through
                // getTextColor.
                if (StyleConfig.isHexColor(body.style.textColor)) setTextColor(Color.parseColor(body.style.textColor));
                if (StyleConfig.isHexColor(body.style.textColor) && body.style.textColor.length() == 9) {
                    // The alpha byte of the body color sets the overlay alpha. For example, "#FF"
                    // followed by any RGB gives 255 / 255 = 1.0.
                    setOverlayAlpha(Integer.parseInt(body.style.textColor.substring(1,3), 16) * 1.f / 255);
                }
                if (body.style.textSize != null) setBodySize(body.style.textSize);
                StyleSpec bodyStyle = new StyleSpec(body.style);
                if (bodyStyle.hasCustomFont()) {
                    ActionHelper.loadTypeface(context,  bodyStyle, typeface -> bindBodyTypeface(this, typeface));
                }
            }
        }
        if (step != null && StyleConfig.isHexColor(step.element.style.backgroundColor)) setOverlayColor(Color.parseColor(step.element.style.backgroundColor));
        if (step != null && StyleConfig.isHexColor(step.element.style.highlightColor)) setHighlightColor(Color.parseColor(step.element.style.highlightColor));
        return this;
    }


}
