/*
 * Turns a question's type string into the matching question view and exposes it through getView.
 * Only the question at the given position is checked; the list, listener and flag go to the chosen
 * view unchanged.
 */
package so.plotline.insights.Modal;

import android.content.Context;
import android.widget.LinearLayout;

import java.util.List;

import so.plotline.insights.Listeners.AnswerListener;
import so.plotline.insights.Models.QuestionModel;

public class ModalBuilder {

  public LinearLayout view;

  /**
   * Leaves view null, so getView returns null.
   */
  public ModalBuilder() {

  }

  public LinearLayout getView() {
    return view;
  }

  public ModalBuilder(Context context, Integer position, List<QuestionModel> questions, AnswerListener listener, Boolean showPlotline) {
    if (questions != null && questions.get(position) != null) {
      String questionType = questions.get(position).type;
      // A type that matches none of the six cases leaves view null, as does a null list or a null
      // entry.
      switch (questionType) {
        case "SCALE_NPS":
          // use question to create component
          view = new RatingView(context, position, questions, listener, showPlotline);
          break;
        case "MCQ_MULTIPLE_CHOICE":
          view = new MultiChoiceView(context, position, questions, listener, showPlotline);
          break;
        case "MCQ_SINGLE_CHOICE":
          view = new SingleChoiceModal(context, position, questions, listener, showPlotline);
          break;
        case "TEXT":
          view = new OpenTextModal(context, position, questions, listener, showPlotline);
          break;
        case "SMILEY_RATING":
          view = new SmileyRatingView(context, position, questions, listener, showPlotline);
          break;
        case "PROMPT":
          view = new PromptModal(context, position, questions, listener, showPlotline);
          break;
      }
    }
  }
}
