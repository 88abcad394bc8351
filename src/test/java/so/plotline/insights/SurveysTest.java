/*
 * Tests the study modals against a backend built from DATA. DATA holds one study, triggered by the
 * event Order Rated, that asks six questions of different kinds and ends on a thank-you screen.
 * setUp writes DATA to a temporary file, starts the server, initialises the SDK and waits for it.
 * tearDown resets the static title color and dismisses any active study before logging out, so
 * neither styling nor an open study carries over. Each question is read as child 0 of the modal's
 * container and answered, then main-looper time is advanced so the next question can replace it;
 * the answers are finally checked at /v1/responses.
 */
package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static so.plotline.insights.PlotlineEngineTest.await;
import static so.plotline.insights.PlotlineEngineTest.hasText;

import android.app.Activity;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import plotline.backend.BackendServer;
import so.plotline.insights.Helpers.StyleConfig;
import so.plotline.insights.Modal.MultiChoiceView;
import so.plotline.insights.Modal.OpenTextModal;
import so.plotline.insights.Modal.PromptModal;
import so.plotline.insights.Modal.RatingView;
import so.plotline.insights.Modal.SingleChoiceModal;
import so.plotline.insights.Modal.SmileyRatingView;
import so.plotline.insights.Modal.StudyModal;
import so.plotline.insights.Models.QuestionModel;

