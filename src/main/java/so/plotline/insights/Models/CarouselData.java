package so.plotline.insights.Models;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import so.plotline.insights.FlowViews.WebView.FlowWebView;

/**
 * One element of a step's tree (TEXT, BUTTON, IMAGE, SHAPEABLEIMAGE, LOTTIE, REWARD, VIDEO, WEBVIEW,
 * CONTAINER, GRID, HORIZONTALSCROLL, CAROUSEL), read from its JSON object under the same key names.
 * Sizes are in dp: a width or height of -1 fills the parent and 0 wraps the content. Margins and
 * padding are ordered top, right, bottom, left.
 */
public class CarouselData {
    /** Children of a CONTAINER with this distribution share its width equally. */
    public static final String GROUP_DISTRIBUTE = "DISTRIBUTE";

    public String id = "";
    public String type = "";
    /** Text of TEXT and BUTTON, url of IMAGE, LOTTIE, VIDEO and WEBVIEW. */
    public String content;
    public String alignment = "";
    public String horizontalAlignment = "";
    public String verticalAlignment = "";
    public String orientation = "VERTICAL";
    public String distribution = "";
    public List<CarouselData> children = new ArrayList<>();
    public ElementStyle style = new ElementStyle();
    public float[] margins = new float[4];
    public float[] padding = new float[4];
    public float width = 0;
    public float height = 0;
    public float weight = 0;
    public ButtonAction action = new ButtonAction();
    /** Video settings of a VIDEO element; close button of a full-page step's root. */
    public FlowCloseButton videoSettings = new FlowCloseButton();
    public FlowCloseButton closeButton = new FlowCloseButton();
    public LottieSettings lottie = new LottieSettings();
    public GridSpec grid = new GridSpec();
    public CarouselConfig carouselConfig = new CarouselConfig();
    public VariantState variant;
    /** A WEBVIEW loaded before the step is shown (FlowLoader), then reused by the step's view. */
    public boolean preload = false;
    public transient FlowWebView preloadedWebView;

    public CarouselData() {
    }

    public CarouselData(JSONObject json) {
        id = json.optString("id", "");
        type = json.optString("type", "");
        content = json.optString("content", null);
        alignment = json.optString("alignment", "");
        horizontalAlignment = json.optString("horizontalAlignment", "");
        verticalAlignment = json.optString("verticalAlignment", "");
        orientation = json.optString("orientation", "VERTICAL");
        distribution = json.optString("distribution", "");
        JSONArray kids = json.optJSONArray("children");
        if (kids != null) {
            for (int i = 0; i < kids.length(); i++) {
                JSONObject kid = kids.optJSONObject(i);
                if (kid != null) children.add(new CarouselData(kid));
            }
        }
        if (json.has("style")) style = new ElementStyle(json.optJSONObject("style"));
        margins = floats(json.optJSONArray("margins"), 4);
        padding = floats(json.optJSONArray("padding"), 4);
        width = (float) json.optDouble("width", 0);
        height = (float) json.optDouble("height", 0);
        weight = (float) json.optDouble("weight", 0);
        if (json.optJSONObject("action") != null) action = new ButtonAction(json.optJSONObject("action"));
        if (json.optJSONObject("videoSettings") != null) videoSettings = new FlowCloseButton(json.optJSONObject("videoSettings"));
        if (json.optJSONObject("closeButton") != null) closeButton = new FlowCloseButton(json.optJSONObject("closeButton"));
        if (json.optJSONObject("lottie") != null) lottie = new LottieSettings(json.optJSONObject("lottie"));
        if (json.optJSONObject("grid") != null) grid = new GridSpec(json.optJSONObject("grid"));
        if (json.optJSONObject("carouselConfig") != null) carouselConfig = new CarouselConfig(json.optJSONObject("carouselConfig"));
        if (json.optJSONObject("variant") != null) variant = new VariantState(json.optJSONObject("variant"));
        preload = json.optBoolean("preload", false);
    }

    /** A numeric JSON array as floats, padded with zeros to size; a missing array gives zeros. */
    static float[] floats(JSONArray array, int size) {
        float[] out = new float[size];
        if (array != null) {
            for (int i = 0; i < Math.min(size, array.length()); i++) out[i] = (float) array.optDouble(i, 0);
        }
        return out;
    }
}
