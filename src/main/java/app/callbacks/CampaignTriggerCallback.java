package app.callbacks;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.Set;

import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.Campaign;
import so.plotline.insights.Network.ApiCallback;
import so.plotline.insights.Track;

/** The trigger response is handled on the main thread, where it may show a flow. */
public class CampaignTriggerCallback implements ApiCallback {
    private final List<Campaign> campaigns;
    private final Context context;
    private final Set<String> eventNames;
    private final boolean fromNotificationTap;

    public CampaignTriggerCallback(List<Campaign> campaigns, Context context, Set<String> eventNames, boolean fromNotificationTap) {
        this.campaigns = campaigns;
        this.context = context;
        this.eventNames = eventNames;
        this.fromNotificationTap = fromNotificationTap;
    }

    @Override
    public void onSuccess(JSONObject response) {
        new Handler(Looper.getMainLooper()).post(() ->
                Track.handleTriggerResponse(campaigns, context, eventNames, fromNotificationTap, response));
    }

    @Override
    public void onFailure() {
        DebugHelper.log("Campaign trigger request failed");
    }
}
