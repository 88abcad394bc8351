package so.plotline.insights.Models;

import org.json.JSONObject;

/**
 * A REWARD element's variants: the fallback shows until the reward callback registered under
 * `key` fires, then the primary one (or the primary one at once when `primary` is set).
 */
public class VariantState {
    public String key;
    public boolean primary = false;

    public VariantState() {
    }

    public VariantState(JSONObject json) {
        key = json.optString("key", null);
        primary = json.optBoolean("primary", false);
    }
}
