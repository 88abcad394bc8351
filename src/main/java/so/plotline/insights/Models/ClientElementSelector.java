package so.plotline.insights.Models;

import org.json.JSONObject;

/** Finds an element by a query rather than by its id: {"type", "query", "text"}. */
public class ClientElementSelector {
    public String type = "";
    public String query = "";
    public String text = "";

    public ClientElementSelector(JSONObject json) {
        type = json.optString("type", "");
        query = json.optString("query", "");
        text = json.optString("text", "");
    }

    public static boolean isValid(ClientElementSelector selector) {
        return selector != null && !selector.type.isEmpty() && (!selector.query.isEmpty() || !selector.text.isEmpty());
    }
}
