package plotline.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * STAND-IN for the in-app flows SDK's backend (the endpoint given to Plotline.init), which can't
 * be had here. A small HTTP server on 127.0.0.1 (port from the constructor; 0 picks a free one)
 * that keeps the campaigns, widgets and feature flags in a JSON data file and answers the SDK's
 * requests from them: init config, campaign triggers for an event, widget data and its updates
 * after events, feature flags.
 * It records every request (the request log), and the attributes, events and responses it got.
 *
 * Data file: {"apiKey", "config": {...init settings}, "studies": [...], "flows": [...],
 * "journeys": [...], "widgets": [...], "featureFlags": [...]}. A flow's "flowSteps" and a study's
 * "questions" are held back from the init config and sent with the trigger response. A widget's
 * "onEvent" maps event names to its widget data after that event, which the answer to an event
 * upload carries as updatedWidgets.
 */
public class BackendServer {
    private final HttpServer server;
    private final JSONObject data;
    private final List<String> log = new ArrayList<>();
    private final JSONObject attributes = new JSONObject();
    private final JSONArray events = new JSONArray();
    private final JSONArray responses = new JSONArray();

    public BackendServer(int port, File dataFile) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The endpoint to give Plotline.init. */
    public String endpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** "POST /v1/path {body}", one line per request, in order. */
    public synchronized List<String> requestLog() {
        return new ArrayList<>(log);
    }

    public synchronized List<JSONObject> requests(String path) {
        List<JSONObject> out = new ArrayList<>();
        for (String line : log) {
            String[] parts = line.split(" ", 3);
            if (parts[1].equals(path)) {
                try {
                    out.add(new JSONObject(parts[2]));
                } catch (JSONException ignored) {
                }
            }
        }
        return out;
    }

    /** The user attributes received through identify, merged. */
    public synchronized JSONObject attributes() {
        return attributes;
    }

    /** Events received, singly (metrics) and in batches. */
    public synchronized JSONArray events() {
        return events;
    }

