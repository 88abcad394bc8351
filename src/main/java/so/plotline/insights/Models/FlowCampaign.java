/*
 * Reads a flow campaign from JSON on top of the common Campaign fields, then builds its steps. The
 * constructor fills the flow's own fields first and calls setSteps last, because each step borrows
 * the flow's id and journey id when it has none. FlowStore calls setSteps again when a trigger
 * response brings steps, replacing the list.
 */
package so.plotline.insights.Models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A flow: its steps (empty until the trigger response brings them), what triggers it (events, or
 * a page and an element on it) and how it is reported.
 */
public class FlowCampaign extends Campaign {
    public List<FlowStep> steps = new ArrayList<>();
    public String journeyId;
    public String flowType = "";
    public String reportKey = "";
    public boolean persistent = false;
    public String triggerType = "EVENT";
    public List<String> triggerPages = new ArrayList<>();
    public List<String> triggerConditions = new ArrayList<>();
    public String eligibilityCheck = "FE";
    public String clientElementId = "";
    public String clientFragmentId = "";
    public ClientElementSelector elementSelector;
    public JSONArray visibilityOption;
    public boolean repeatTrigger = false;

    public FlowCampaign(JSONObject json) {
        super(json);
        type = "FLOW";
        String flowId = json.optString("flowId", "");
        // A flow given only a flowId uses it as its id, so its steps and FlowStore's maps key it
        // the same way.
        if (id.isEmpty()) id = flowId;
        journeyId = json.optString("journeyId", null);
        flowType = json.optString("flowType", "");
        reportKey = json.optString("reportKey", "");
        persistent = json.optBoolean("persistent", false);
        triggerType = json.optString("triggerType", "EVENT");
        triggerPages = FlowStep.strings(json.optJSONArray("triggerPages"));
        triggerConditions = FlowStep.strings(json.optJSONArray("triggerConditions"));
        eligibilityCheck = json.optString("eligibilityCheck", "FE");
        clientElementId = json.optString("clientElementId", "");
        clientFragmentId = json.optString("clientFragmentId", "");
        if (json.optJSONObject("elementSelector") != null) {
            elementSelector = new ClientElementSelector(json.optJSONObject("elementSelector"));
        }
        visibilityOption = json.optJSONArray("visibilityOption");
        repeatTrigger = json.optBoolean("repeatTrigger", false);
        setSteps(json.optJSONArray("flowSteps"));
    }

    public void setSteps(JSONArray flowSteps) {
        // A fresh list is made instead of clearing the old one, so any list a caller already holds
        // keeps its steps; a null array leaves the flow with no steps.
        steps = new ArrayList<>();
        if (flowSteps == null) return;
        for (int i = 0; i < flowSteps.length(); i++) {
            JSONObject s = flowSteps.optJSONObject(i);
            if (s == null) continue;
            FlowStep step = new FlowStep(s);
            if (step.flowId.isEmpty()) step.flowId = id;
            // Example: in a flow with id f1 and no journeyId, a step lacking both keys gets flowId
            // f1 and journeyId "".
            if (step.journeyId == null) step.journeyId = journeyId == null ? "" : journeyId;
            steps.add(step);
        }
    }
}
