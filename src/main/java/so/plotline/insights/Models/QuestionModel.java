/*
 * Turns one survey question's JSON into a flat model, with a default for every missing key and an
 * optional media element. parseList builds each question through the JSON constructor and skips
 * any question that fails. getMockQuestions runs a fixed JSON literal of six questions through
 * parseList. The colour and button-text fields start from preset values that the JSON can
 * override.
 */
package so.plotline.insights.Models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import so.plotline.insights.Helpers.DebugHelper;

/**
 * One survey question as the backend sends it in a study's "questions" array (JSON keys are the
 * field names). `type` picks the view: SCALE_NPS, SMILEY_RATING, MCQ_SINGLE_CHOICE,
 * MCQ_MULTIPLE_CHOICE, TEXT or PROMPT.
 */
public class QuestionModel {
    public String type = "";
    public String questionId = "";
    public String title = "";
    public String description = "";
    public String buttonText = "Submit";
    public String placeholder = "";
    public String imageUrl = "";
    /** dp; 0 keeps the layout's width. */
    public float imageWidth = 0;
    public String lowLabel = "";
    public String highLabel = "";
    public String detractorColor = "#E5484D";
    public String passiveColor = "#F5A524";
    public String promoterColor = "#30A46C";
    public Boolean hideCloseButton = false;
    public boolean required = false;
    /** Choice options {optionId, optionText, icon?{url, size}} or smileys {smiley}. */
    public JSONArray options = new JSONArray();
    public boolean coloredOptions = false;
    public Integer minValue = 0;
    public Integer maxValue = 10;
    public List<String> optionColors = new ArrayList<>();
    public List<String> optionLabels = new ArrayList<>();
    /** Optional media shown above the question (image, video, lottie ...); null = none. */
    public Media element;
    public String content;

    /** A question's media element, with the loader shown while a video prefetches. */
    public static class Media extends CarouselData {
        public MediaStyle mediaStyle = new MediaStyle();

        /**
         * CarouselData parses the rest of the element; only mediaStyle is read here. Without
         * mediaStyle, lottieUrl stays empty and mediaSize stays 0.
         */
        public Media(JSONObject json) {
            super(json);
            JSONObject ms = json.optJSONObject("mediaStyle");
            if (ms != null) {
                mediaStyle.lottieUrl = ms.optString("lottieUrl", "");
                mediaStyle.mediaSize = (float) ms.optDouble("mediaSize", 0);
            }
        }
    }

    public static class MediaStyle {
        public String lottieUrl = "";
        public float mediaSize = 0;
    }

    public QuestionModel() {
    }

    public QuestionModel(JSONObject json) {
        type = json.optString("type", "");
        // Falls back to the id key, then to the empty string, so a question sent with only id
        // still gets a questionId.
        questionId = json.optString("questionId", json.optString("id", ""));
        title = json.optString("title", "");
        description = json.optString("description", "");
        // Fields with a preset pass that preset as the fallback, so a missing buttonText key keeps
        // Submit instead of becoming empty.
        buttonText = json.optString("buttonText", buttonText);
        placeholder = json.optString("placeholder", "");
        imageUrl = json.optString("imageUrl", "");
        imageWidth = (float) json.optDouble("imageWidth", 0);
        lowLabel = json.optString("lowLabel", "");
        highLabel = json.optString("highLabel", "");
        detractorColor = json.optString("detractorColor", detractorColor);
        passiveColor = json.optString("passiveColor", passiveColor);
        promoterColor = json.optString("promoterColor", promoterColor);
        hideCloseButton = json.optBoolean("hideCloseButton", false);
        required = json.optBoolean("required", false);
        // Replaced only when an array is sent, so options is never null and stays an empty array
        // when the key is missing.
        if (json.optJSONArray("options") != null) options = json.optJSONArray("options");
        coloredOptions = json.optBoolean("coloredOptions", false);
        // optInt truncates a fractional value, so a maxValue of 5.7 becomes 5. A missing key keeps
        // the 0 to 10 range.
        minValue = json.optInt("minValue", 0);
        maxValue = json.optInt("maxValue", 10);
        optionColors = strings(json.optJSONArray("optionColors"));
        optionLabels = strings(json.optJSONArray("optionLabels"));
        // element stays null when the key is absent or not an object, which callers read as no
        // media.
        if (json.optJSONObject("element") != null) element = new Media(json.optJSONObject("element"));
        // The null fallback keeps a missing content key apart from an empty one.
        content = json.optString("content", null);
    }

    /**
     * A missing array gives an empty list, so optionColors and optionLabels are never null.
     */
    private static List<String> strings(JSONArray array) {
        List<String> out = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) out.add(array.optString(i));
        }
        return out;
    }

    /** Questions that do not parse are logged and left out. */
    public static List<QuestionModel> parseList(JSONArray array) {
        List<QuestionModel> questions = new ArrayList<>();
        // Expects a non-null array. getJSONObject throws for an entry that is not an object; that
        // entry is logged and dropped while the rest are kept, so the result can be shorter than
        // the input.
        for (int i = 0; i < array.length(); i++) {
            try {
                questions.add(new QuestionModel(array.getJSONObject(i)));
            } catch (JSONException e) {
                DebugHelper.logException(e);
            }
        }
        return questions;
    }

    /** One question of each kind, for Plotline.showMockStudy. */
    public static List<QuestionModel> getMockQuestions() {
        // The literal is parsed again on each call, so every caller gets new models. If it fails
        // to parse, the error is logged and an empty list is returned.
        try {
            return parseList(new JSONArray("["
                    + "{\"questionId\":\"mock-nps\",\"type\":\"SCALE_NPS\",\"title\":\"How likely are you to recommend us to a friend?\","
                    + "\"lowLabel\":\"Not likely\",\"highLabel\":\"Very likely\",\"minValue\":0,\"maxValue\":10,\"coloredOptions\":true},"
                    + "{\"questionId\":\"mock-single\",\"type\":\"MCQ_SINGLE_CHOICE\",\"title\":\"How did you hear about us?\",\"options\":["
                    + "{\"optionId\":\"friends\",\"optionText\":\"Friends\"},{\"optionId\":\"ads\",\"optionText\":\"Ads\"},{\"optionId\":\"store\",\"optionText\":\"App store\"}]},"
                    + "{\"questionId\":\"mock-multi\",\"type\":\"MCQ_MULTIPLE_CHOICE\",\"title\":\"Which features do you use?\",\"required\":true,\"options\":["
                    + "{\"optionId\":\"chat\",\"optionText\":\"Chat\"},{\"optionId\":\"call\",\"optionText\":\"Call\"},{\"optionId\":\"reports\",\"optionText\":\"Reports\"}]},"
                    + "{\"questionId\":\"mock-smiley\",\"type\":\"SMILEY_RATING\",\"title\":\"How was your experience?\",\"options\":["
                    + "{\"smiley\":\"\\uD83D\\uDE1E\"},{\"smiley\":\"\\uD83D\\uDE10\"},{\"smiley\":\"\\uD83D\\uDE42\"},{\"smiley\":\"\\uD83D\\uDE00\"}]},"
                    + "{\"questionId\":\"mock-text\",\"type\":\"TEXT\",\"title\":\"Anything else to tell us?\",\"placeholder\":\"Type here\",\"required\":true},"
                    + "{\"questionId\":\"mock-prompt\",\"type\":\"PROMPT\",\"title\":\"Thanks for trying the mock study\",\"buttonText\":\"Done\"}]"));
        } catch (JSONException e) {
            DebugHelper.logException(e);
            return new ArrayList<>();
        }
    }
}
