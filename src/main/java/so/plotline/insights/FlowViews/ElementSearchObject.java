/*
 * Describes one element a flow waits for, by flow, page, fragment and element id or by a selector,
 * plus an optional margin filter and two flags. getSearchId joins these fields into a
 * colon-separated key. toJSON and the JSON constructor carry the ids, the active flag and the
 * margin filter, but not the repeat flag or the selector, so an object rebuilt from JSON has
 * repeatTrigger false and a null selector.
 */
package so.plotline.insights.FlowViews;

import org.json.JSONArray;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.ClientElementSelector;

public class ElementSearchObject {

    public boolean isActiveFlow = false;
    public boolean repeatTrigger = false;

    public String flowId;
    public String clientPageId;
    public String clientFragmentId;
    public String clientElementId;
    public JSONArray marginFilter;
    public ClientElementSelector clientElementSelector;

    public ElementSearchObject(String flowId,
                               String clientPageId,
                               String clientFragmentId,
                               String clientElementId,
                               JSONArray marginFilter,
                               ClientElementSelector clientElementSelector) {
        this.flowId = flowId;
        this.clientPageId = clientPageId;
        this.clientFragmentId = clientFragmentId;
        this.clientElementId = clientElementId;
        this.marginFilter = marginFilter;
        this.clientElementSelector = clientElementSelector;
    }

    public boolean getActiveFlow() {
        return isActiveFlow;
    }

    public boolean getRepeatTrigger() {
        return repeatTrigger;
    }

    /**
     * Without a valid selector the key ends in the element id, so flow f1, page home, fragment
     * main and element btn give f1:home:main:btn; with a valid selector the selector's text, type
     * and query replace the element id.
     */
    public String getSearchId() {
        String searchId = flowId + ":" + clientPageId + ":" + clientFragmentId;
        if (!ClientElementSelector.isValid(clientElementSelector)) {
            return searchId + ":" + clientElementId;
        }
        return searchId + ":" + clientElementSelector.text + ":" + clientElementSelector.type + ":" + clientElementSelector.query;
    }

    public void setActiveFlow(boolean activeFlow) {
        isActiveFlow = activeFlow;
    }

    public void setRepeatTrigger(boolean repeatTrigger) {
        this.repeatTrigger = repeatTrigger;
    }

    public JSONObject toJSON() {
        JSONObject obj = new JSONObject();
        try {
            // JSONObject.put with a null value removes the key, so a null id written here makes
            // the JSON constructor fail when it reads that key back.
            obj.put("flowId", this.flowId);
            obj.put("clientPageId", this.clientPageId);
            obj.put("clientFragmentId", this.clientFragmentId);
            obj.put("clientElementId", this.clientElementId);
            obj.put("isActiveFlow", this.isActiveFlow);
            obj.put("marginFilter", this.marginFilter);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        return obj;
    }

    /**
     * Keys are read in order; a missing required key throws, is logged, and leaves that field and
     * those after it at their defaults. marginFilter is optional and stays null when absent.
     */
    public ElementSearchObject(JSONObject jsonObject) {
        try {
            this.flowId = jsonObject.getString("flowId");
            this.clientPageId = jsonObject.getString("clientPageId");
            this.clientFragmentId = jsonObject.getString("clientFragmentId");
            this.clientElementId = jsonObject.getString("clientElementId");
            this.isActiveFlow = jsonObject.getBoolean("isActiveFlow");
            if (jsonObject.has("marginFilter")) {
                this.marginFilter = jsonObject.getJSONArray("marginFilter");
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }
}
