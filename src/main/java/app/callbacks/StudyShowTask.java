package app.callbacks;

import android.content.Context;

import java.util.List;

import so.plotline.insights.Models.QuestionModel;
import so.plotline.insights.Track;

/** Shows a study from a trigger response once its delay is over. */
public class StudyShowTask implements Runnable {
    private final Context context;
    private final String studyId;
    private final List<QuestionModel> questions;
    private final Boolean showEnd;
    private final String thankYou;
    private final Boolean hidePlotline;

    public StudyShowTask(Context context, String studyId, List<QuestionModel> questions, Boolean showEnd, String thankYou, Boolean hidePlotline) {
        this.context = context;
        this.studyId = studyId;
        this.questions = questions;
        this.showEnd = showEnd;
        this.thankYou = thankYou;
        this.hidePlotline = hidePlotline;
    }

    @Override
    public void run() {
        Track.showStudy(context, studyId, questions, showEnd, thankYou, hidePlotline);
    }
}
