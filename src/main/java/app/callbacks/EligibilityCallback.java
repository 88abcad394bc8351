package app.callbacks;

import android.content.Context;

import java.util.List;
import java.util.Set;

import org.json.JSONObject;

import so.plotline.insights.Models.Campaign;
import so.plotline.insights.Track;

/** The eligible campaigns of one tracked event go on to the trigger request. */
public class EligibilityCallback implements Campaign.EligibilityListener {
    private final String eventName;
    private final Set<String> eventNames;
    private final JSONObject eventParams;
    private final Context context;

    public EligibilityCallback(String eventName, Set<String> eventNames, JSONObject eventParams, Context context) {
        this.eventName = eventName;
        this.eventNames = eventNames;
        this.eventParams = eventParams;
        this.context = context;
    }

    @Override
    public void onResult(List<Campaign> eligible, List<String> eligibleIds) {
        Track.triggerCampaigns(eventName, eventNames, eventParams, context, eligible, eligibleIds);
    }
}
