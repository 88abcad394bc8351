/*
 * Runs the SDK's start-up. init stores the API key, opens the database and asks the backend for
 * the config. A good response is stored with its fetch time and ttl; a failed one falls back to
 * the stored config while it is still fresh. Either way, apply runs on the main thread. It copies
 * each config value into the Plotline singleton, replaces the uploader and decision task, and
 * marks Plotline initialized. Only then does it load flags and widgets, run the init callbacks and
 * replay the attributes and events queued before init.
 */
package so.plotline.insights;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import so.plotline.insights.Database.FeatureFlagDao;
import so.plotline.insights.Database.FeatureFlagData;
import so.plotline.insights.Database.InitData;
import so.plotline.insights.Database.InitDataDao;
import so.plotline.insights.Database.WidgetUpdateTask;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Listeners.FeatureFlagsLoadedListener;
import so.plotline.insights.Listeners.InitCallback;
import so.plotline.insights.Models.FeatureFlagStore;
import so.plotline.insights.Network.ApiCallback;
import so.plotline.insights.Network.ApiClient;
import so.plotline.insights.Tasks.AsyncTaskRunner;
import so.plotline.insights.Tasks.DecisionTask;
import so.plotline.insights.Tasks.EventsBatchUploader;

/**
 * Fetches the init config (falling back to the stored one, within its ttl, when the backend can't
 * be reached), applies it to Plotline, starts the uploader and decision tasks, loads feature
 * flags and widgets, calls the init callbacks and replays what was tracked before init.
 */