/** A study triggered by an event, each question kind answered, the answers at the backend. */
@RunWith(RobolectricTestRunner.class)
public class SurveysTest {
    static final String DATA = "{\"apiKey\":\"demo-key\",\"config\":{\"metricEventsType\":\"ALL\",\"metricEvents\":[]},"
            + "\"studies\":[{\"id\":\"study-1\",\"type\":\"STUDY\",\"triggerEvents\":[\"Order Rated\"],\"showThankYouScreen\":true,"
            + "\"thankYouScreenText\":\"Thanks a lot!\",\"delay\":0,\"questions\":["
            + "{\"questionId\":\"q-nps\",\"type\":\"SCALE_NPS\",\"title\":\"Recommend us?\",\"lowLabel\":\"No\",\"highLabel\":\"Yes\"},"
            + "{\"questionId\":\"q-smiley\",\"type\":\"SMILEY_RATING\",\"title\":\"Mood?\",\"options\":[{\"smiley\":\"a\"},{\"smiley\":\"b\"},{\"smiley\":\"c\"}]},"
            + "{\"questionId\":\"q-single\",\"type\":\"MCQ_SINGLE_CHOICE\",\"title\":\"Where from?\",\"options\":"
            + "[{\"optionId\":\"ads\",\"optionText\":\"Ads\"},{\"optionId\":\"friends\",\"optionText\":\"Friends\"}]},"
            + "{\"questionId\":\"q-multi\",\"type\":\"MCQ_MULTIPLE_CHOICE\",\"title\":\"Features?\",\"required\":true,\"options\":"
            + "[{\"optionId\":\"chat\",\"optionText\":\"Chat\"},{\"optionId\":\"call\",\"optionText\":\"Call\"},{\"optionId\":\"news\",\"optionText\":\"News\"}]},"
            + "{\"questionId\":\"q-text\",\"type\":\"TEXT\",\"title\":\"Anything else?\",\"required\":true},"
            + "{\"questionId\":\"q-prompt\",\"type\":\"PROMPT\",\"title\":\"All done\",\"buttonText\":\"Finish\"}]}],"
            + "\"flows\":[],\"journeys\":[],\"widgets\":[],\"featureFlags\":[]}";

    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private BackendServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        Plotline.instance = null;
        File data = folder.newFile("backend.json");
        Files.write(data.toPath(), DATA.getBytes("UTF-8"));
        server = new BackendServer(0, data);
        server.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Plotline.init(activity, "demo-key", "user-1", server.endpoint());
        await("init", () -> Plotline.getInstance().getInitialized());
    }

    @After
    public void tearDown() {
        StyleConfig.titleColor = null;
        ActivityCallback.dismissActiveStudy();
        Plotline.logout(activity);
        server.stop();
    }

    private static View question(StudyModal modal) {
        return modal.container.getChildAt(0);
    }

    /**
     * Advances 600 ms of main-looper time after the click so that the step to the next question
     * runs; each following question(modal) call relies on this.
     */
    private static void tapAndWait(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    @Test
    public void studyFromTriggerAnswersEveryKindAndThanks() throws Exception {
        Plotline.track("Order Rated");
        await("study shown", () -> ShadowDialog.getLatestDialog() instanceof StudyModal && ShadowDialog.getLatestDialog().isShowing());
        StudyModal modal = (StudyModal) ShadowDialog.getLatestDialog();
        assertTrue(Plotline.isPlotlineVisible());

        RatingView nps = (RatingView) question(modal);
        LinearLayout cells = nps.findViewById(R.id.ll_ratings);
        // An NPS scale has 11 cells, for 0 to 10, so child 9 answers 9, as the expected responses
        // confirm.
        assertEquals(11, cells.getChildCount());
        tapAndWait(cells.getChildAt(9));

        SmileyRatingView smiley = (SmileyRatingView) question(modal);
        // Child 2 of the smiley row is reported as value 2, its position.
        tapAndWait(((LinearLayout) smiley.findViewById(R.id.ll_ratings)).getChildAt(2));

        SingleChoiceModal single = (SingleChoiceModal) question(modal);
        LinearLayout singleOptions = single.findViewById(R.id.options_layout);
        // The second option is Friends, which is reported by its optionId, friends.
        tapAndWait(singleOptions.getChildAt(1).findViewById(R.id.ll_option));

        // A required question keeps its submit disabled until something is chosen.
        MultiChoiceView multi = (MultiChoiceView) question(modal);
        TextView multiSubmit = multi.findViewById(R.id.finish_button);
        assertFalse(multiSubmit.isEnabled());
        LinearLayout multiOptions = multi.findViewById(R.id.options_layout);
        // Clicking an option here only toggles it, unlike the questions above, which advance on
        // tap; this question needs its submit button.
        multiOptions.getChildAt(0).findViewById(R.id.ll_option).performClick();
        multiOptions.getChildAt(2).findViewById(R.id.ll_option).performClick();
        assertTrue(multiSubmit.isEnabled());
        // Chat and News, children 0 and 2, are sent as their ids joined by a comma in that order:
        // chat,news.
        tapAndWait(multiSubmit);

        OpenTextModal text = (OpenTextModal) question(modal);
        TextView textSubmit = text.findViewById(R.id.finish_button);
        EditText field = text.findViewById(R.id.open_text);
        assertFalse(textSubmit.isEnabled());
        // Text made only of spaces keeps submit disabled, while any non-blank text enables it.
        field.setText("   ");
        assertFalse(textSubmit.isEnabled());
        field.setText("Great app");
        assertTrue(textSubmit.isEnabled());
        tapAndWait(textSubmit);

        PromptModal prompt = (PromptModal) question(modal);
        tapAndWait(prompt.findViewById(R.id.finish_button));

        // After the last question the modal stays open on the thank-you text until
        // THANK_YOU_MILLIS of looper time have passed.
        assertTrue(modal.isShowing());
        assertTrue(hasText(modal.container, "Thanks a lot!"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(StudyModal.THANK_YOU_MILLIS));
        assertFalse(modal.isShowing());
        assertFalse(Plotline.isPlotlineVisible());

        // There is one response per question, in question order; only the last has isLast true,
        // and the PROMPT's value is SUBMIT.
        await("responses", () -> server.requests("/v1/responses").size() == 6);
        List<JSONObject> responses = server.requests("/v1/responses");
        String[][] expected = {{"q-nps", "9"}, {"q-smiley", "2"}, {"q-single", "friends"},
                {"q-multi", "chat,news"}, {"q-text", "Great app"}, {"q-prompt", "SUBMIT"}};
        for (int i = 0; i < expected.length; i++) {
            JSONObject r = responses.get(i);
            assertEquals("study-1", r.getString("campaignId"));
            assertEquals(expected[i][0], r.getString("itemId"));
            assertEquals(expected[i][1], r.getString("value"));
            assertEquals(i == expected.length - 1, r.getBoolean("isLast"));
        }
    }

    @Test
    public void smileyOptionWithoutItsStringIsAnEmptyCell() throws Exception {
        QuestionModel question = new QuestionModel(new JSONObject(
                "{\"questionId\":\"q\",\"type\":\"SMILEY_RATING\",\"title\":\"Mood?\",\"options\":[{\"smiley\":\"a\"},{}]}"));
        // The view is built directly with a no-op answer callback. An option without a smiley
        // still gets a cell, with empty text, so the row keeps one cell per option.
        SmileyRatingView smiley = new SmileyRatingView(activity, 0, List.of(question), (id, position, skipped, answers) -> { }, false);
        LinearLayout row = smiley.findViewById(R.id.ll_ratings);
        assertEquals(2, row.getChildCount());
        assertEquals("", ((TextView) row.getChildAt(1)).getText().toString());
    }

    @Test
    public void setColorAfterInitAppliesAllItsKeys() throws Exception {
        // The config's colors (no studyOptionStyle), then the host's own keys.
        Plotline.setColor(new JSONObject().put("title", "#FF0000"));
        // A second setColor call applies its own keys, and the numeric values are read back
        // straight from StyleConfig's static fields.
        Plotline.setColor(new JSONObject().put("backgroundRadius", 24).put("buttonWidth", 200).put("poweredFontSize", 11));
        assertEquals(24, StyleConfig.backgroundRadius);
        assertEquals(200, StyleConfig.buttonWidth);
        assertEquals(11f, StyleConfig.poweredFontSize, 0);
    }

    @Test
    public void closingAQuestionEndsTheStudy() throws Exception {
        // Set before the mock study is shown, so the question title is drawn in red.
        Plotline.setColor(new JSONObject().put("title", "#FF0000"));
        Plotline.showMockStudy(activity);
        StudyModal modal = (StudyModal) ShadowDialog.getLatestDialog();
        assertTrue(modal.isShowing());
        TextView title = question(modal).findViewById(R.id.question_text);
        assertEquals(Color.RED, title.getCurrentTextColor());
        // Closing one question ends the whole study: the modal hides and one response is sent for
        // campaign mockStudy with an empty value and isLast true.
        question(modal).findViewById(R.id.close_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(modal.isShowing());
        assertFalse(Plotline.isPlotlineVisible());
        await("skip sent", () -> server.requests("/v1/responses").size() == 1);
        JSONObject r = server.requests("/v1/responses").get(0);
        assertEquals("mockStudy", r.getString("campaignId"));
        assertEquals("", r.getString("value"));
        assertTrue(r.getBoolean("isLast"));
    }
}
