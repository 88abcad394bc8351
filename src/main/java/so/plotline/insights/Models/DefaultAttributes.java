/*
 * Collects the host's default attributes as string values under fixed keys in one JSON object;
 * toJSON hands out that same object rather than a copy, so setters called later change what it
 * returns.
 */
package so.plotline.insights.Models;

import org.json.JSONException;
import org.json.JSONObject;

/** Attributes the host sets once (Plotline.setDefaultAttributes); sent with the init request. */
public class DefaultAttributes {
    private final JSONObject values = new JSONObject();

    public void setPropertyId(String v) { put("propertyId", v); }

    public void setUserId(String v) { put("userId", v); }

    public void setSessionId(String v) { put("sessionId", v); }

    public void setFirstSource(String v) { put("firstSource", v); }

    public void setLanguage(String v) { put("language", v); }

    public JSONObject toJSON() {
        return values;
    }

    private void put(String key, String value) {
        try {
            values.put(key, value);
        } catch (JSONException ignored) {
        }
    }
}
