package app.callbacks;

import android.content.Context;

import java.util.List;
import java.util.Set;

import org.json.JSONObject;

import so.plotline.insights.Models.Campaign;
import so.plotline.insights.Track;

/** Track's campaign dispatch, continued on the main thread (kind 0: after the study check). */
public class CampaignDispatchRunnable implements Runnable {
    private final List<Campaign> campaigns;
    private final String eventName;
    private final Set<String> eventNames;
    private final JSONObject eventParams;
    private final Context context;
    private final int kind;

    public CampaignDispatchRunnable(List<Campaign> campaigns, String eventName, Set<String> eventNames,
                                    JSONObject eventParams, Context context, int kind) {
        this.campaigns = campaigns;
        this.eventName = eventName;
        this.eventNames = eventNames;
        this.eventParams = eventParams;
        this.context = context;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 0) {
            Track.dispatchCampaignsAfterStudyCheck(campaigns, eventName, eventNames, eventParams, context);
        }
    }
}
