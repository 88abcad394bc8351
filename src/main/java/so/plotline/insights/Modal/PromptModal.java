/*
 * Builds a prompt card that takes no input. It shows a title, description, image or other media,
 * progress bar, watermark, a close button and one action button, all styled from StyleConfig with
 * resource colors as fallbacks. The close button reports the question as skipped with an empty
 * answer list. The action button reports it as answered with the fixed value "SUBMIT". Both calls
 * go to the AnswerListener with the question id and this card's position.
 */
package so.plotline.insights.Modal;

import android.content.Context;
import android.graphics.drawable.Drawable;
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

import so.plotline.insights.R;
import so.plotline.insights.FlowViews.DimensUtils;
import so.plotline.insights.Helpers.BackgroundUtils;
import so.plotline.insights.Helpers.StyleConfig;
import so.plotline.insights.Helpers.ViewStyler;
import so.plotline.insights.Listeners.AnswerListener;
import so.plotline.insights.Models.QuestionModel;

public class PromptModal extends LinearLayout {
  public QuestionModel question;
  public Integer position;
  public AnswerListener listener;

  public PromptModal(Context context, Integer pos, final List<QuestionModel> questionModelList, AnswerListener listener, Boolean showPlotline) {
    super(context);

    this.listener = listener;
    this.position = pos;
    // pos must be a valid index of the list; only this entry is read, and the list size is used
    // for the progress bar.
    question = questionModelList.get(pos);
    LinearLayout itemView;
    inflate(getContext(), R.layout.plotline_prompt_layout, this);
    itemView = findViewById(R.id.prompt_layout);

    //generic styling: background color and radius, close button color.
    int background = StyleConfig.parseColor(getContext(), StyleConfig.backgroundColor, R.color.plotline_background);

    itemView.setBackground(BackgroundUtils.createRoundedBackground(StyleConfig.backgroundRadius, background));

    ImageView closeButton = findViewById(R.id.close_button);
    // Closing is a skip: onAnswer gets TRUE and no answers.
    closeButton.setOnClickListener(v -> skipQuestion(listener, position, v));

    // close button color customization
    int thColor1 = StyleConfig.parseColor(context, StyleConfig.descriptionColor, R.color.plotline_description);
    Drawable d = StyleConfig.createTintedDrawable(context, R.drawable.plotline_ic_close, thColor1);

    closeButton.setImageDrawable(d);
    if (question.hideCloseButton) {
      closeButton.setVisibility(GONE);
    }

    //video image
    ImageView imageView1 = findViewById(R.id.question_image);
    // A null or empty URL hides the image view and hands the content layout and loader to
    // loadMedia for the question's other media.
    if (question.imageUrl == null || question.imageUrl.isEmpty()) {
      imageView1.setVisibility(GONE);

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

    //main text prompt
    TextView mainTextView = findViewById(R.id.question_text);
    int thColor2 = StyleConfig.parseColor(getContext(), StyleConfig.titleColor, R.color.plotline_title);
    ViewStyler.applyTextStyle(mainTextView, question.title, thColor2, "TEXT_TYPE_TITLE");
    // Overrides the text applyTextStyle set with a title label that includes the question's
    // asterisk marker.
    mainTextView.setText(ViewStyler.buildLabelWithAsterisk(context, question));

    //description
    TextView description = findViewById(R.id.description_text);
    ViewStyler.applyTextStyle(description, question.description, thColor1, "TEXT_TYPE_DESCRIPTION");
    // An empty description is hidden rather than shown blank.
    if (question.description.equals("")) {
      description.setVisibility(GONE);
    } else {
      description.setText(question.description);
    }

    //progress bar
    ProgressBar progressBar = findViewById(R.id.progressbar);
    int progressValueColor = StyleConfig.parseColor(getContext(), StyleConfig.progressValueColor, R.color.plotline_progress_value);
    int progressBackgroundColor = StyleConfig.parseColor(getContext(), StyleConfig.progressBackgroundColor, R.color.plotline_progress_background);
    StyleConfig.setProgressTint(progressBar, progressValueColor);
    StyleConfig.setProgressBackgroundTint(progressBar, progressBackgroundColor);

    // The divisor is the question count plus one: with 4 questions, position 1 gives 200/5 = 40
    // and the last one gives 400/5 = 80.
    progressBar.setProgress((pos + 1) * 100 / (questionModelList.size() + 1));

    //watermark
    TextView textView = findViewById(R.id.plotline);
    textView.setTextColor(thColor1);
    textView.setTextSize(StyleConfig.poweredFontSize);

    // A true showPlotline hides the watermark.
    if (showPlotline) {
      textView.setVisibility(GONE);
    }

    //finish button
    TextView submitButton = findViewById(R.id.finish_button);
    //background
    int backgroundColor = StyleConfig.parseColor(getContext(), StyleConfig.buttonBackgroundColor, R.color.plotline_button_background);
    // The button takes its corner radius from the button style and its fill from the button color,
    // with a border width of 0.
    submitButton.setBackground(StyleConfig.createStyledDrawable(
        getContext(),
        R.drawable.plotline_button_black,
        StyleConfig.studyButtonStyle.cornerRadius,
        backgroundColor,
        0,
        0
    ));
    // button text color
    int buttonTextColor = StyleConfig.parseColor(getContext(), StyleConfig.buttonTextColor, R.color.plotline_button_text);
    ViewStyler.applyTextStyle(submitButton, question.buttonText, buttonTextColor, "TEXT_TYPE_BUTTON_TEXT");

    // button text
    submitButton.setText(question.buttonText);

    submitButton.setVisibility(View.VISIBLE);
    // When full width is configured, the button stretches across and its text is centered.
    if (StyleConfig.buttonWidth == ViewGroup.LayoutParams.MATCH_PARENT) {
      submitButton.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
      submitButton.setGravity(Gravity.CENTER);
    }

    submitButton.setOnClickListener(
        s -> submitAnswer(listener, position, s)
    );

    // Unlike the single-choice card, this passes the action button so spacing covers it.
    ViewStyler.applyDefaultSpacing(itemView, mainTextView, description, progressBar, submitButton, closeButton, imageView1);

    ViewStyler.hideEmptyLabels(question, mainTextView, description);
  }

  private void skipQuestion(AnswerListener listener, Integer adapterPosition, View v) {
    listener.onAnswer(question.questionId, adapterPosition, Boolean.TRUE, new ArrayList<>());
  }

  private void submitAnswer(
      AnswerListener listener,
      Integer adapterPosition,
      View v) {

    ArrayList<String> res = new ArrayList<>();
    // A fixed marker, so every press sends the same one-item answer.
    res.add("SUBMIT");

    listener.onAnswer(question.questionId, adapterPosition, Boolean.FALSE, res);
  }
}
