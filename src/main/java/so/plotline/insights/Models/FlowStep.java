package so.plotline.insights.Models;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * One step of a flow, read from its JSON object (the `flowSteps` items of a trigger response, the
 * `flowStep` of a widget) under the same key names. `type` picks the presenter: MODAL, BOTTOMSHEET,
 * FULLPAGE / FULLPAGEMODAL, COACHMARK, BADGE, TOOLTIP, PIPVIDEO, WIDGET. `element` is the tree that
 * FlowViewFactory renders.
 */
public class FlowStep {
    /** Step types that are drawn at an element of the page, so they wait for its position. */
    public static final Collection<String> TYPES_ELEMENT = Arrays.asList("COACHMARK", "BADGE", "TOOLTIP");

    public String id = "";
    public String type = "";
    public String flowId = "";
    public String journeyId;
    /** The widget's element id (WIDGET steps). */
    public String elementId;
    public List<String> pages = new ArrayList<>();
    public List<String> journeyPages = new ArrayList<>();
    public String clientElementId = "";
    public String clientFragmentId = "";
    public ClientElementSelector elementSelector;
    public JSONArray visibilityOption;
    public boolean fixedPosition = false;
    public boolean trackElement = false;
    public Placement placement = new Placement();
    /**
     * -1: back and outside taps do not close the step (only its buttons do); 0: a badge reports
     * itself closed as soon as it is shown, so the flow goes on; 1 (default): the step can be
     * cancelled.
     */
    public Integer dismissBehaviour = 1;
    public CarouselData element = new CarouselData();
    public boolean showClose = false;
    public String closeColor;
    public float closeSize = 16;
    public float closePadding = 4;
    public boolean scrollable = false;
    public String audioUrl = "";
    public boolean audioDisabled = false;
    public boolean loopAudio = false;
    public Properties properties = new Properties();
    /** Attributes whose values fill the {{name}} placeholders of the step's texts. */
    public List<String> attributeNames = new ArrayList<>();
    public Map<String, String> variables = new HashMap<>();

    /** Where a step is drawn at its element: automatically, or at the side named in `manual`. */
    public static class Placement {
        public boolean auto = true;
        public String manual = "";
    }

    /** Badge and bottom-sheet settings: offsets and peek height in dp, badge number, colours. */
    public static class Properties {
        public float horizontalOffset = 0;
        public float verticalOffset = 0;
        public float peekHeight = 0;
        public String number = "";
        public ElementStyle style = new ElementStyle();
    }

    public FlowStep() {
    }

    public FlowStep(JSONObject json) {
        id = json.optString("id", "");
        type = json.optString("type", "");
        flowId = json.optString("flowId", "");
        journeyId = json.optString("journeyId", null);
        elementId = json.optString("elementId", null);
        pages = strings(json.optJSONArray("pages"));
        journeyPages = strings(json.optJSONArray("journeyPages"));
        clientElementId = json.optString("clientElementId", "");
        clientFragmentId = json.optString("clientFragmentId", "");
        if (json.optJSONObject("elementSelector") != null) {
            elementSelector = new ClientElementSelector(json.optJSONObject("elementSelector"));
        }
        visibilityOption = json.optJSONArray("visibilityOption");
        fixedPosition = json.optBoolean("fixedPosition", false);
        trackElement = json.optBoolean("trackElement", false);
        JSONObject place = json.optJSONObject("placement");
        if (place != null) {
            placement.auto = place.optBoolean("auto", true);
            placement.manual = place.optString("manual", "");
        }
        dismissBehaviour = json.optInt("dismissBehaviour", 1);
        if (json.optJSONObject("element") != null) element = new CarouselData(json.optJSONObject("element"));
        showClose = json.optBoolean("showClose", false);
        closeColor = json.optString("closeColor", null);
        closeSize = (float) json.optDouble("closeSize", closeSize);
        closePadding = (float) json.optDouble("closePadding", closePadding);
        scrollable = json.optBoolean("scrollable", false);
        audioUrl = json.optString("audioUrl", "");
        audioDisabled = json.optBoolean("audioDisabled", false);
        loopAudio = json.optBoolean("loopAudio", false);
        JSONObject props = json.optJSONObject("properties");
        if (props != null) {
            properties.horizontalOffset = (float) props.optDouble("horizontalOffset", 0);
            properties.verticalOffset = (float) props.optDouble("verticalOffset", 0);
            properties.peekHeight = (float) props.optDouble("peekHeight", 0);
            properties.number = props.optString("number", "");
            if (props.optJSONObject("style") != null) properties.style = new ElementStyle(props.optJSONObject("style"));
        }
        attributeNames = strings(json.optJSONArray("attributeNames"));
        JSONObject vars = json.optJSONObject("variables");
        if (vars != null) {
            Iterator<String> keys = vars.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                variables.put(key, vars.optString(key));
            }
        }
    }

    static List<String> strings(JSONArray array) {
        List<String> out = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) out.add(array.optString(i));
        }
        return out;
    }
}
