/*
 * Builds the card for a multi-select survey question from a QuestionModel: title, description, an
 * optional image or media, one MultiOptionView per option, a progress bar and a submit button, all
 * colored from StyleConfig. The option JSON is first copied into choices, then turned into views
 * under options_layout. Submit collects the ids of the selected options and passes them to the
 * AnswerListener with the question id and index. Close passes the same listener an empty list
 * instead. For required questions, a callback handed to each option view restyles the submit
 * button from hasSelection.
 */
package so.plotline.insights.Modal;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.FlowViews.DimensUtils;
import so.plotline.insights.Helpers.BackgroundUtils;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.StyleConfig;
import so.plotline.insights.Helpers.ViewStyler;
import so.plotline.insights.Listeners.AnswerListener;
import so.plotline.insights.Models.QuestionModel;
import so.plotline.insights.OptionModals.MultiOptionView;
import so.plotline.insights.R;

public class MultiChoiceView extends LinearLayout {

    /**
     * Option objects copied from the question's JSON array; entries that fail to parse are left
     * out.
     */
    public List<JSONObject> choices;
    public QuestionModel question;
    public AnswerListener listener;
    /**
     * Position of this question in the list passed to the constructor; it is reported back with
     * each answer and drives the progress value.
     */
    public Integer index;

    public interface Callback2 {
        void onFinish();
    }

    /**
     * Stays null unless the question is required; it is passed into every option view.
     */
    public Callback2 dialog;

    /**
     * Scans the option views for any that is selected; children of other types are ignored.
     */
    public boolean hasSelection() {
        LinearLayout options_layout = findViewById(R.id.options_layout);
        for (int j = 0; j < options_layout.getChildCount(); j++) {
            View child = options_layout.getChildAt(j);
            if (child instanceof MultiOptionView) {
                if (((MultiOptionView) child).isSelected()) {
                    return true;
                }
            }
        }
        return false;
    }

    private void refreshSelectionState(TextView submit_button) {
        ViewStyler.styleButton(submit_button, hasSelection());
    }

