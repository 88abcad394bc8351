/*
 * Builds the open-text question card. It inflates a layout and styles it from StyleConfig colors,
 * each falling back to a resource color. It fills in the title, description, image or other media,
 * progress bar, watermark, a text field and a submit button. The close button reports the question
 * as skipped with no answers, and the submit button reports the field's text as the only answer;
 * both calls go to the AnswerListener with the question id and this card's position. For a
 * required question, a text watcher keeps the button styled inactive while the field holds only
 * whitespace.
 */
package so.plotline.insights.Modal;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.StyleConfig;
import so.plotline.insights.Helpers.ViewStyler;
import so.plotline.insights.Listeners.AnswerListener;
import so.plotline.insights.Models.QuestionModel;

public class OpenTextModal extends LinearLayout {
  public QuestionModel question;
  public Integer position;
  public AnswerListener listener;

  public OpenTextModal(Context context, Integer pos, List<QuestionModel> questionModelList, AnswerListener listener, Boolean showPlotline) {
    super(context);

    this.listener = listener;
    this.position = pos;
    // pos must be a valid index; only this entry is read, while the list size is used for the
    // progress bar.
    question = questionModelList.get(pos);
    LinearLayout itemView;

    inflate(getContext(), R.layout.plotline_open_text_layout, this);
    itemView = findViewById(R.id.open_text_layout);
    // generic styling : background color and radius, close button color
    int background = StyleConfig.parseColor(getContext(), StyleConfig.backgroundColor, R.color.plotline_background);
    itemView.setBackground(BackgroundUtils.createRoundedBackground(StyleConfig.backgroundRadius, background));

    ImageView closeButton = findViewById(R.id.close_button);
    // Closing counts as a skip: onAnswer receives TRUE and an empty list.
    closeButton.setOnClickListener(v -> skipQuestion(listener, position, v));
    // close button customization
    int thColor1 = StyleConfig.parseColor(context, StyleConfig.descriptionColor, R.color.plotline_description);
    Drawable d = StyleConfig.createTintedDrawable(context, R.drawable.plotline_ic_close, thColor1);
    closeButton.setImageDrawable(d);
    if (question.hideCloseButton) {
      closeButton.setVisibility(GONE);
    }

    //video or image
    ImageView imageView1 = findViewById(R.id.question_image);
    // With no image URL the image view is hidden, and loadMedia gets the content layout and loader
    // view so it can show the question's other media instead.
    if (question.imageUrl == null || question.imageUrl.isEmpty()) {
      imageView1.setVisibility(GONE);

      ViewStyler.loadMedia(context, (LinearLayout) findViewById(R.id.ll_content), (LottieAnimationView) findViewById(R.id.study_video_loader), question);
    } else {
      // imageWidth is in dp; a result of zero or less keeps the width from the layout.
      int width = (int) DimensUtils.dpToPx(question.imageWidth);
      if (width > 0) {
        ViewGroup.LayoutParams imgParam = imageView1.getLayoutParams();
        imgParam.width = width;
      }
      DimensUtils.loadImageInto(question.imageUrl, context, imageView1);
      imageView1.setVisibility(VISIBLE);
    }

    //main text
    TextView mainTextView = findViewById(R.id.question_text);
    int thColor2 = StyleConfig.parseColor(getContext(), StyleConfig.titleColor, R.color.plotline_title);
    ViewStyler.applyTextStyle(mainTextView, question.title, thColor2, "TEXT_TYPE_TITLE");
    // Replaces the text applyTextStyle set with a title label built from the question, including
    // its asterisk marker.
    mainTextView.setText(ViewStyler.buildLabelWithAsterisk(context, question));

    // description
    TextView description = findViewById(R.id.description_text);
    ViewStyler.applyTextStyle(description, question.description, thColor1, "TEXT_TYPE_DESCRIPTION");
    // An empty description hides the view; otherwise its text is set after styling.
    if (question.description.equals("")) {
      description.setVisibility(GONE);
    } else {
      description.setText(question.description);
    }

    //progressbar
    ProgressBar progressBar = findViewById(R.id.progressbar);
    int progressValueColor = StyleConfig.parseColor(getContext(), StyleConfig.progressValueColor, R.color.plotline_progress_value);
    int progressBackgroundColor = StyleConfig.parseColor(getContext(), StyleConfig.progressBackgroundColor, R.color.plotline_progress_background);
    StyleConfig.setProgressTint(progressBar, progressValueColor);
    StyleConfig.setProgressBackgroundTint(progressBar, progressBackgroundColor);
    // The divisor counts one more step than there are questions, and integer division truncates:
    // with 3 questions, position 0 shows 100/4 = 25 and position 2 shows 300/4 = 75, so this value
    // never reaches 100.
    progressBar.setProgress((pos + 1) * 100 / (questionModelList.size() + 1));

    //watermark
    TextView textView = findViewById(R.id.plotline);
    textView.setTextColor(thColor1);
    textView.setTextSize(StyleConfig.poweredFontSize);
    // When showPlotline is true the watermark text is hidden.
    if (showPlotline) {
      textView.setVisibility(GONE);
    }

    // Add and customize text field
    EditText tv = findViewById(R.id.open_text);
    tv.setHint(question.placeholder);
    int borderColor = StyleConfig.parseColor(getContext(), StyleConfig.optionBorderColor, R.color.plotline_option_border);
    int color = StyleConfig.parseColor(getContext(), StyleConfig.optionBackgroundColor, R.color.plotline_option_background);
    int thColor = StyleConfig.parseColor(getContext(), StyleConfig.optionTextColor, R.color.plotline_option_text);

    // The field uses the option corner radius and background color, with a border of width 1 in
    // the option border color.
    Drawable textBg = StyleConfig.createStyledDrawable(
        getContext(),
        R.drawable.plotline_textbg,
        StyleConfig.studyOptionStyle.cornerRadius,
        color,
        1,
        borderColor
    );

    tv.setBackground(textBg);
    tv.setHintTextColor(thColor1);
    ViewStyler.styleInput(tv, true);

    // The field is still empty here, so this call applies the option color and text style without
    // adding content.
    ViewStyler.applyTextStyle(tv, tv.getText().toString(), thColor, "TEXT_TYPE_OPTION_TEXT");

    //finish button
    TextView submitButton = findViewById(R.id.finish_button);
    if (StyleConfig.buttonWidth == ViewGroup.LayoutParams.MATCH_PARENT) {
      if (submitButton != null) {
        submitButton.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
      }
    }
    int backgroundColor = StyleConfig.parseColor(getContext(), StyleConfig.buttonBackgroundColor, R.color.plotline_button_background);

    submitButton.setBackground(StyleConfig.createStyledDrawable(
        getContext(),
        R.drawable.plotline_button_black,
        StyleConfig.studyButtonStyle.cornerRadius,
        backgroundColor,
        0,
        0
    ));

    int buttonTextColor = StyleConfig.parseColor(getContext(), StyleConfig.buttonTextColor, R.color.plotline_button_text);

    ViewStyler.applyTextStyle(submitButton, question.buttonText, buttonTextColor, "TEXT_TYPE_BUTTON_TEXT");
    submitButton.setText(question.buttonText);
    submitButton.setVisibility(View.VISIBLE);
    if (StyleConfig.buttonWidth == ViewGroup.LayoutParams.MATCH_PARENT) {
      submitButton.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
      submitButton.setGravity(Gravity.CENTER);
    }

    // The field is read at click time, so whatever the user has typed by then is sent.
    submitButton.setOnClickListener(
        s -> sendText(tv, listener, position, s)
    );


    // Questions that are not required skip this block, so their button keeps the default style.
    if (question.required) {
      // Starts inactive because the field is empty when the card is built.
      ViewStyler.styleButton(submitButton, Boolean.FALSE);
      // handling edit text field input to submit button activity
      tv.addTextChangedListener(new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

          try {
            // The check uses trimmed text, so a field of only spaces keeps the button inactive.
            if (tv.getText().toString().trim().isEmpty()) {
              ViewStyler.styleButton(submitButton, Boolean.FALSE);
            } else {
              ViewStyler.styleButton(submitButton, Boolean.TRUE);
            }
          } catch (Exception e) {
            DebugHelper.logException(e);
          }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
      });
    }

    ViewStyler.applyDefaultSpacing(itemView, mainTextView, description, progressBar, submitButton, closeButton, imageView1);

    ViewStyler.hideEmptyLabels(question, mainTextView, description);
  }

  private void skipQuestion(AnswerListener listener, Integer adapterPosition, View v) {
    // skip
    listener.onAnswer(question.questionId, adapterPosition, Boolean.TRUE, new ArrayList<>());
  }

  private void sendText(
      EditText tv,
      AnswerListener listener,
      Integer adapterPosition,
      View v) {
    // submit
    ArrayList<String> res = new ArrayList<>();
    // The text is sent untrimmed; an empty field gives a one-item list holding an empty string.
    res.add(tv.getText().toString());

    listener.onAnswer(question.questionId, adapterPosition, Boolean.FALSE, res);
  }
}
