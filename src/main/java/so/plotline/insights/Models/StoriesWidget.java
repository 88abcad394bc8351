package so.plotline.insights.Models;

import org.json.JSONObject;

/**
 * The stored data of one PlotlineWidget (the `widgetData` JSON that the backend sends for an
 * element id): a DEFAULT widget shows `flowStep`, a STORIES widget shows `storiesData`.
 * Refresh interval in ms.
 */
public class StoriesWidget {
    public String widgetId;
    public String widgetType = "DEFAULT";
    public String elementId;
    public String animationUrl = "";
    public boolean refreshEnabled = false;
    public int refreshIntervalMillis = 0;
    public FlowStep flowStep;
    public StoriesData storiesData = new StoriesData();
    /** Sent back with the widget's show and click events. */
    public JSONObject widgetData;

    public StoriesWidget() {
    }

    public StoriesWidget(JSONObject json) {
        widgetId = json.optString("widgetId", null);
        widgetType = json.optString("widgetType", "DEFAULT");
        elementId = json.optString("elementId", null);
        animationUrl = json.optString("animationUrl", "");
        refreshEnabled = json.optBoolean("refreshEnabled", false);
        refreshIntervalMillis = json.optInt("refreshIntervalMillis", 0);
        if (json.optJSONObject("flowStep") != null) {
            flowStep = new FlowStep(json.optJSONObject("flowStep"));
            // The widget's step belongs to the widget's element unless it names another.
            if (flowStep.elementId == null) flowStep.elementId = elementId;
        }
        if (json.optJSONObject("storiesData") != null) storiesData = new StoriesData(json.optJSONObject("storiesData"));
        widgetData = json;
    }
}
