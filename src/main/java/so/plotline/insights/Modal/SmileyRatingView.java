/*
 * Builds a rating question whose cells show the "smiley" strings from the question's options JSON
 * array, and reports the chosen cell to an AnswerListener. The constructor styles the card, close
 * button, image or media, title, description and progress bar from StyleConfig, hides the low and
 * high label row, and adds one equal-width cell per option. A tap restyles the cell as selected
 * and posts submitRating after 500 ms, which sends the cell's zero-based index as a string. The
 * close button sends a dismissal with no values.
 */
package so.plotline.insights.Modal;

import android.content.Context;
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

import org.json.JSONException;

import so.plotline.insights.R;
import so.plotline.insights.FlowViews.DimensUtils;
import so.plotline.insights.Helpers.BackgroundUtils;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.StyleConfig;
import so.plotline.insights.Helpers.ViewStyler;
import so.plotline.insights.Listeners.AnswerListener;
import so.plotline.insights.Models.QuestionModel;

public class SmileyRatingView extends LinearLayout {
    public QuestionModel question;
    public Integer position;
    public AnswerListener listener;

    /**
     * position must be a valid index into questionList, or get throws; a null hidePlotline throws
     * when it is unboxed in the if below.
     */
    public SmileyRatingView(Context context, Integer position, final List<QuestionModel> questionList, AnswerListener listener, Boolean hidePlotline) {
        super(context);
        this.listener = listener;
        this.position = position;
        this.question = questionList.get(position);

        // Uses the same layout as RatingView, so the same view ids are looked up below.
        inflate(getContext(), R.layout.plotline_rating_layout, this);
        LinearLayout ratingLayout = findViewById(R.id.rating_layout);
        int backgroundColor = StyleConfig.parseColor(getContext(), StyleConfig.backgroundColor, R.color.plotline_background);
        ratingLayout.setBackground(BackgroundUtils.createRoundedBackground(StyleConfig.backgroundRadius, backgroundColor));
        ImageView closeButton = findViewById(R.id.close_button);
        closeButton.setOnClickListener(view -> dismiss(listener, position, view));
        int descriptionColor = StyleConfig.parseColor(getContext(), StyleConfig.descriptionColor, R.color.plotline_description);
        closeButton.setImageDrawable(StyleConfig.createTintedDrawable(getContext(), R.drawable.plotline_ic_close, descriptionColor));
        // Boolean.TRUE.equals treats a null flag as false, so the button is hidden only when the
        // flag is true.
        if (Boolean.TRUE.equals(this.question.hideCloseButton)) {
            closeButton.setVisibility(GONE);
        }
        ImageView questionImageView = findViewById(R.id.question_image);
        // Without an image URL the image view is hidden, and loadMedia is handed the content
        // container and the Lottie loader along with the question.
        if (this.question.imageUrl == null || this.question.imageUrl.isEmpty()) {
            questionImageView.setVisibility(GONE);
            LinearLayout ll_content = findViewById(R.id.ll_content);
            LottieAnimationView study_video_loader = findViewById(R.id.study_video_loader);
            ViewStyler.loadMedia(context, ll_content, study_video_loader, this.question);
        } else {
            // imageWidth is in dp; a converted width of 0 or less keeps the layout's width.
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
        // The same formula as the numeric view: position 1 of 3 questions gives 2*100/4 = 50, so
        // the last question never reaches 100.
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
        // Smiley cells carry no low and high labels, so this row is always hidden.
        llLabel.setVisibility(GONE);

        List<String> options = new ArrayList<>();
        // An entry without a readable "smiley" string is logged and shown as an empty cell.
        for (int optionIndex = 0; optionIndex < this.question.options.length(); optionIndex++) {
            try {
                // getJSONObject and getString throw JSONException on a missing entry or key;
                // adding "" keeps options the same length as the JSON array, which the cell loop
                // below indexes with the same counter.
                options.add(this.question.options.getJSONObject(optionIndex).getString("smiley"));
            } catch (JSONException e) {
                DebugHelper.logException(e);
                options.add("");
            }
        }

        int optionTextColor = StyleConfig.parseColor(getContext(), StyleConfig.optionTextColor, R.color.plotline_option_text);
        int borderColor = StyleConfig.parseColor(getContext(), StyleConfig.optionBorderColor, R.color.plotline_option_border);
        int backgroundColorOption = StyleConfig.parseColor(getContext(), StyleConfig.optionBackgroundColor, R.color.plotline_option_background);
        int selectedTextColor = StyleConfig.parseColor(getContext(), StyleConfig.studyOptionStyle.selectedTextColor, R.color.plotline_option_text);

        final int remainingSpaceDP = 60;
        // 60 dp in pixels with rounding: at density 3.0 this is 180.5, truncated to 180 px, the
        // height of every cell.
        final int remainingSpacePX = (int) (remainingSpaceDP * context.getResources().getDisplayMetrics().density + 0.5f);
        // One cell per JSON entry; width 0 with weight 1 divides the row evenly among them.
        for (int optionIndex = 0; optionIndex < this.question.options.length(); optionIndex++) {
            final TextView textView = new TextView(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    0,
                    remainingSpacePX,
                    1
            );
            textView.setLayoutParams(params);
            textView.setText(options.get(optionIndex));
            textView.setGravity(Gravity.CENTER);
            textView.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, getResources().getDisplayMetrics()));
            textView.setTextColor(optionTextColor);
            // The first cell gets the left-rounded shape and the last the right-rounded one; a
            // lone option matches index 0 first and gets the left shape.
            if (optionIndex == 0) {
                textView.setBackground(StyleConfig.createBorderedDrawable(getContext(), R.drawable.plotline_ratingitemleftbg, borderColor, 1, backgroundColorOption));
            } else if (optionIndex == this.question.options.length() - 1) {
                textView.setBackground(StyleConfig.createBorderedDrawable(getContext(), R.drawable.plotline_ratingitemrightbg, borderColor, 1, backgroundColorOption));
            } else {
                textView.setBackground(StyleConfig.createBorderedDrawable(getContext(), R.drawable.plotline_ratingitembg, borderColor, 1, backgroundColorOption));
            }

            final int finalOptionIndex = optionIndex;
            final int finalSelectedTextColor = selectedTextColor;
            final int finalBackgroundColorOption = backgroundColorOption;
            // The click handler gets the cell's index, not its smiley text.
            textView.setOnClickListener((view) -> onOptionClicked(finalOptionIndex, textView, finalSelectedTextColor, finalBackgroundColorOption, listener, position, view));

            ratingsLayout.addView(textView);
            // These calls sit inside the loop, so they run once per cell; the last pass is the one
            // made with every cell in place, and none run when the array is empty.
            ViewStyler.applyDefaultSpacing(ratingLayout, questionTextView, descriptionTextView, progressBar, null, closeButton, questionImageView);
            ViewStyler.applyOptionSpacing(ratingsLayout, true);
            ViewStyler.hideEmptyLabels(question, questionTextView, descriptionTextView);
        }
    }

    /**
     * Reports the question with true and an empty list, the form used for closing; submitRating
     * passes false and one value.
     */
    private void dismiss(AnswerListener listener, Integer position, View view) {
        listener.onAnswer(question.questionId, position, true, new ArrayList<>());
    }

    /**
     * Shows the selected shape bordered in the selected text color over the option background;
     * unlike the numeric view, there is no colored-option branch here.
     */
    private void onOptionClicked(int optionIndex, TextView textView, int selectedTextColor, int backgroundColor, AnswerListener listener, Integer position, View view) {
        if (optionIndex == 0) {
            textView.setBackground(StyleConfig.createBorderedDrawable(getContext(), R.drawable.plotline_ratingitemleftbgselected, selectedTextColor, 1, backgroundColor));
        } else if (optionIndex == question.options.length() - 1) {
            textView.setBackground(StyleConfig.createBorderedDrawable(getContext(), R.drawable.plotline_ratingitemrightbgselected, selectedTextColor, 1, backgroundColor));
        } else {
            textView.setBackground(StyleConfig.createBorderedDrawable(getContext(), R.drawable.plotline_ratingitembgselected, selectedTextColor, 1, backgroundColor));
        }
        // Submit after a short delay so the selected state is visible
        Handler handler = new Handler();
        int DELAY_MILLIS = 500;
        // The Handler binds to the calling thread's looper, the main thread for a click, and each
        // tap posts its own delayed submission.
        handler.postDelayed(() -> submitRating(optionIndex, listener, position), DELAY_MILLIS);
    }

    /**
     * Sends the zero-based index as text, not the smiley: tapping the third of five cells sends
     * "2".
     */
    private void submitRating(int optionIndex, AnswerListener listener, Integer position) {
        ArrayList<String> strList = new ArrayList<>();
        strList.add(String.valueOf(optionIndex));
        listener.onAnswer(question.questionId, position, false, strList);
    }
}
