package so.plotline.insights.Models;

import org.json.JSONObject;

/** A survey campaign; its questions come with the trigger response. */
public class StudyCampaign extends Campaign {
    public StudyCampaign(JSONObject json) {
        super(json);
        type = "STUDY";
    }
}