public class Init {
    public static void init(Context context, String apiKey, String userId) {
        Plotline plotline = Plotline.getInstance();
        // The database is opened before the fetch because both callbacks below read or write it.
        plotline.setApiKey(apiKey);
        plotline.initializeDb(context);
        DebugHelper.log("Init for user " + userId);
        ApiClient.fetchInit(new ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // A response without a data object is handled like a network failure, so the
                // stored config can still be used.
                JSONObject config = response.optJSONObject("data");
                if (config == null) {
                    onFailure();
                    return;
                }
                try {
                    InitDataDao dao = plotline.getDb().initDataDao();
                    // Only one stored config is kept: the old rows go before the new one is
                    // inserted, so getLatest in onFailure finds this one.
                    dao.deleteAll();
                    InitData data = new InitData();
                    data.initData = config.toString();
                    data.lastInitTime = System.currentTimeMillis();
                    // The ttl arrives in seconds and is kept in milliseconds to compare with
                    // currentTimeMillis; ttl 3600 gives 3,600,000. A missing ttl gives 0, which
                    // makes the stored copy unusable as a fallback.
                    data.ttl = config.optLong("ttl", 0) * 1000;
                    dao.insert(data);
                } catch (Exception e) {
                    DebugHelper.logException(e);
                }
                // apply is posted to the main looper, so it and everything it calls run on the
                // main thread whatever thread this callback arrives on.
                onMain(() -> apply(config));
            }

            @Override
            public void onFailure() {
                try {
                    InitData data = plotline.getDb().initDataDao().getLatest();
                    // The stored config counts only while fresh: fetched at 1,000,000 with ttl
                    // 60,000, it is used until 1,059,999. A null time or ttl skips the fallback.
                    if (data != null && data.lastInitTime != null && data.ttl != null
                            && System.currentTimeMillis() < data.lastInitTime + data.ttl) {
                        // A stored text that fails to parse goes to the catch below and ends init
                        // as failed.
                        JSONObject config = new JSONObject(data.initData);
                        onMain(() -> apply(config));
                        return;
                    }
                } catch (Exception e) {
                    DebugHelper.logException(e);
                }
                // With no usable config apply never runs, so Plotline stays uninitialized and
                // Identify keeps queuing attributes as pre-init data.
                DebugHelper.log("Init failed: no config");
            }
        });
    }

    private static void onMain(Runnable r) {
        // Always posts, even on the main thread, so the work runs on a later turn of the loop.
        new Handler(Looper.getMainLooper()).post(r);
    }

    /**
     * Turns a JSON array into a set of strings, collapsing duplicates; a missing key or a
     * non-array value gives null, not an empty set.
     */
    private static Set<String> set(JSONObject config, String key) {
        JSONArray array = config.optJSONArray(key);
        if (array == null) return null;
        Set<String> out = new HashSet<>();
        for (int i = 0; i < array.length(); i++) out.add(array.optString(i));
        return out;
    }

    /** {"eventName": [composite filter, ...]} as FilterEvaluator reads it. */
    private static HashMap<String, ArrayList<JSONObject>> composites(JSONObject json) {
        if (json == null) return null;
        HashMap<String, ArrayList<JSONObject>> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String event = keys.next();
            JSONArray filters = json.optJSONArray(event);
            ArrayList<JSONObject> list = new ArrayList<>();
            // A value that is not an array still gets an entry with an empty list, and non-object
            // items are skipped; {"buy": [{...}, 3]} maps buy to one filter.
            for (int i = 0; filters != null && i < filters.length(); i++) {
                if (filters.optJSONObject(i) != null) list.add(filters.optJSONObject(i));
            }
            map.put(event, list);
        }
        return map;
    }

    /**
     * Package-private and run on the main thread through onMain. initialized is set before the
     * callbacks and the replay, so the replayed identify and track calls are handled at once
     * instead of being queued again.
     */
    static void apply(JSONObject c) {
        Plotline p = Plotline.getInstance();
        // An absent key resets its setting to the default shown here, so a config that drops a key
        // undoes an earlier value. The two interval settings instead keep their current value.
        p.setsMetricEventsType(c.optString("metricEventsType", null));
        p.setsMetricEvents(set(c, "metricEvents"));
        p.setEvents(set(c, "events"));
        p.setAttributes(set(c, "attributes"));
        p.setCompositeCodeEventsMap(composites(c.optJSONObject("compositeCodeEvents")));
        p.setsRealtimeAttributes(set(c, "realtimeAttributes"));
        p.setStoredEvents(set(c, "storedEvents"));
        p.setStoredAttributes(set(c, "storedAttributes"));
        p.setSessionLimit(c.optInt("sessionLimit", 0));
        p.setSearchIntervalMillis(c.optLong("searchIntervalMillis", p.getSearchIntervalMillis()));
        p.setScrollIntervalMillis(c.optLong("scrollIntervalMillis", p.getScrollIntervalMillis()));
        p.setShouldEnableFlows(c.optBoolean("shouldEnableFlows", true));
        p.setShouldRegisterAttributesEvents(c.optBoolean("shouldRegisterAttributesEvents", true));
        p.setIsTestUser(c.optBoolean("isTestUser", false));
        p.setTestUserToken(c.optString("testUserToken", ""));
        p.setPageCaptureUsers(c.optJSONObject("pageCaptureUsers"));
        p.setMinVideoAnalyticsDuration(c.optInt("minVideoAnalyticsDuration", 0));
        p.setShouldAllowConcurrentTriggers(c.optBoolean("shouldAllowConcurrentTriggers", false));
        p.setShouldCheckAccessibilityNodeInfo(c.optBoolean("shouldCheckAccessibilityNodeInfo", true));
        p.setShouldDisableFragmentExclusion(c.optBoolean("shouldDisableFragmentExclusion", false));
        p.setShouldEnableImageFail(c.optBoolean("shouldEnableImageFail", true));
        p.setStudyLandscapeWidth(c.optInt("studyLandscapeWidth", -1));
        Plotline.setColor(c.optJSONObject("colors"));
        // The stores receive null when the config has no array for them.
        p.getStudyStore().load(c.optJSONArray("studies"));
        p.getFlowStore().load(c.optJSONArray("flows"));
        p.getJourneyStore().load(c.optJSONArray("journeys"));
        p.resetSessionCount();

        // The uploader and decision task from any earlier apply are shut down before their
        // replacements start. Without a config value, batches hold 50 events with a wait time of
        // 30 and decisions run every 60 seconds.
        EventsBatchUploader.shutdownGlobal();
        p.setEventsBatchUploader(new EventsBatchUploader(c.optInt("maxEventsBatch", 50), c.optInt("maxEventsWaitTime", 30)));
        DecisionTask.shutdownDecisionTask();
        p.setDecisionScheduler(new DecisionTask(c.optInt("decisionIntervalSeconds", 60)));
        p.setInitialized(true);
        DebugHelper.log("Init done");
        ActivityCallback.showTestUserButton(p.getResumedActivity());

        // flagsLoaded is posted to the main thread, which is busy with this method, so the init
        // callbacks below always run before the feature flag listeners.
        loadFeatureFlags();
        ApiClient.fetchWidgets(new ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                JSONObject data = response.optJSONObject("data");
                JSONArray widgets = data == null ? null : data.optJSONArray("widgets");
                // Widgets are saved by a background task; a missing list or a failed request does
                // nothing.
                if (widgets != null) AsyncTaskRunner.executeTask(new WidgetUpdateTask(widgets));
            }

            @Override
            public void onFailure() {
            }
        });

        // An exception from one callback is logged and the rest still run; the list is then
        // cleared, so a callback runs once per registration.
        for (InitCallback callback : p.getInitCallbacks()) {
            try {
                callback.onInit();
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
        }
        p.clearCallBacks();

        // Each queue is read and cleared before it is replayed. Attributes go before events, and
        // events keep the order they were tracked in.
        JSONObject attributes = p.getPreInitAttributes();
        p.clearPreInitAttributes();
        if (attributes.length() > 0) Identify.identify(attributes);
        List<Pair<String, JSONObject>> events = p.getPreInitEvents();
        p.clearPreInitEvents();
        for (Pair<String, JSONObject> event : events) Track.trackEvent(event.first, event.second);
    }

    /** Flags from the backend (stored for the next start), else the stored ones; then the waiting listeners. */
    static void loadFeatureFlags() {
        ApiClient.fetchFeatureFlags(new ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                List<FeatureFlagData> flags = new ArrayList<>();
                JSONObject data = response.optJSONObject("data");
                JSONArray array = data == null ? null : data.optJSONArray("featureFlags");
                for (int i = 0; array != null && i < array.length(); i++) {
                    JSONObject f = array.optJSONObject(i);
                    if (f == null) continue;
                    FeatureFlagData flag = new FeatureFlagData();
                    // featureFlagId falls back to the key when the flag has no id of its own.
                    flag.featureFlagId = f.optString("featureFlagId", f.optString("key"));
                    flag.key = f.optString("key");
                    flag.inTargetGroup = f.optBoolean("inTargetGroup", false);
                    flag.experimentType = f.optString("experimentType", null);
                    flag.variantId = f.optString("variantId", null);
                    Object payload = f.opt("payload");
                    // A payload of any JSON type is kept as its JSON text; an absent payload or
                    // JSON null becomes null.
                    flag.payload = payload == null || payload == JSONObject.NULL ? null : payload.toString();
                    flags.add(flag);
                }
                try {
                    FeatureFlagDao dao = Plotline.getInstance().getDb().featureFlagDao();
                    // The stored flags are replaced as a whole, so onFailure on a later start
                    // reads exactly this set. A failure to store still loads the fetched flags.
                    dao.deleteAll();
                    dao.insert(flags.toArray(new FeatureFlagData[0]));
                } catch (Exception e) {
                    DebugHelper.logException(e);
                }
                onMain(() -> flagsLoaded(flags));
            }

            @Override
            public void onFailure() {
                // If the database read fails the empty list stays, so the listeners still run,
                // with no flags.
                List<FeatureFlagData> flags = new ArrayList<>();
                try {
                    flags = Plotline.getInstance().getDb().featureFlagDao().getAll();
                } catch (Exception e) {
                    DebugHelper.logException(e);
                }
                // Copied into an effectively final variable so the lambda can capture it.
                List<FeatureFlagData> stored = flags;
                onMain(() -> flagsLoaded(stored));
            }
        });
    }

    /**
     * The store and the loaded flag are set before the listeners run, so a listener sees the new
     * flags. The listeners are copied and cleared first; one added during a callback is not called
     * in this pass, and a throwing listener does not stop the rest.
     */
    private static void flagsLoaded(List<FeatureFlagData> flags) {
        Plotline p = Plotline.getInstance();
        p.setFeatureFlagStore(new FeatureFlagStore(flags));
        p.setIsFeatureFlagsLoaded(true);
        List<FeatureFlagsLoadedListener> listeners = new ArrayList<>(p.getFeatureFlagsLoadedListeners());
        p.clearFeatureFlagsLoadedListeners();
        for (FeatureFlagsLoadedListener listener : listeners) {
            try {
                listener.onLoaded();
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
        }
    }
}
