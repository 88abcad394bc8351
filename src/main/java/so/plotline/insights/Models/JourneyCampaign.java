package so.plotline.insights.Models;

import org.json.JSONObject;

/** A journey: a chain of flows that the backend hands out one node at a time. */
public class JourneyCampaign extends Campaign {
    public JourneyCampaign(JSONObject json) {
        super(json);
        type = "JOURNEY";
    }
}
