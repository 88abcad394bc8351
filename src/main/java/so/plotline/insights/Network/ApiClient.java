/*
 * Builds a JSON body for each backend call and sends it as a POST through post(), which queues the
 * request on a single background thread. Every body starts from base(), which adds the user id,
 * locale and framework read from Plotline when the body is built. The public methods add their own
 * fields through the put() helper, which tolerates nulls. post() copies the endpoint, API key and
 * test headers on the caller's thread. The queued task then writes the body and reads a 2xx reply
 * as a JSONObject for the callback, or reports onFailure for any other status or error.
 */
package so.plotline.insights.Network;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.Campaign;
import so.plotline.insights.Plotline;

/**
 * The SDK's requests to its backend: JSON POSTs to {@code Plotline.getEndpoint() + path}, carrying
 * the API key and the test-user header that Plotline holds. Requests run one after another on one
 * background thread; the callback (may be null) is called on that thread.
 */
public class ApiClient {
    /**
     * One worker thread, so requests run in the order they were queued and never overlap. A
     * request stuck on its 10 s connect and 10 s read timeouts holds up every request behind it.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static void fetchInit(ApiCallback callback) {
        // Init is the only call here that also sends the default attributes, serialized with
        // toJSON() when the request is built.
        post("/v1/init", put(base(), "defaultAttributes", Plotline.getInstance().getDefaultAttributes().toJSON()), callback);
    }

    public static void fetchFeatureFlags(ApiCallback callback) {
        post("/v1/feature-flags", base(), callback);
    }

    public static void fetchWidgets(ApiCallback callback) {
        post("/v1/widgets", base(), callback);
    }

    public static void sendEventAttributes(String eventName, List<String> propertyKeys, JSONObject attributes, ApiCallback callback) {
        JSONObject body = base();
        try {
            // Null arguments are left out of the body rather than sent as null. A JSONException
            // stops adding fields, but the request is still sent with whatever was put so far.
            if (eventName != null) body.put("eventName", eventName);
            if (propertyKeys != null) body.put("properties", new JSONArray(propertyKeys));
            if (attributes != null) body.put("attributes", attributes);
        } catch (JSONException e) {
            DebugHelper.logException(e);
        }
        post("/v1/attributes", body, callback);
    }

    public static void sendMetricEvents(JSONArray events, ApiCallback callback) {
        post("/v1/metrics", put(base(), "events", events), callback);
    }

    public static void uploadEvents(JSONArray events, ApiCallback callback) {
        post("/v1/events", put(base(), "events", events), callback);
    }

    public static void fetchCampaignTriggers(List<Campaign> campaigns, String eventName, JSONObject eventParams, ApiCallback callback) {
        JSONObject body = base();
        try {
            JSONArray list = new JSONArray();
            // The list is iterated directly, so a null list throws before anything is queued. Each
            // campaign is reduced to its id and type.
            for (Campaign c : campaigns) {
                list.put(new JSONObject().put("id", c.id).put("type", c.type));
            }
            body.put("campaigns", list);
            if (eventName != null) body.put("eventName", eventName);
            if (eventParams != null) body.put("eventProperties", eventParams);
        } catch (JSONException e) {
            DebugHelper.logException(e);
        }
        post("/v1/campaigns/trigger", body, callback);
    }

    public static void postEvent(String widgetId, String stepId, String unused, String event, String actionId,
                                 boolean isEnd, String customValue, String actionType, String actionValue, JSONObject widgetData) {
        JSONObject body = base();
        // put() hands null values to org.json, which drops the key instead of storing null; a null
        // actionId, for example, leaves no actionId field in the body.
        put(body, "widgetId", widgetId);
        put(body, "stepId", stepId);
        put(body, "event", event);
        put(body, "actionId", actionId);
        put(body, "isEnd", isEnd);
        put(body, "customValue", customValue);
        put(body, "actionType", actionType);
        put(body, "actionValue", actionValue);
        put(body, "widgetData", widgetData);
        // With no callback, a failed reply is only logged.
        post("/v1/widgets/event", body, null);
    }

    public static void submitResponse(String campaignId, String questionId, String reportKey, String questionType, String response,
                                      boolean isLast, String actionType, String actionValue, JSONObject extra) {
        post("/v1/responses", response(campaignId, questionId, reportKey, questionType, response, isLast, actionType, actionValue, extra), null);
    }

    public static void trackEvent(String campaignId, String stepId, String userId, String event, String value,
                                  boolean isLast, String actionType, String actionValue, JSONObject extra) {
        // Reuses the response layout: stepId is sent as itemId and event as type, and reportKey is
        // null so it is left out. stepUserId is then added on top.
        JSONObject body = response(campaignId, stepId, null, event, value, isLast, actionType, actionValue, extra);
        put(body, "stepUserId", userId);
        post("/v1/flows/event", body, null);
    }

    public static void trackStoryEvent(String flowId, String storyId, String event, String value, boolean isLast) {
        JSONObject body = base();
        put(body, "flowId", flowId);
        put(body, "storyId", storyId);
        put(body, "event", event);
        put(body, "value", value);
        put(body, "isLast", isLast);
        post("/v1/stories/event", body, null);
    }

    public static void clearSession() {
        post("/v1/session/clear", base(), null);
    }

    /**
     * Shared body for survey responses and flow events. isLast is always written, since a
     * primitive boolean is never null.
     */
    private static JSONObject response(String campaignId, String itemId, String reportKey, String type, String value,
                                       boolean isLast, String actionType, String actionValue, JSONObject extra) {
        JSONObject body = base();
        put(body, "campaignId", campaignId);
        put(body, "itemId", itemId);
        put(body, "reportKey", reportKey);
        put(body, "type", type);
        put(body, "value", value);
        put(body, "isLast", isLast);
        put(body, "actionType", actionType);
        put(body, "actionValue", actionValue);
        put(body, "extra", extra);
        return body;
    }

