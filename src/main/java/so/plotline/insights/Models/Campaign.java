package so.plotline.insights.Models;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import so.plotline.insights.Database.Attribute;
import so.plotline.insights.Database.Event;
import so.plotline.insights.Database.UserDatabase;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Identify;
import so.plotline.insights.Plotline;
import so.plotline.insights.Tasks.FilterEvaluator;

/**
 * A campaign of the init config: a flow, a study or a journey, with the events that trigger it and
 * the client rules (property filters over the user's attributes) that it needs to be shown.
 */
public class Campaign {
    public String id = "";
    public String type = "";
    public Set<String> triggerEvents = new HashSet<>();
    public boolean isLimitExempt = false;
    public JSONObject labels;
    /** Property filters on the user's attributes; null when the campaign has none. */
    public JSONArray clientRules;

    public interface EligibilityListener {
        void onResult(List<Campaign> eligible, List<String> eligibleIds);
    }

    public interface DecisionListener {
        void onResult(List<Campaign> yes, List<Campaign> no);
    }

    public Campaign() {
    }

    public Campaign(JSONObject json) {
        id = json.optString("id", "");
        type = json.optString("type", "");
        triggerEvents.addAll(FlowStep.strings(json.optJSONArray("triggerEvents")));
        isLimitExempt = json.optBoolean("isLimitExempt", false);
        labels = json.optJSONObject("labels");
        clientRules = json.optJSONArray("clientRules");
    }

    /**
     * A campaign is eligible when its type is not disabled and its client rules hold for the
     * user's stored attributes. The attributes are read off the main thread; the listener is
     * called on the main thread.
     */
    public static void checkEligibility(List<Campaign> campaigns, EligibilityListener listener) {
        List<Campaign> copy = new ArrayList<>(campaigns);
        Identify.executor.execute(() -> {
            List<Campaign> eligible = new ArrayList<>();
            List<String> ids = new ArrayList<>();
            for (Campaign c : copy) {
                if (c.isEligible()) {
                    eligible.add(c);
                    ids.add(c.id);
                }
            }
            new Handler(Looper.getMainLooper()).post(() -> listener.onResult(eligible, ids));
        });
    }

    /**
     * A decision flow is decided "yes" once every event of its trigger conditions has been
     * tracked by the user, else "no".
     */
    public static void evaluateDecisions(List<Campaign> campaigns, DecisionListener listener) {
        List<Campaign> yes = new ArrayList<>();
        List<Campaign> no = new ArrayList<>();
        for (Campaign c : campaigns) {
            List<String> conditions = c instanceof FlowCampaign ? ((FlowCampaign) c).triggerConditions : new ArrayList<>();
            boolean done = !conditions.isEmpty();
            try {
                UserDatabase db = Plotline.getInstance().getDb();
                List<Event> seen = db == null ? new ArrayList<>() : db.eventDao().findByNames(conditions);
                done = done && seen.size() == new HashSet<>(conditions).size();
            } catch (Exception e) {
                DebugHelper.logException(e);
                done = false;
            }
            (done ? yes : no).add(c);
        }
        listener.onResult(yes, no);
    }

    public boolean isEligible() {
        if (Plotline.getInstance().getDisabledStepTypes().contains(type)) return false;
        if (clientRules == null || clientRules.length() == 0) return true;
        try {
            JSONObject attributes = new JSONObject();
            UserDatabase db = Plotline.getInstance().getDb();
            if (db != null) {
                List<String> names = new ArrayList<>();
                for (int i = 0; i < clientRules.length(); i++) {
                    JSONObject rule = clientRules.optJSONObject(i);
                    if (rule != null && rule.has("property")) names.add(rule.getString("property"));
                }
                for (Attribute a : db.attributeDao().findByNames(names)) {
                    attributes.put(a.attributeName, a.attributeValue);
                }
            }
            JSONObject filter = new JSONObject().put("type", "COMPOSITE_CODE_EVENT").put("name", id)
                    .put("propertyFilters", clientRules);
            return FilterEvaluator.matchesComposite(filter, attributes);
        } catch (Exception e) {
            DebugHelper.logException(e);
            return false;
        }
    }

    static void index(Map<String, Set<String>> byEvent, Campaign c) {
        for (String event : c.triggerEvents) {
            Set<String> ids = byEvent.get(event);
            if (ids == null) {
                ids = new HashSet<>();
                byEvent.put(event, ids);
            }
            ids.add(c.id);
        }
    }
}
