/*
 * Applies the theme in StyleConfig to survey views: it styles text, buttons and inputs, builds
 * required-field labels, turns the dp spacing arrays into margins and padding, and loads element
 * media into a carousel container. Both spacing helpers index arrays as top, right, bottom, left
 * and convert them with DimensUtils.dpToPx. Video elements show a looping Lottie placeholder while
 * FlowLoader prefetches their media, after which VideoLoadListener swaps in the preview. Other
 * elements get their preview added at once.
 */
package so.plotline.insights.Helpers;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;

import java.util.Arrays;

import so.plotline.insights.R;
import so.plotline.insights.FlowViews.DimensUtils;
import so.plotline.insights.FlowViews.FlowViewFactory;
import so.plotline.insights.Models.CarouselData;
import so.plotline.insights.Models.ElementStyle;
import so.plotline.insights.Models.QuestionModel;
import so.plotline.insights.Models.StyleSpec;

public class ViewStyler {
    /**
     * Only the four listed constants are styled; any other value leaves the view untouched.
     */
    public static void applyTextStyle(TextView view, String text, int defaultColor, String textTypeConstant) {
        ElementStyle style;

        switch (textTypeConstant) {
            case "TEXT_TYPE_TITLE":
                // Cloning keeps per-view changes, such as the cleared colours below, off the
                // shared StyleConfig styles.
                style = StyleConfig.studyTitleStyle.clone();
                break;
            case "TEXT_TYPE_DESCRIPTION":
                style = StyleConfig.studyDescriptionStyle.clone();
                break;
            case "TEXT_TYPE_OPTION_TEXT":
                style = StyleConfig.studyOptionStyle.clone();
                // For options the text colour is cleared as well, so only the remaining fields
                // decide whether a style applies.
                style.textColor = "";
                break;
            case "TEXT_TYPE_BUTTON_TEXT":
                style = StyleConfig.studyButtonStyle.clone();
                break;
            default:
                return;
        }

        // The background is always cleared, so the style passed on carries no background colour.
        style.backgroundColor = "";
        StyleSpec styleSpec = new StyleSpec(style);

        // If nothing styled is left, the view only gets the caller's default colour.
        if (styleSpec.hasStyle()) {
            FlowViewFactory.styleTextView(view.getContext(), new CarouselData(), style, view, text, false);
        } else {
            view.setTextColor(defaultColor);
        }
    }


    /**
     * Sizes the carousel to the element's width and height in dp on a black background. If a
     * Lottie URL is set, it loads the animation into a centred square of mediaSize dp that repeats
     * forever.
     */
    public static void setupAnimation(Context context, LinearLayout carousel, LottieAnimationView animationView, QuestionModel question) {
        ViewGroup.LayoutParams layoutParams = carousel.getLayoutParams();
        layoutParams.width = (int) DimensUtils.dpToPx(question.element.width);
        layoutParams.height = (int) DimensUtils.dpToPx(question.element.height);
        carousel.setBackgroundColor(Color.BLACK);
        carousel.setLayoutParams(layoutParams);

        // An empty lottieUrl leaves the animation view as it was.
        if (!question.element.mediaStyle.lottieUrl.isEmpty()) {
            animationView.setRepeatCount(LottieDrawable.INFINITE);
            AnimationLoader.loadInto(context, animationView, question.element.mediaStyle.lottieUrl);

            LinearLayout.LayoutParams animationParams = new LinearLayout.LayoutParams(
                    (int) DimensUtils.dpToPx(question.element.mediaStyle.mediaSize),
                    (int) DimensUtils.dpToPx(question.element.mediaStyle.mediaSize)
            );
            animationParams.gravity = Gravity.CENTER;
            animationView.setLayoutParams(animationParams);
            animationView.playAnimation();
        }
    }

    public static void loadMedia(Context context, LinearLayout carousel, LottieAnimationView lottieAnimationView, QuestionModel question) {
        if (question != null && question.element != null) {
            // type must be non-null; only the exact string "VIDEO" takes the deferred path.
            if (question.element.type.equals("VIDEO")) {
                setupAnimation(context, carousel, lottieAnimationView, question);
                // The placeholder is set up first, then the prefetch starts; VideoLoadListener
                // hides the placeholder and adds the preview when loading completes.
                FlowLoader.prefetchMedia(
                        context, Arrays.asList(question.element),
                        new VideoLoadListener(context, question, lottieAnimationView, carousel)
                );
                if (carousel != null) setMarginsDp(carousel, StyleConfig.contentMargin);
            } else {
                // Non-video elements are built immediately, and margins are applied only when a
                // preview exists.
                View child = FlowViewFactory.createPreview(context, question);
                if (child != null) {
                    carousel.addView(child);
                    setMarginsDp(carousel, StyleConfig.contentMargin);
                }
            }
        }
    }

    /**
     * r must have at least four entries ordered top, right, bottom, left; setPadding takes left,
     * top, right, bottom, hence the reordering.
     */
    public static void setPaddingDp(View view, float[] r) {
        if (view != null)
            view.setPadding((int) DimensUtils.dpToPx(r[3]), (int) DimensUtils.dpToPx(r[0]), (int) DimensUtils.dpToPx(r[1]), (int) DimensUtils.dpToPx(r[2]));
    }

