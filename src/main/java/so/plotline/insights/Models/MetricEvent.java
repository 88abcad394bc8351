package so.plotline.insights.Models;

import org.json.JSONObject;

/** A tracked event kept for the batch upload: {"eventName", "properties"}. */
public class MetricEvent {
    public String name;
    public JSONObject properties;

    public MetricEvent(JSONObject json) {
        name = json.optString("eventName");
        properties = json.optJSONObject("properties");
        if (properties == null) properties = new JSONObject();
    }
}
