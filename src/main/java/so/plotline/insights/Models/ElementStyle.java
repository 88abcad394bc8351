package so.plotline.insights.Models;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The style of one element of a step (and the study styles of StyleConfig), read from its JSON
 * object under the same key names. Colours are hex strings ("#RRGGBB" or "#AARRGGBB"); sizes are
 * in dp, text sizes in sp. A missing text size, letter spacing or stroke width stays null.
 */
public class ElementStyle implements Cloneable {
    public String backgroundColor;
    public String textColor;
    public String strokeColor;
    public String highlightColor;
    public String selectedTextColor;
    public String descriptionColor;
    public String buttonBackgroundColor;
    /** Background media: its url, and its kind ("IMAGE", "LOTTIE", "GIF"); "" when none. */
    public String backgroundUrl = "";
    public String backgroundType = "";
    /** How the background media is scaled: "FILL" (centre crop), "FIT" (fit centre) or "STRETCH". */
    public String backgroundScale = "";
    public String fontFamily;
    public String fontWeight;
    public Integer cornerRadius = 0;
    public Integer strokeWidth;
    public Float textSize;
    public Float letterSpacing;
    public int maxLines = 0;
    public List<String> textStyles = new ArrayList<>();
    /** BUTTON text drawn on a background image instead of a plain styled text view. */
    public boolean customBackground = false;
    /** Option rows of a study: their corner radius. */
    public int buttonTextColor = 0;

    public ElementStyle() {
    }

    public ElementStyle(JSONObject json) {
        if (json == null) return;
        backgroundColor = json.optString("backgroundColor", null);
        textColor = json.optString("textColor", null);
        strokeColor = json.optString("strokeColor", null);
        highlightColor = json.optString("highlightColor", null);
        selectedTextColor = json.optString("selectedTextColor", null);
        descriptionColor = json.optString("descriptionColor", null);
        buttonBackgroundColor = json.optString("buttonBackgroundColor", null);
        backgroundUrl = json.optString("backgroundUrl", "");
        backgroundType = json.optString("backgroundType", "");
        backgroundScale = json.optString("backgroundScale", "");
        fontFamily = json.optString("fontFamily", null);
        fontWeight = json.optString("fontWeight", null);
        cornerRadius = json.optInt("cornerRadius", 0);
        if (json.has("strokeWidth")) strokeWidth = json.optInt("strokeWidth");
        if (json.has("textSize")) textSize = (float) json.optDouble("textSize");
        if (json.has("letterSpacing")) letterSpacing = (float) json.optDouble("letterSpacing");
        maxLines = json.optInt("maxLines", 0);
        customBackground = json.optBoolean("customBackground", false);
        buttonTextColor = json.optInt("buttonTextColor", 0);
        JSONArray styles = json.optJSONArray("textStyles");
        if (styles != null) {
            for (int i = 0; i < styles.length(); i++) textStyles.add(styles.optString(i));
        }
    }

    /** The background media url, "" when the element has none. */
    public String backgroundMedia() {
        return backgroundUrl == null ? "" : backgroundUrl;
    }

    @Override
    public ElementStyle clone() {
        try {
            ElementStyle copy = (ElementStyle) super.clone();
            copy.textStyles = new ArrayList<>(textStyles);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
