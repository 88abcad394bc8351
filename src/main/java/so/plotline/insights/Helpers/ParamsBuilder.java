package so.plotline.insights.Helpers;

import org.json.JSONException;
import org.json.JSONObject;

/** Builds the parameters of an internal analytics event from key, value pairs. */
public class ParamsBuilder {
    /** A trailing key without a value is dropped; a null value leaves its key out. */
    public static JSONObject build(String... keysAndValues) {
        JSONObject params = new JSONObject();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            try {
                params.put(keysAndValues[i], keysAndValues[i + 1]);
            } catch (JSONException e) {
                DebugHelper.logException(e);
            }
        }
        return params;
    }
}
