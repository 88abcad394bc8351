package so.plotline.insights.Network;

import org.json.JSONObject;

/** Result of one request of {@link ApiClient}, called on the network thread. */
public interface ApiCallback {
    void onSuccess(JSONObject response);

    void onFailure();
}
