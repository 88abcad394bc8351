/*
 * Builds a single-choice question card. The question's JSON options are copied into a list, and
 * each becomes a SingleOptionView in the options layout. Tapping an option reports it at once as
 * the only answer, so the card has no submit button. The close button reports a skip with an empty
 * list. Title, description, image or other media, watermark and progress bar are styled from
 * StyleConfig with resource colors as fallbacks, as in the other question cards.
 */
package so.plotline.insights.Modal;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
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

import so.plotline.insights.R;
import so.plotline.insights.FlowViews.DimensUtils;
import so.plotline.insights.Helpers.BackgroundUtils;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.StyleConfig;
import so.plotline.insights.Helpers.ViewStyler;
import so.plotline.insights.Listeners.AnswerListener;
import so.plotline.insights.Models.QuestionModel;
import so.plotline.insights.OptionModals.SingleOptionView;

public class SingleChoiceModal extends LinearLayout {
  public QuestionModel question;
  public List<JSONObject> options;
  public Integer position;
  public AnswerListener listener;

  public SingleChoiceModal(Context context, Integer pos, final List<QuestionModel> questionModelList, AnswerListener listener, Boolean showPlotline) {
    super(context);

    this.listener = listener;
    this.position = pos;
    // pos must be a valid index; the list size is used again for the progress bar.
    question = questionModelList.get(pos);

    //options
    options = new ArrayList<>();
    // A malformed array entry is logged and skipped, so options can be shorter than the JSON
    // array.
    for (int i = 0; i < question.options.length(); i++) {
      try {
        options.add(question.options.getJSONObject(i));
      } catch (JSONException e) {
        DebugHelper.logException(e);
      }
    }
    LinearLayout itemView;

    inflate(getContext(), R.layout.plotline_multi_choice_single_correct_layout, this);
    itemView = findViewById(R.id.plotline_multi_choice_single_correct_layout);

    // generic styling : background color and radius, close button color
    int background = StyleConfig.parseColor(getContext(), StyleConfig.backgroundColor, R.color.plotline_background);
    itemView.setBackgroundColor(Color.TRANSPARENT);
    // The rounded background with the configured radius and color replaces the transparent color
    // set just above.
    itemView.setBackground(BackgroundUtils.createRoundedBackground(StyleConfig.backgroundRadius, background));

    ImageView closeButton = findViewById(R.id.close_button);
    // Closing is a skip: TRUE with no answers.
    closeButton.setOnClickListener(v -> skipQuestion(listener, position, v));
    // close button color customization
    int thColor1 = StyleConfig.parseColor(context, StyleConfig.descriptionColor, R.color.plotline_description);
    Drawable d = StyleConfig.createTintedDrawable(context, R.drawable.plotline_ic_close, thColor1);
    closeButton.setImageDrawable(d);

    if (question.hideCloseButton) {
      closeButton.setVisibility(GONE);
    }

    //image
    ImageView imageView1 = findViewById(R.id.question_image);
    // A null or empty URL hides the image view and hands the content layout and loader to
    // loadMedia instead.
    if (question.imageUrl == null || question.imageUrl.isEmpty()) {
      imageView1.setVisibility(View.GONE);

      ViewStyler.loadMedia(context, (LinearLayout) findViewById(R.id.ll_content), (LottieAnimationView) findViewById(R.id.study_video_loader), question);

    } else {
      // imageWidth is in dp; zero or less keeps the layout's width.
      int width = (int) DimensUtils.dpToPx(question.imageWidth);
      if (width > 0) {
        ViewGroup.LayoutParams imgParam = imageView1.getLayoutParams();
        imgParam.width = width;
      }
      DimensUtils.loadImageInto(question.imageUrl, context, imageView1);
      imageView1.setVisibility(View.VISIBLE);
    }

    // Container that receives one view per option in the loop below.
    LinearLayout optionsView = findViewById(R.id.options_layout);

    //main text
    TextView mainTextView = findViewById(R.id.question_text);
    int thColor2 = StyleConfig.parseColor(getContext(), StyleConfig.titleColor, R.color.plotline_title);
    ViewStyler.applyTextStyle(mainTextView, question.title, thColor2, "TEXT_TYPE_TITLE");
    // Overrides the styled text with a title label that carries the question's asterisk marker.
    mainTextView.setText(ViewStyler.buildLabelWithAsterisk(context, question));

    // description
    TextView description = findViewById(R.id.description_text);
    ViewStyler.applyTextStyle(description, question.description, thColor1, "TEXT_TYPE_DESCRIPTION");

    // An empty description hides the view.
    if (question.description.equals("")) {
      description.setVisibility(GONE);
    } else {
      description.setText(question.description);
    }

    //powered by
    TextView textView = findViewById(R.id.plotline);
    textView.setTextColor(thColor1);
    textView.setTextSize(StyleConfig.poweredFontSize);

    // A true showPlotline hides the watermark.
    if (showPlotline) {
      textView.setVisibility(GONE);
    }

    // Option views are added in list order, which keeps the JSON array's order.
    for (JSONObject option : options) {
      try {
        //image url, size
        JSONObject o = null;
        // The icon is optional: if it is missing or null, the URL is empty and the size is 0.
        if (option.has("icon") && !option.isNull("icon")) {
          o = option.getJSONObject("icon");
        }
        String imageUri = o != null ? o.getString("url") : "";
        int size_image = o != null ? o.getInt("size") : 0;

        // A missing optionId or optionText throws; the catch logs it and skips that option, and
        // later options are still added.
        String id = option.getString("optionId");
        String text = option.getString("optionText");

        SingleOptionView layout1 = new SingleOptionView(context,
            id,
            text,
            imageUri,
            size_image,
            s -> {
              // Answers right away with the string SingleOptionView hands to its callback.
              selectOption(listener, position, s);
            });
        optionsView.addView(layout1);

      } catch (JSONException e) {
        DebugHelper.logException(e);
      }
    }

    //progress bar
    ProgressBar progressBar = findViewById(R.id.progressbar);

    int progressValueColor = StyleConfig.parseColor(getContext(), StyleConfig.progressValueColor, R.color.plotline_progress_value);
    int progressBackgroundColor = StyleConfig.parseColor(getContext(), StyleConfig.progressBackgroundColor, R.color.plotline_progress_background);

    StyleConfig.setProgressTint(progressBar, progressValueColor);
    StyleConfig.setProgressBackgroundTint(progressBar, progressBackgroundColor);
    // The divisor is the question count plus one: with 2 questions, position 0 shows 100/3 = 33
    // after integer division.
    progressBar.setProgress((pos + 1) * 100 / (questionModelList.size() + 1));

    //gap control
    ViewStyler.applyDefaultSpacing(itemView, mainTextView, description, progressBar, null, closeButton, imageView1);

    // Labels that end up empty are handled after spacing is applied.
    ViewStyler.hideEmptyLabels(question, mainTextView, description);
  }

  private void skipQuestion(AnswerListener listener, Integer adapterPosition, View v) {
    // skip
    listener.onAnswer(question.questionId, adapterPosition, Boolean.TRUE, new ArrayList<>());
  }

  private void selectOption(AnswerListener listener, Integer adapterPosition, String answer) {
    // submit the chosen option
    ArrayList<String> res = new ArrayList<>();
    // The chosen option becomes the only item in the answer list.
    res.add(answer);

    listener.onAnswer(question.questionId, adapterPosition, Boolean.FALSE, res);
  }

}
