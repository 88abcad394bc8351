package so.plotline.insights.Listeners;

import org.json.JSONObject;

/** Gets the SDK's own analytics events (study shown, target group assigned...) for the host. */
public interface PlotlineEventsListener {
    void onEvent(String eventName, JSONObject properties);
}