    /** Every request names the user, the locale and the framework. */
    private static JSONObject base() {
        // Read on the calling thread each time a body is built, so a request made after the user
        // id changes carries the new id.
        Plotline p = Plotline.getInstance();
        JSONObject body = new JSONObject();
        put(body, "userId", p.getIdentityManager().getUserId());
        put(body, "locale", p.getsLocale());
        put(body, "framework", p.getFramework());
        return body;
    }

    /**
     * Wraps JSONObject.put so callers can chain without try/catch. A failing put, such as a
     * non-finite number, is logged and the object is returned without that key.
     */
    private static JSONObject put(JSONObject o, String key, Object value) {
        try {
            o.put(key, value);
        } catch (JSONException e) {
            DebugHelper.logException(e);
        }
        return o;
    }

    private static void post(String path, JSONObject body, ApiCallback callback) {
        Plotline p = Plotline.getInstance();
        // These values are copied before queuing, so a queued request keeps the values that held
        // when it was made, even if Plotline changes them before it runs.
        String url = p.getEndpoint() + path;
        String apiKey = p.getApiKey();
        String testUser = p.getIsTestUserHeader();
        String testToken = p.getTestUserToken();
        executor.execute(() -> {
            JSONObject result = null;
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("x-api-key", apiKey);
                conn.setRequestProperty("x-test-user", testUser);
                // The token header is sent only when non-empty, while x-test-user is set on every
                // request.
                if (testToken != null && !testToken.isEmpty()) conn.setRequestProperty("x-test-user-token", testToken);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
                // Only 200 to 299 counts as success. A 204 with an empty body becomes an empty
                // JSONObject and still reaches onSuccess, while a 401 is logged and leads to
                // onFailure.
                int code = conn.getResponseCode();
                if (code >= 200 && code < 300) {
                    ByteArrayOutputStream buf = new ByteArrayOutputStream();
                    try (InputStream in = conn.getInputStream()) {
                        // read() returns -1 at end of stream, which ends the loop. Bytes are
                        // collected raw and decoded as UTF-8 once, so a multibyte character split
                        // across two reads stays intact.
                        byte[] b = new byte[8192];
                        int n;
                        while ((n = in.read(b)) > 0) buf.write(b, 0, n);
                    }
                    // A non-empty body that is not a JSON object throws in the line below and is
                    // caught, leaving result null, so the callback gets onFailure.
                    String text = buf.toString("UTF-8");
                    result = text.isEmpty() ? new JSONObject() : new JSONObject(text);
                } else {
                    DebugHelper.log("Request " + path + " failed: HTTP " + code);
                }
                conn.disconnect();
            } catch (Exception e) {
                DebugHelper.log("Request " + path + " failed: " + e);
            }
            if (callback == null) return;
            try {
                // The outcome depends only on result, which stays null after a non-2xx status, a
                // network error or unparsable JSON.
                if (result != null) callback.onSuccess(result);
                else callback.onFailure();
            } catch (Exception e) {
                // An exception thrown by the callback is logged here instead of escaping the task.
                DebugHelper.logException(e);
            }
        });
    }
}