    /** Survey answers, decisions, step and widget events received. */
    public synchronized JSONArray responses() {
        return responses;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String text = read(ex.getRequestBody());
        int status = 200;
        JSONObject reply;
        try {
            JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            synchronized (this) {
                log.add(ex.getRequestMethod() + " " + path + " " + body);
                String key = data.optString("apiKey", "");
                if (!key.isEmpty() && !key.equals(ex.getRequestHeaders().getFirst("x-api-key"))) {
                    status = 401;
                    reply = new JSONObject().put("error", "bad api key");
                } else {
                    reply = new JSONObject().put("data", answer(path, body));
                }
            }
        } catch (JSONException e) {
            status = 400;
            reply = new JSONObject();
        }
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private JSONObject answer(String path, JSONObject body) throws JSONException {
        switch (path) {
            case "/v1/init": {
                JSONObject config = new JSONObject(data.optJSONObject("config") == null ? "{}" : data.getJSONObject("config").toString());
                config.put("studies", strip(data.optJSONArray("studies"), "questions"));
                config.put("flows", strip(data.optJSONArray("flows"), "flowSteps"));
                config.put("journeys", strip(data.optJSONArray("journeys"), "nextFlow"));
                return config;
            }
            case "/v1/feature-flags":
                return new JSONObject().put("featureFlags", array("featureFlags"));
            case "/v1/widgets": {
                // Each widget as the SDK stores it: its widgetData object.
                JSONArray widgets = new JSONArray();
                JSONArray list = array("widgets");
                for (int i = 0; i < list.length(); i++) {
                    JSONObject w = list.getJSONObject(i);
                    widgets.put(w.has("widgetData") ? w.getJSONObject("widgetData") : w);
                }
                return new JSONObject().put("widgets", widgets);
            }
            case "/v1/campaigns/trigger":
                return trigger(body);
            case "/v1/attributes": {
                JSONObject attrs = body.optJSONObject("attributes");
                if (attrs != null) {
                    for (String k : names(attrs)) attributes.put(k, attrs.get(k));
                }
                return new JSONObject();
            }
            case "/v1/metrics":
            case "/v1/events": {
                // A widget whose "onEvent" names a received event takes that event's widget data
                // (served from then on) and comes back in updatedWidgets.
                JSONArray list = body.optJSONArray("events");
                JSONArray updated = new JSONArray();
                JSONArray widgets = array("widgets");
                for (int i = 0; list != null && i < list.length(); i++) {
                    events.put(list.get(i));
                    String name = list.getJSONObject(i).optString("eventName");
                    for (int j = 0; j < widgets.length(); j++) {
                        JSONObject w = widgets.getJSONObject(j);
                        JSONObject next = w.optJSONObject("onEvent") == null ? null : w.getJSONObject("onEvent").optJSONObject(name);
                        if (next != null) updated.put(w.put("widgetData", next).getJSONObject("widgetData"));
                    }
                }
                return new JSONObject().put("updatedWidgets", updated);
            }
            default:
                responses.put(body.put("path", path));
                return new JSONObject();
        }
    }

    /** The first asked-for campaign that the data file holds is answered with its content; else NONE. */
    private JSONObject trigger(JSONObject body) throws JSONException {
        JSONArray asked = body.optJSONArray("campaigns");
        for (int i = 0; asked != null && i < asked.length(); i++) {
            JSONObject c = asked.getJSONObject(i);
            String id = c.optString("id");
            String type = c.optString("type");
            JSONObject found = find(type.equals("STUDY") ? "studies" : type.equals("JOURNEY") ? "journeys" : "flows", id);
            if (found == null && type.equals("FLOW")) found = journeyFlow(id);
            if (found == null) continue;
            JSONObject result = new JSONObject().put("campaignType", type);
            if (type.equals("STUDY")) {
                JSONObject study = new JSONObject()
                        .put("studyId", id)
                        .put("showThankYouScreen", found.optBoolean("showThankYouScreen", false))
                        .put("thankYouScreenText", found.optString("thankYouScreenText", ""))
                        .put("questions", found.optJSONArray("questions") == null ? new JSONArray() : found.getJSONArray("questions"))
                        .put("delay", found.optInt("delay", 0));
                result.put("studyData", study);
            } else if (type.equals("JOURNEY")) {
                // The next flow waits for its own trigger: its steps come with that trigger's answer.
                JSONObject next = new JSONObject(found.optJSONObject("nextFlow") == null ? "{}" : found.getJSONObject("nextFlow").toString());
                next.remove("flowSteps");
                result.put("journeyData", new JSONObject().put("nextFlow", next));
            } else {
                JSONObject flow = new JSONObject().put("flowId", id).put("triggerSource", "FE")
                        .put("flowSteps", found.optJSONArray("flowSteps") == null ? new JSONArray() : found.getJSONArray("flowSteps"));
                if (found.has("journeyId")) flow.put("journeyId", found.getString("journeyId"));
                result.put("flowData", flow);
            }
            return result;
        }
        return new JSONObject().put("campaignType", "NONE");
    }

    private JSONArray array(String key) {
        JSONArray a = data.optJSONArray(key);
        return a == null ? new JSONArray() : a;
    }

    private JSONObject find(String key, String id) {
        JSONArray list = array(key);
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.optJSONObject(i);
            if (o != null && id.equals(o.optString("id"))) return o;
        }
        return null;
    }

    /** A flow that is the next node of a journey. */
    private JSONObject journeyFlow(String id) {
        JSONArray journeys = array("journeys");
        for (int i = 0; i < journeys.length(); i++) {
            JSONObject journey = journeys.optJSONObject(i);
            JSONObject next = journey == null ? null : journey.optJSONObject("nextFlow");
            if (next != null && id.equals(next.optString("id"))) return next;
        }
        return null;
    }

    private static JSONArray strip(JSONArray list, String key) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject copy = new JSONObject(list.getJSONObject(i).toString());
            copy.remove(key);
            out.put(copy);
        }
        return out;
    }


    private static Set<String> names(JSONObject o) {
        Set<String> out = new HashSet<>();
        JSONArray n = o.names();
        for (int i = 0; n != null && i < n.length(); i++) out.add(n.optString(i));
        return out;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        int n;
        while ((n = in.read(b)) > 0) buf.write(b, 0, n);
        return buf.toString("UTF-8");
    }
}
