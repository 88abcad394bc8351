/*
 * Builds one rating question of a multi-question flow as a row of tappable cells and reports the
 * answer to an AnswerListener. The constructor does all the work once: it inflates the rating
 * layout, styles the card, title, description, progress bar and close button from StyleConfig,
 * then creates one TextView per option and wires its click handler. A tap restyles the cell as
 * selected, then onOptionClicked posts submitRating 500 ms later, which sends the chosen option's
 * text. The close button sends a dismissal with no values. The question, position and listener
 * fields are what the handlers read.
 */
package so.plotline.insights.Modal;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;

import java.util.ArrayList;
import java.util.List;

import so.plotline.insights.R;
import so.plotline.insights.FlowViews.DimensUtils;
import so.plotline.insights.Helpers.BackgroundUtils;
import so.plotline.insights.Helpers.StyleConfig;
import so.plotline.insights.Helpers.ViewStyler;
import so.plotline.insights.Listeners.AnswerListener;
import so.plotline.insights.Models.QuestionModel;

public class RatingView extends LinearLayout {
    /**
     * The question being shown, taken from the list at position; the handlers read its id and its
     * color settings from here.
     */
    public QuestionModel question;
    public Integer position;
    public AnswerListener listener;

    /**
     * position must be a valid index into questionList, or get throws. hidePlotline is unboxed in
     * the if below, so a null value throws a NullPointerException.
     */
    public RatingView(Context context, Integer position, final List<QuestionModel> questionList, AnswerListener listener, Boolean hidePlotline) {
        super(context);
        this.listener = listener;
        this.position = position;
        this.question = questionList.get(position);

        // Inflating into this makes the layout's views children of this view, which is why
        // findViewById below can find them.
        inflate(getContext(), R.layout.plotline_rating_layout, this);
        LinearLayout ratingLayout = findViewById(R.id.rating_layout);
        int backgroundColor = StyleConfig.parseColor(getContext(), StyleConfig.backgroundColor, R.color.plotline_background);
        ratingLayout.setBackground(BackgroundUtils.createRoundedBackground(StyleConfig.backgroundRadius, backgroundColor));
        ImageView closeButton = findViewById(R.id.close_button);
        // Closing counts as an answer: dismiss reports the question with no values.
        closeButton.setOnClickListener(view -> dismiss(listener, position, view));
        int descriptionColor = StyleConfig.parseColor(getContext(), StyleConfig.descriptionColor, R.color.plotline_description);
        closeButton.setImageDrawable(StyleConfig.createTintedDrawable(getContext(), R.drawable.plotline_ic_close, descriptionColor));
        // Boolean.TRUE.equals treats a null flag as false, so the button stays visible unless the
        // question sets the flag to true.
        if (Boolean.TRUE.equals(this.question.hideCloseButton)) {
            closeButton.setVisibility(GONE);
        }

        ImageView questionImageView = findViewById(R.id.question_image);
        // Without an image URL the image view is hidden, and ViewStyler.loadMedia is handed the
        // content container and the Lottie loader view along with the question.
        if (this.question.imageUrl == null || this.question.imageUrl.isEmpty()) {
            questionImageView.setVisibility(GONE);
            LinearLayout ll_content = findViewById(R.id.ll_content);
            LottieAnimationView study_video_loader = findViewById(R.id.study_video_loader);
            ViewStyler.loadMedia(context, ll_content, study_video_loader, this.question);
        } else {
            // imageWidth is in dp; a converted width of 0 or less keeps the width set by the
            // layout.
            int width = (int) DimensUtils.dpToPx(this.question.imageWidth);
            if (width > 0) {
                questionImageView.getLayoutParams().width = width;
            }
            DimensUtils.loadImageInto(this.question.imageUrl, context, questionImageView);
            questionImageView.setVisibility(VISIBLE);
        }

        TextView questionTextView = findViewById(R.id.question_text);
        int titleColor = StyleConfig.parseColor(getContext(), StyleConfig.titleColor, R.color.plotline_title);
        ViewStyler.applyTextStyle(questionTextView, this.question.title, titleColor, "TEXT_TYPE_TITLE");
        // Replaces the text with the label that buildLabelWithAsterisk builds from the question.
        questionTextView.setText(ViewStyler.buildLabelWithAsterisk(context, this.question));
        TextView descriptionTextView = findViewById(R.id.description_text);
        ViewStyler.applyTextStyle(descriptionTextView, this.question.description, descriptionColor, "TEXT_TYPE_DESCRIPTION");
        // description must be non-null, or equals throws; an empty string hides the view.
        if (this.question.description.equals("")) {
            descriptionTextView.setVisibility(GONE);
        } else {
            descriptionTextView.setText(this.question.description);
        }

        ProgressBar progressBar = findViewById(R.id.progressbar);
        int progressValueColor = StyleConfig.parseColor(getContext(), StyleConfig.progressValueColor, R.color.plotline_progress_value);
        int progressBgColor = StyleConfig.parseColor(getContext(), StyleConfig.progressBackgroundColor, R.color.plotline_progress_background);
        StyleConfig.setProgressTint(progressBar, progressValueColor);
        StyleConfig.setProgressBackgroundTint(progressBar, progressBgColor);
        // The denominator adds one, so the bar stays short of full on the last question: with 4
        // questions, position 0 gives 1*100/5 = 20 and position 3 gives 4*100/5 = 80. Integer
        // division truncates the result.
        int progressValue = (position + 1) * 100 / (questionList.size() + 1);
        progressBar.setProgress(progressValue);
        TextView plotlineTextView = findViewById(R.id.plotline);
        plotlineTextView.setTextColor(descriptionColor);
        plotlineTextView.setTextSize(StyleConfig.poweredFontSize);
        if (hidePlotline) {
            plotlineTextView.setVisibility(GONE);
        }

        LinearLayout ratingsLayout = findViewById(R.id.ll_ratings);
        ratingsLayout.setBackground(StyleConfig.createRoundedDrawable(context, R.drawable.plotline_optionbg, 5));

        LinearLayout llLabel = findViewById(R.id.ll_label);
        TextView lowLabelTextView = findViewById(R.id.low_label);
        TextView highLabelTextView = findViewById(R.id.high_label);

        int optionTextColor = StyleConfig.parseColor(getContext(), StyleConfig.optionTextColor, R.color.plotline_option_text);
        int borderColor = StyleConfig.parseColor(getContext(), StyleConfig.optionBorderColor, R.color.plotline_option_border);
        int backgroundColorOption = StyleConfig.parseColor(getContext(), StyleConfig.optionBackgroundColor, R.color.plotline_option_background);
        int selectedTextColor = StyleConfig.parseColor(getContext(), StyleConfig.studyOptionStyle.selectedTextColor, R.color.plotline_option_text);

        // Both labels must be non-empty for the label row to show; if either one is empty the
        // whole row is hidden. Both must be non-null, or equals throws.
        if (this.question.lowLabel.equals("") || this.question.highLabel.equals("")) {
            llLabel.setVisibility(GONE);
        } else {
            lowLabelTextView.setText(this.question.lowLabel);
            highLabelTextView.setText(this.question.highLabel);
        }

        // Runs whether or not the label row was hidden above.
        ViewStyler.applyTextStyle(lowLabelTextView, this.question.lowLabel, optionTextColor, "TEXT_TYPE_OPTION_TEXT");
        ViewStyler.applyTextStyle(highLabelTextView, this.question.highLabel, optionTextColor, "TEXT_TYPE_OPTION_TEXT");

        highLabelTextView.setGravity(Gravity.END);

        final int remainingSpaceDP = 60;
        // 60 dp converted to pixels with rounding: at density 2.0 this is 60*2 + 0.5 = 120.5,
        // truncated to 120 px. Every cell gets this height.
        final int remainingSpacePX = (int) (remainingSpaceDP * context.getResources().getDisplayMetrics().density + 0.5f);

        // A 0-10 colored scale without custom colors uses the detractor/passive/promoter colors
        boolean useDefaultSmileyColors = this.question.coloredOptions
                && this.question.minValue.intValue() == 0
                && this.question.maxValue.intValue() == 10
                && this.question.optionColors.isEmpty();
        // Without option labels, the cells are the integers minValue to maxValue inclusive as
        // strings, so 1 and 5 give "1" to "5"; if minValue exceeds maxValue the list is empty and
        // no cells are added. With labels, a copy of the label list is used, and its entries must
        // be Strings for the cast below.
        ArrayList realRatingOptions = null;
        if (this.question.optionLabels == null || this.question.optionLabels.isEmpty()) {
            int minimum = this.question.minValue;
            int maximum = this.question.maxValue;
            realRatingOptions = new ArrayList();
            for (int item = minimum; item <= maximum; item++) {
                realRatingOptions.add(String.valueOf(item));
            }
        } else {
            realRatingOptions = new ArrayList(this.question.optionLabels);
        }
        for (int index = 0; index < realRatingOptions.size(); index++) {
            String realOption = (String) realRatingOptions.get(index);
            final TextView textView = new TextView(context);
            final int finalOptionTextColor = optionTextColor;
            // Width 0 with weight 1 splits the row's width evenly among all cells.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    0,
                    remainingSpacePX,
                    1
            );
            textView.setLayoutParams(params);
            textView.setText(String.valueOf(realOption));
            textView.setTextColor(finalOptionTextColor);
            textView.setGravity(Gravity.CENTER);
            textView.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 5, getResources().getDisplayMetrics()));
            // The first cell gets the left-rounded shape and the last the right-rounded one; with
            // a single option, index 0 matches first, so it gets the left shape.
            if (index == 0) {
                textView.setBackground(StyleConfig.createBorderedDrawable(getContext(), R.drawable.plotline_ratingitemleftbg, borderColor, 1, backgroundColorOption));
            } else if (index == realRatingOptions.size() - 1) {
                textView.setBackground(StyleConfig.createBorderedDrawable(getContext(), R.drawable.plotline_ratingitemrightbg, borderColor, 1, backgroundColorOption));
            } else {
                textView.setBackground(StyleConfig.createBorderedDrawable(getContext(), R.drawable.plotline_ratingitembg, borderColor, 1, backgroundColorOption));
            }
            // Colored cells switch to white text (-1 is 0xFFFFFFFF) and a larger size, and replace
            // the plain bordered background when a color is found for them.
            if (this.question.coloredOptions) {
                textView.setTextColor(-1);
                textView.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 6, getResources().getDisplayMetrics()));
                int drawable = R.drawable.plotline_ratingitembg;
                int selectedColor = 0;
                // The default bands go by cell position: indexes 0 to 6 use detractorColor, 7 and
                // 8 passiveColor, 9 and 10 promoterColor. With the 0 to 10 range built above, the
                // index equals the value shown.
                if (useDefaultSmileyColors) {
                    if (index <= 6) {
                        selectedColor = Color.parseColor(this.question.detractorColor);
                    } else if (index <= 8) {
                        selectedColor = Color.parseColor(this.question.passiveColor);
                    } else {
                        selectedColor = Color.parseColor(this.question.promoterColor);
                    }
                } else {
                    // Otherwise the color comes from optionColors at the same index; cells past
                    // the end of that list keep selectedColor at 0.
                    if (this.question.optionColors != null && index < this.question.optionColors.size()) {
                        selectedColor = Color.parseColor((String) this.question.optionColors.get(index));
                    }
                }
                if (index == 0) {
                    drawable = R.drawable.plotline_ratingitemleftbg;
                } else if (index == realRatingOptions.size() - 1) {
                    drawable = R.drawable.plotline_ratingitemrightbg;
                }
                // 0 stands for no color, so such cells keep the bordered background set above; a
                // color string that parses to 0, fully transparent black, is skipped the same way.
                // Colored cells take the card background color as their border.
                if (selectedColor != 0) {
                    textView.setBackground(StyleConfig.createBorderedDrawable(getContext(), drawable, backgroundColor, 1, selectedColor));
                }
            }
            // Copied into final locals because the lambda can only capture effectively final
            // values.
            final int finalIndex = index;
            final List ratingOptions = realRatingOptions;
            final int finalSelectedTextColor = selectedTextColor;
            final boolean finalUseDefaultSmileyColors = useDefaultSmileyColors;
            textView.setOnClickListener((view) -> onOptionClicked(finalIndex, textView, finalSelectedTextColor, backgroundColorOption, ratingOptions, finalUseDefaultSmileyColors, listener, position, view));
            ratingsLayout.addView(textView);
        }

        // Spacing and empty-label hiding run once, after every cell has been added to
        // ratingsLayout.
        ViewStyler.applyDefaultSpacing(ratingLayout, questionTextView, descriptionTextView, progressBar, null, closeButton, questionImageView);
        ViewStyler.applyOptionSpacing(ratingsLayout, true);
        ViewStyler.styleButton(highLabelTextView, true);
        ViewStyler.styleButton(lowLabelTextView, true);
        ViewStyler.hideEmptyLabels(question, questionTextView, descriptionTextView);
    }

    /**
     * Reports the question with true and an empty list, the form used for closing; submitRating
     * passes false and one value instead.
     */
    private void dismiss(AnswerListener listener, Integer position, View view) {
        listener.onAnswer(question.questionId, position, true, new ArrayList<>());
    }

    /**
     * optionValue is the cell's index in options, not its shown value. The cell first gets the
     * selected shape, bordered in the selected text color over the option background; for colored
     * options this is then replaced by the plain shape filled and bordered with the cell's color,
     * found the same way as in the constructor.
     */
    private void onOptionClicked(int optionValue, TextView textView, int color, int defaultColor, List options, boolean useDefaultSmileyColors, AnswerListener listener, Integer position, View view) {
        if (optionValue == 0) {
            textView.setBackground(StyleConfig.createBorderedDrawable(getContext(), R.drawable.plotline_ratingitemleftbgselected, color, 1, defaultColor));
        } else if (optionValue == options.size() - 1) {
            textView.setBackground(StyleConfig.createBorderedDrawable(getContext(), R.drawable.plotline_ratingitemrightbgselected, color, 1, defaultColor));
        } else {
            textView.setBackground(StyleConfig.createBorderedDrawable(getContext(), R.drawable.plotline_ratingitembgselected, color, 1, defaultColor));
        }
        if (question.coloredOptions) {
            int selectedColor = 0;
            if (useDefaultSmileyColors) {
                if (optionValue <= 6) {
                    selectedColor = Color.parseColor(question.detractorColor);
                } else if (optionValue <= 8) {
                    selectedColor = Color.parseColor(question.passiveColor);
                } else {
                    selectedColor = Color.parseColor(question.promoterColor);
                }
            } else {
                if (question.optionColors != null && optionValue < question.optionColors.size()) {
                    selectedColor = Color.parseColor((String) question.optionColors.get(optionValue));
                }
            }

            int drawable = R.drawable.plotline_ratingitembg;
            if (optionValue == 0) {
                drawable = R.drawable.plotline_ratingitemleftbg;
            } else if (optionValue == options.size() - 1) {
                drawable = R.drawable.plotline_ratingitemrightbg;
            }
            if (selectedColor != 0) {
                textView.setBackground(StyleConfig.createBorderedDrawable(getContext(), drawable, selectedColor, 1, selectedColor));
            }
        }
        // Submit after a short delay so the selected state is visible
        Handler handler = new Handler();
        int DELAY_MILLIS = 500;
        // new Handler() binds to the looper of the calling thread, the main thread for a click, so
        // submitRating runs there 500 ms later. Each tap posts its own submission.
        handler.postDelayed(() -> submitRating(options, optionValue, listener, position), DELAY_MILLIS);
    }

    /**
     * Sends the option's text, not its index: for cells built from 1 to 5, tapping the third cell
     * sends "3"; with custom labels it sends the label itself.
     */
    private void submitRating(List options, int optionValue, AnswerListener listener, Integer position) {
        ArrayList<String> strList = new ArrayList<>();
        strList.add(String.valueOf(options.get(optionValue)));
        listener.onAnswer(question.questionId, position, false, strList);
    }
}