    public static CharSequence buildLabelWithAsterisk(Context context, QuestionModel question) {
        // For example, a required question titled "Age" becomes "Age*", with the colour span
        // covering only index 3 to 4, the asterisk.
        if (question.required) {
            try {
                SpannableString spannable = new SpannableString(question.title + "*");
                spannable.setSpan(
                        new ForegroundColorSpan(StyleConfig.parseColor(
                                context,
                                StyleConfig.asteriskColor,
                                R.color.plotline_asterisk_color)),
                        question.title.length(),
                        spannable.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                );
                return spannable;
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
        }
        return question.title;
    }

    /**
     * Each argument may be null and is then skipped; only the button receives both margins and
     * padding.
     */
    public static void applyDefaultSpacing(
            View backgroundLayout, View titleTv, View descriptionTv,
            View progressBar, View button, View closeBtn, View carousel
    ) {

        if (backgroundLayout != null)
            ViewStyler.setPaddingDp(backgroundLayout, StyleConfig.backgroundPadding);

        if (titleTv != null)
            ViewStyler.setMarginsDp(titleTv, StyleConfig.titleMargin);

        if (descriptionTv != null)
            ViewStyler.setMarginsDp(descriptionTv, StyleConfig.descriptionMargin);

        if (progressBar != null)
            ViewStyler.setMarginsDp(progressBar, StyleConfig.progressMargin);

        if (button != null) {
            ViewStyler.setMarginsDp(button, StyleConfig.buttonMargin);
            ViewStyler.setPaddingDp(button, StyleConfig.buttonPadding);
        }

        if (closeBtn != null)
            ViewStyler.setMarginsDp(closeBtn, StyleConfig.closeButtonMargin);

        if (carousel != null)
            ViewStyler.setMarginsDp(carousel, StyleConfig.contentMargin);
    }

    public static void hideTextView(TextView textView) {
        try {
            // The view is neither removed nor set GONE; zero height and zero margins make it take
            // no space.
            textView.setHeight(0);
            float[] noMargin = {0f, 0f, 0f, 0f};
            setMarginsDp(textView, noMargin);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public static void applyOptionSpacing(View option, boolean isLast) {
        if (option == null) return;

        try {
            // Every option gets the margin, but padding is applied only when isLast is false.
            ViewStyler.setMarginsDp(option, StyleConfig.optionMargin);

            if (!isLast) ViewStyler.setPaddingDp(option, StyleConfig.optionPadding);

        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public static void setMarginsDp(View v, float[] r) {
        if (v == null) return;
        try {
            // Layout params must be MarginLayoutParams; other params, or none attached yet, throw
            // and are only logged, leaving the margins unchanged.
            final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            // Same order as setPaddingDp: r[0] top, r[1] right, r[2] bottom, r[3] left.
            params.setMargins((int) DimensUtils.dpToPx(r[3]), (int) DimensUtils.dpToPx(r[0]), (int) DimensUtils.dpToPx(r[1]), (int) DimensUtils.dpToPx(r[2]));
            v.setLayoutParams(params);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public static void hideEmptyLabels(QuestionModel question, TextView titleTv, TextView descriptionTv) {
        if (question == null) return;

        // title and description must be non-null; only empty strings trigger hiding.
        if (question.title.isEmpty()) ViewStyler.hideTextView(titleTv);

        if (question.description.isEmpty()) ViewStyler.hideTextView(descriptionTv);
    }

    /**
     * isEnabled is unboxed, so a null value throws NullPointerException.
     */
    public static void styleButton(TextView button, Boolean isEnabled) {
        button.setEnabled(isEnabled);
        int backgroundColor = StyleConfig.parseColor(button.getContext(), StyleConfig.buttonBackgroundColor, R.color.plotline_button_background);
        int buttonTextColor = StyleConfig.parseColor(button.getContext(), StyleConfig.buttonTextColor, R.color.plotline_button_text);
        // Disabled buttons swap both colours for the disabled pair, each with its own resource
        // fallback.
        if (!isEnabled) {
            backgroundColor = StyleConfig.parseColor(button.getContext(), StyleConfig.disabledButtonBackgroundColor, R.color.plotline_disabled_button_background);
            buttonTextColor = StyleConfig.parseColor(button.getContext(), StyleConfig.disabledButtonTextColor, R.color.plotline_disabled_button_text);
        }
        // Border size and colour are 0, giving a filled shape with the configured button corner
        // radius and no visible stroke.
        button.setBackground(StyleConfig.createStyledDrawable(button.getContext(), R.drawable.plotline_button_black, StyleConfig.studyButtonStyle.cornerRadius, backgroundColor, 0, 0));
        button.setTextColor(buttonTextColor);
    }

    /**
     * The free-text answer field: several lines, starting at the top, sentences capitalised.
     */
    public static void styleInput(EditText input, boolean multiLine) {
        if (input == null) return;
        if (multiLine) {
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            input.setMinLines(3);
            input.setGravity(Gravity.TOP | Gravity.START);
        } else {
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            input.setSingleLine(true);
        }
    }
}