    /**
     * powered set to true hides the branding label; index must be a valid position in questions or
     * get throws.
     */
    public MultiChoiceView(Context context, final Integer index, final List<QuestionModel> questions, final AnswerListener listener, Boolean powered) {
        super(context);

        this.listener = listener;
        this.index = index;
        this.question = questions.get(index);
        choices = new ArrayList<JSONObject>();

        // A failing option is logged and skipped, so choices can be shorter than options.
        for (int i = 0; i < this.question.options.length(); i++) {
            try {
                choices.add(this.question.options.getJSONObject(i));
            } catch (JSONException e) {
                DebugHelper.logException(e);
            }
        }
        // Inflating into this view must happen before any of the findViewById calls below.
        inflate(getContext(), R.layout.plotline_multi_choice_multi_correct_layout, this);

        LinearLayout parentlayout = findViewById(R.id.plotline_multi_choice_multi_correct_layout);

        int backgroundColor = StyleConfig.parseColor(getContext(), StyleConfig.backgroundColor, R.color.plotline_background);
        parentlayout.setBackground(BackgroundUtils.createRoundedBackground(StyleConfig.backgroundRadius, backgroundColor));

        final ImageView close_button = this.findViewById(R.id.close_button);
        close_button.setOnClickListener(v -> skipQuestion(listener, index, v));

        int descriptionColor = StyleConfig.parseColor(getContext(), StyleConfig.descriptionColor, R.color.plotline_description);
        close_button.setImageDrawable(StyleConfig.createTintedDrawable(getContext(), R.drawable.plotline_ic_close, descriptionColor));
        if (this.question.hideCloseButton) close_button.setVisibility(GONE);

        final ImageView question_image = findViewById(R.id.question_image);
        String imageUrl = this.question.imageUrl;
        // With an image URL, a positive dp width overrides the layout width; without one, the
        // image is hidden and ViewStyler.loadMedia fills the content area instead.
        if (imageUrl != null && !imageUrl.isEmpty()) {
            int parsedWidth = (int) DimensUtils.dpToPx(this.question.imageWidth);
            if (parsedWidth > 0) question_image.getLayoutParams().width=parsedWidth;
            DimensUtils.loadImageInto(this.question.imageUrl,context,question_image);
            question_image.setVisibility(View.VISIBLE);
        } else {
            question_image.setVisibility(View.GONE);
            ViewStyler.loadMedia(context, (LinearLayout) findViewById(R.id.ll_content), (LottieAnimationView) findViewById(R.id.study_video_loader), this.question);
        }

        final TextView question_text = findViewById(R.id.question_text);
        int titleColor = StyleConfig.parseColor(getContext(), StyleConfig.titleColor, R.color.plotline_title);
        ViewStyler.applyTextStyle(question_text, this.question.title, titleColor, "TEXT_TYPE_TITLE");
        question_text.setText(ViewStyler.buildLabelWithAsterisk(context, this.question));

        final TextView description_text = findViewById(R.id.description_text);
        ViewStyler.applyTextStyle(description_text, this.question.description, descriptionColor, "TEXT_TYPE_DESCRIPTION");
        // An empty description hides its text view rather than showing a blank line.
        if (this.question.description.equals("")) {
            description_text.setVisibility(GONE);
        } else {
            description_text.setText(this.question.description);
        }

        final TextView submit_button = findViewById(R.id.finish_button);
        if(this.question.required){
            // Required questions get a callback that reapplies the button style each time it is
            // invoked.
            dialog = () -> refreshSelectionState(submit_button);
        }
        LinearLayout options_layout = findViewById(R.id.options_layout);
        for (JSONObject data : this.choices) {
            try {
                // The icon is optional: if it is missing or null, the URL is empty and the size is
                // 0; a missing optionId or optionText throws, which is logged, and that option is
                // left out.
                JSONObject icon = data.has("icon") && !data.isNull("icon") ? data.getJSONObject("icon") : null;
                String icon_url = (icon != null) ? icon.getString("url") : "";
                int icon_size = (icon != null) ? icon.getInt("size") : 0;
                String optionId = data.getString("optionId");
                String optionText = data.getString("optionText");
                options_layout.addView(new MultiOptionView(context, optionId, optionText, icon_url, icon_size, dialog));
            } catch (JSONException e) {
                DebugHelper.logException(e);
            }
        }

        ProgressBar progress_bar = this.findViewById(R.id.progressbar);
        int progressColor = StyleConfig.parseColor(getContext(), StyleConfig.progressValueColor, R.color.plotline_progress_value);
        int progressBackgroundColor = StyleConfig.parseColor(getContext(), StyleConfig.progressBackgroundColor, R.color.plotline_progress_background);
        StyleConfig.setProgressTint(progress_bar, progressColor);
        StyleConfig.setProgressBackgroundTint(progress_bar, progressBackgroundColor);
        // Integer progress with one extra step in the total: index 0 of 4 questions gives 1*100/5
        // = 20, and the last index gives 80.
        progress_bar.setProgress((index + 1) * 100 / (questions.size() + 1));

        TextView plotline_tv = this.findViewById(R.id.plotline);
        plotline_tv.setTextColor(descriptionColor);
        plotline_tv.setTextSize(StyleConfig.poweredFontSize);

        if (powered) plotline_tv.setVisibility(GONE);

        final int parsedButtonBackgroundColor = StyleConfig.parseColor(getContext(), StyleConfig.buttonBackgroundColor, R.color.plotline_button_background);
        submit_button.setBackground(StyleConfig.createStyledDrawable(getContext(), R.drawable.plotline_button_black, StyleConfig.studyButtonStyle.cornerRadius, parsedButtonBackgroundColor, 0, 0));

        int buttonTextColor = StyleConfig.parseColor(getContext(), StyleConfig.buttonTextColor, R.color.plotline_button_text);
        ViewStyler.applyTextStyle(submit_button, this.question.buttonText, buttonTextColor, "TEXT_TYPE_BUTTON_TEXT");
        // Required questions start with the button styled as having no selection, matching
        // hasSelection before any tap.
        if(this.question.required) ViewStyler.styleButton(submit_button,false);

        submit_button.setText(this.question.buttonText);
        submit_button.setVisibility(View.VISIBLE);

        // Full width button
        if (StyleConfig.buttonWidth == -1) {
            submit_button.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            submit_button.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        }
        submit_button.setOnClickListener(v -> submitAnswer(options_layout, listener, index, v));

        ViewStyler.applyDefaultSpacing(parentlayout, question_text, description_text, progress_bar, submit_button, close_button, question_image);
        ViewStyler.hideEmptyLabels(this.question, question_text, description_text);
    }

    private void skipQuestion(AnswerListener listener, Integer index, View view) {
        // A skip passes true as the third argument and an empty id list, where submit passes false
        // and the chosen ids.
        listener.onAnswer(this.question.questionId, index, true, new ArrayList<String>());
    }

    private void submitAnswer(LinearLayout options_layout, AnswerListener listener, Integer index, View view) {
        ArrayList<String> optionIdList = new ArrayList<String>();
        for (int i = 0; i < options_layout.getChildCount(); i++) {
            // Every child is cast to MultiOptionView, and the ids are collected in on-screen
            // order.
            MultiOptionView option = (MultiOptionView) options_layout.getChildAt(i);
            if (option.isSelected()) optionIdList.add(option.getOptionId());
        }
        listener.onAnswer(this.question.questionId, index, false, optionIdList);
    }

}
