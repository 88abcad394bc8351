/*
 * Shows a study as a dialog pinned to the bottom, with one question view in its frame at a time.
 * onCreate starts at position 0. Each result from a question view reaches onAnswer, which submits
 * it and either moves on or, on a skip, dismisses. Past the last position, finish either dismisses
 * or shows the thank-you panel and dismisses after a delay. show and dismiss keep Plotline's
 * study-shown flag and the study controller in step.
 */
package so.plotline.insights.Modal;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import so.plotline.insights.Helpers.BackgroundUtils;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.StyleConfig;
import so.plotline.insights.Listeners.AnswerListener;
import so.plotline.insights.Models.QuestionModel;
import so.plotline.insights.Network.ApiClient;
import so.plotline.insights.Plotline;
import so.plotline.insights.PlotlineGlobals;
import so.plotline.insights.R;

/**
 * A study: its questions one after another at the bottom of the screen (each view from
 * ModalBuilder), every answer sent to the backend, then the thank-you screen if the study has one.
 * Closing a question ends the study.
 */
public class StudyModal extends Dialog implements AnswerListener {
    /** How long the thank-you screen stays. */
    public static final long THANK_YOU_MILLIS = 2000;

    public final String studyId;
    public final List<QuestionModel> questions;
    public final boolean showThankYou;
    public final String thankYouText;
    public final boolean hidePowered;
    /**
     * Set in onCreate; showQuestion and finish need onCreate to have run.
     */
    public FrameLayout container;
    /**
     * Runs the delayed thank-you dismissal; dismiss clears all its messages.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    public StudyModal(Activity activity, String studyId, List<QuestionModel> questions, boolean showThankYou, String thankYouText, boolean hidePowered) {
        super(activity, R.style.plotline_dialog_transparent);
        this.studyId = studyId;
        this.questions = questions;
        this.showThankYou = showThankYou;
        this.thankYouText = thankYouText;
        this.hidePowered = hidePowered;
        // The back key and outside taps do nothing; the dialog closes only through dismiss.
        setCancelable(false);
    }

    public static StudyModal create(Activity activity, String studyId, List<QuestionModel> questions, boolean showThankYou, String thankYouText, boolean hidePowered) {
        return new StudyModal(activity, studyId, questions, showThankYou, thankYouText, hidePowered);
    }

    @SuppressWarnings("unchecked")
    public static StudyModal newInstance(Activity activity, String studyId, List questions, Boolean showThankYou, String thankYouText, Boolean hidePowered) {
        // The list is cast unchecked, so an element that is not a QuestionModel fails only when it
        // is read. A null Boolean counts as false.
        return create(activity, studyId, (List<QuestionModel>) questions, Boolean.TRUE.equals(showThankYou), thankYouText, Boolean.TRUE.equals(hidePowered));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        container = new FrameLayout(getContext());
        setContentView(container);
        Window window = getWindow();
        if (window != null) {
            // Full width and the content's height, anchored to the bottom edge.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.BOTTOM);
        }
        showQuestion(0);
    }

    @Override
    public void show() {
        super.show();
        Plotline.getInstance().setStudyShown(true);
        // PageInspector and ActivityCallback take a shown study off the screen through this.
        PlotlineGlobals.getInstance().studyController.show(this::dismiss);
    }

    @Override
    public void dismiss() {
        // A pending thank-you dismissal is cancelled first, so it cannot run after this one.
        handler.removeCallbacksAndMessages(null);
        // If super.dismiss throws, the exception is logged, so the controller and the shown flag
        // are still reset.
        try {
            super.dismiss();
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        // Clearing the controller's action stops others from closing this dialog again.
        PlotlineGlobals.getInstance().studyController.show(null);
        Plotline.getInstance().setStudyShown(false);
    }

    /** Shows the question at this position; a type ModalBuilder does not know is passed over. */
    public void showQuestion(int position) {
        // Past the end, including an empty question list at position 0, the study finishes.
        if (position >= questions.size()) {
            finish();
            return;
        }
        LinearLayout view = new ModalBuilder(getContext(), position, questions, this, hidePowered).getView();
        // The recursion moves on past each unknown type; if every remaining question is unknown,
        // it reaches finish.
        if (view == null) {
            DebugHelper.log("Unknown question type: " + questions.get(position).type);
            showQuestion(position + 1);
            return;
        }
        container.removeAllViews();
        container.addView(view);
    }

    @Override
    public void onAnswer(String questionId, Integer position, boolean skipped, ArrayList<String> answers) {
        // position must be the index the question view was built with. last marks the response
        // that ends the study: a skip, or an answer at the final index. With 3 questions,
        // answering position 2 sends last as true.
        QuestionModel question = questions.get(position);
        boolean last = skipped || position == questions.size() - 1;
        ApiClient.submitResponse(studyId, questionId, question.questionId, question.type,
                TextUtils.join(",", answers), last, null, null, null);
        if (skipped) {
            // A skip ends the study without the thank-you screen.
            dismiss();
        } else {
            showQuestion(position + 1);
        }
    }

    /** After the last question: the thank-you screen for a while, or straight away closed. */
    public void finish() {
        if (!showThankYou) {
            dismiss();
            return;
        }
        container.removeAllViews();
        LinearLayout layout = new LinearLayout(getContext());
        layout.setGravity(Gravity.CENTER);
        // Colors come from StyleConfig, with the resource color passed as the fallback.
        int background = StyleConfig.parseColor(getContext(), StyleConfig.backgroundColor, R.color.plotline_background);
        layout.setBackground(BackgroundUtils.createRoundedBackground(StyleConfig.backgroundRadius, background));
        // 32 dp converted to pixels for the screen density; 64 px at density 2.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, getContext().getResources().getDisplayMetrics());
        layout.setPadding(padding, padding, padding, padding);
        TextView text = new TextView(getContext());
        text.setText(thankYouText);
        // The size is in sp, so it follows the user's font scale.
        text.setTextSize(18);
        text.setGravity(Gravity.CENTER);
        text.setTextColor(StyleConfig.parseColor(getContext(), StyleConfig.titleColor, R.color.plotline_title));
        layout.addView(text);
        container.addView(layout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Closes after THANK_YOU_MILLIS, 2 seconds; dismiss removes this callback if the study
        // closes sooner.
        handler.postDelayed(this::dismiss, THANK_YOU_MILLIS);
    }
}
