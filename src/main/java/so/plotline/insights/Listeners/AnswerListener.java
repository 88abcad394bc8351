package so.plotline.insights.Listeners;

import java.util.ArrayList;

/**
 * Receives one survey question's result: the question's id, its position in the study, whether it
 * was closed without an answer, and the answer values (option ids, text or rating).
 */
public interface AnswerListener {
    void onAnswer(String questionId, Integer position, boolean skipped, ArrayList<String> answers);
}
