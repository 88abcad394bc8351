/*
 * Takes one tracked event, registers it if needed, expands it into extra names from composite
 * codes, then triggers flows, routes each name to metrics, and stores the event. Next it gathers
 * the flow, study and journey campaigns listening to any of those names and sends them to an
 * eligibility check. Eligible campaigns are cut to the session limit, normalized, sorted and sent
 * as a trigger request. The response handler then schedules a study, loads a journey's next flow,
 * stores and triggers flow steps, or drops journey flows. All shared state sits on the Plotline
 * singleton: its stores, the study-shown flag and the session count.
 */
package so.plotline.insights;

import app.callbacks.CampaignDispatchRunnable;
import app.callbacks.CampaignTriggerCallback;
import app.callbacks.EligibilityCallback;
import app.callbacks.StudyShowTask;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Database.TrackEventTask;
import so.plotline.insights.Database.WidgetUpdateTask;
import so.plotline.insights.Helpers.AnalyticsEvents;
import so.plotline.insights.Helpers.BackgroundUtils;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.FlowLoader;
import so.plotline.insights.Helpers.ParamsBuilder;
import so.plotline.insights.Helpers.StepChainListener;
import so.plotline.insights.Models.Campaign;
import so.plotline.insights.Models.ClientElementSelector;
import so.plotline.insights.Models.FlowCampaign;
import so.plotline.insights.Models.JourneyCampaign;
import so.plotline.insights.Models.MetricEvent;
import so.plotline.insights.Models.QuestionModel;
import so.plotline.insights.Models.StudyCampaign;
import so.plotline.insights.Modal.StudyModal;
import so.plotline.insights.Network.ApiCallback;
import so.plotline.insights.Network.ApiClient;
import so.plotline.insights.Tasks.AsyncTaskRunner;
import so.plotline.insights.Tasks.DelayedTask;
import so.plotline.insights.Tasks.EventsBatchUploader;
import so.plotline.insights.Tasks.FilterEvaluator;

/**
 * Holds only static methods and keeps no fields, so every piece of state it reads or changes
 * belongs to the Plotline singleton and its stores.
 */
public class Track {
    /**
     * The context may be null; it is passed unchanged to flow triggering and to campaign dispatch.
     * Params are sanitized before the initialization check, so the pre-init queue also receives
     * the sanitized object.
     */
    public static void trackEvent(String eventName, JSONObject eventParams, @Nullable Context activity) {
        eventParams = BackgroundUtils.sanitize(eventParams);
        // Before initialization the event is only queued, and none of the steps below run for it
        // at this point.
        if (!Plotline.getInstance().getInitialized()) {
            Plotline.getInstance().addPreInitEvent(eventName, eventParams);
            return;
        }

        Plotline plotline = Plotline.getInstance();

        // HashSet to store event name and its convoluted ones
        Set<String> eventNames = new HashSet<>();
        // The set always holds the raw name and removes duplicates, so a composite name equal to
        // the raw name appears once.
        eventNames.add(eventName);

        // 1. Register the developer event if configured to do so AND not already registered
        if (plotline.shouldRegisterAttributesEvents()) {
            // Registration is skipped once the name is in the singleton's event list. Only
            // top-level keys are sent as properties; with null params the list is empty.
            if (!plotline.getEvents().contains(eventName)) {
                List<String> propertiesList = new ArrayList();
                if (eventParams != null) {
                    Iterator<String> param_keys = eventParams.keys();
                    while (param_keys.hasNext()) propertiesList.add(param_keys.next());
                }

                ApiClient.sendEventAttributes(
                        eventName,
                        propertiesList,
                        null,
                        null);
            }
        }

        // 2. Find all names associated with the developer event (complex events via composite metrics codes)
        if (eventParams != null) {
            // Composite expansion needs params, so a call without params matches only its own
            // name. If "purchase" maps to codes and FilterEvaluator matches one of them against
            // the params, the names it returns join eventNames.
            if (plotline.getCompositeCodeEventsMap().size() > 0) {
                ArrayList<JSONObject> compositeCodes = plotline.getCompositeCodeEventsMap().get(eventName);
                if (compositeCodes != null && compositeCodes.size() > 0) {
                    eventNames.addAll(FilterEvaluator.getMatchingNames(compositeCodes, eventParams));
                }
            }
        }

        // 3. Trigger flows matching the events
        plotline.getFlowStore().triggerFlows(activity, eventNames, false);

        // Select all configured metrics events AND relevant events for metrics using SELECTED or ALL
        String metricEventsType = plotline.getMetricEventsType();
        // Each name is routed once. If it is in the configured metric events, it goes into one
        // immediate request. Otherwise ALL batches it, and SELECTED batches it only when it is a
        // stored event. Any other name gets no metric. With eventName "checkout", composite
        // "big_checkout" in the metric events and type ALL, "big_checkout" is sent at once and
        // "checkout" is batched.
        if (metricEventsType.equals("ALL") || metricEventsType.equals("SELECTED") || plotline.getMetricEvents().size() > 0) {
            JSONArray eventList = new JSONArray();
            try {
                for (String eName : eventNames) {
                    JSONObject properties = new JSONObject();
                    properties.put("eventName", eName);
                    // Only the original name carries the params; composite names are sent with
                    // just their eventName.
                    if (eventParams != null && eventName.equals(eName)) {
                        properties.put("properties", eventParams);
                    }
                    if (plotline.getMetricEvents().contains(eName)) {
                        eventList.put(properties);
                    } else if (metricEventsType.equals("ALL")) {
                        // Add it to EventsBatchUploader
                        EventsBatchUploader.addEventGlobal(new MetricEvent(properties));
                    } else if (metricEventsType.equals("SELECTED") && plotline.getStoredEvents().contains(eName)) {
                        // Add it to EventsBatchUploader
                        EventsBatchUploader.addEventGlobal(new MetricEvent(properties));
                    }
                }
            } catch (JSONException e) {
                // A put failure ends the loop early, yet the names already added to eventList are
                // still sent below.
                DebugHelper.logError(e);
            }

            if (eventList.length() > 0) {
                // Failures are ignored. On success, a non-empty data.updatedWidgets array starts a
                // WidgetUpdateTask, and a response with no data object throws and is swallowed.
                ApiClient.sendMetricEvents(eventList, new ApiCallback() {
                    @Override
                    public void onFailure() {
                    }

                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            JSONArray updatedWidgets = response.getJSONObject("data")
                                    .optJSONArray("updatedWidgets");
                            if (updatedWidgets != null && updatedWidgets.length() > 0) {
                                AsyncTaskRunner.executeTask(new WidgetUpdateTask(updatedWidgets, true, true));
                            }
                        } catch (Exception ignored) {
                        }
                    }
                });
            }
        }

        // Store the tracked events
        AsyncTaskRunner.executeTask(new TrackEventTask(eventName, eventNames, eventParams));

        // Grab all flow campaigns, studies and journeys matching this event
        Set<String> studyIds = new HashSet<>();
        // Ids are looked up for every expanded name, and the set merges an id reached through
        // several names.
        for (String eName : eventNames) {
            if (plotline.getStudyStore().studyIdsByEvent.containsKey(eName)) {
                Set<String> studyIdList = plotline.getStudyStore().studyIdsByEvent.get(eName);
                if (studyIdList != null) {
                    studyIds.addAll(studyIdList);
                }
            }
        }

        Set<String> flowIds = new HashSet<>();
        for (String eName : eventNames) {
            if (plotline.getFlowStore().flowIdsByEvent.containsKey(eName)) {
                Set<String> flowIdList = plotline.getFlowStore().flowIdsByEvent.get(eName);
                if (flowIdList != null) {
                    flowIds.addAll(flowIdList);
                }
            }
        }

        Set<String> journeyIds = new HashSet<>();
        for (String eName : eventNames) {
            if (plotline.getJourneyStore().journeyIdsByEvent.containsKey(eName)) {
                Set<String> journeyIdList = plotline.getJourneyStore().journeyIdsByEvent.get(eName);
                if (journeyIdList != null) {
                    journeyIds.addAll(journeyIdList);
                }
            }
        }

        // Collect the campaigns for the matched ids
        List<Campaign> campaigns = new ArrayList<>();
        // A flow is queued only when it is cached, has no steps and has no valid element selector;
        // any other flow is skipped here.
        if (flowIds.size() > 0) {
            for (String flowId : flowIds) {
                FlowCampaign flowData = plotline.getFlowStore().flowsById.get(flowId);
                if (flowData != null && flowData.steps.isEmpty() && !ClientElementSelector.isValid(flowData.elementSelector)) {
                    campaigns.add(flowData);
                }
            }
        }

        // Study and journey ids with no cached campaign are skipped. The list holds flows first,
        // then studies, then journeys, each group in hash-set order.
        if (studyIds.size() > 0) {
            for (String studyId : studyIds) {
                StudyCampaign studyData = plotline.getStudyStore().studiesById.get(studyId);
                if (studyData == null)
                    continue;
                campaigns.add(studyData);
            }
        }

        if (journeyIds.size() > 0) {
            for (String jId : journeyIds) {
                JourneyCampaign journey = plotline.getJourneyStore().journeysById.get(jId);
                if (journey == null)
                    continue;
                campaigns.add(journey);
            }
        }

        // This runs even when the list is empty; the eligibility check returns at once in that
        // case.
        dispatchCampaignsOnMainThread(campaigns, eventName, eventNames, eventParams, activity);
    }

    /**
     * Same as the full form with no params and no context.
     */
    public static void trackEvent(String eventName) {
        trackEvent(eventName, null, null);
    }

    /**
     * Same as the full form with no context, so any later activity lookup falls back to the
     * resumed activity.
     */
    public static void trackEvent(String eventName, JSONObject eventParams) {
        trackEvent(eventName, eventParams, null);
    }

    /**
     * Decides the thread for the eligibility check. If there is no pending flow, or its trigger
     * events share no name with eventNames, the check runs on the calling thread. Otherwise a
     * CampaignDispatchRunnable is posted to the main looper. Any exception is logged and the
     * campaigns are not dispatched for this event.
     */
    public static void dispatchCampaignsOnMainThread(List<Campaign> filteredCampaigns,
                                                     String eventName,
                                                     Set<String> eventNames,
                                                     JSONObject eventParams,
                                                     @Nullable Context activity) {
        try {
            String pendingFlowId = Plotline.getInstance().getFlowStore().pendingFlowId;
            Campaign pendingCampaign = Plotline.getInstance().getFlowStore().getFlow(pendingFlowId);
            if (pendingCampaign == null || Collections.disjoint(pendingCampaign.triggerEvents, eventNames)) {
                runEligibilityCheck(filteredCampaigns, eventName, eventNames, eventParams, activity);
                return;
            }

            // The pending flow listens to these events: continue on the main thread
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new CampaignDispatchRunnable(filteredCampaigns, eventName, eventNames, eventParams, activity, 0));
        } catch (Exception e) {
            DebugHelper.logError(e);
        }
    }

    public static void runEligibilityCheck(List<Campaign> filteredCampaigns, String eventName,
                                           Set<String> eventNames, JSONObject eventParams,
                                           @Nullable Context activity) {
        // An empty list returns before logging, so no callback is built and no eligibility request
        // is made.
        if (filteredCampaigns.size() <= 0)
            return;
        DebugHelper.log("Eligibility check start with " + filteredCampaigns.size() + " campaigns");
        EligibilityCallback callback = new EligibilityCallback(eventName, eventNames, eventParams, activity);
        // Results come back through EligibilityCallback, which keeps the event name, the expanded
        // names, the params and the context for the next stage.
        Campaign.checkEligibility(filteredCampaigns, callback);
    }

    /**
     * Closes a study that is marked as shown, then runs eligibility on the given list. Exceptions
     * from either step are logged and not rethrown.
     */
    public static void dispatchCampaignsAfterStudyCheck(List eligibleCampaigns, String eventName, Set finalEventNames1, JSONObject eventParams, @Nullable Context activity) {
        try {
            if (Plotline.getInstance().getStudyShown()) {
                ActivityCallback.dismissActiveStudy();
            }

            // Eligibility check
            runEligibilityCheck(eligibleCampaigns, eventName, finalEventNames1, eventParams, activity);
        } catch (Exception e) {
            DebugHelper.logError(e);
        }
    }

    /**
     * Returns null when no Activity is found in the wrapper chain. A FragmentActivity counts only
     * when STARTED or RESUMED, while a plain Activity is returned whatever its state. Without a
     * context, the singleton's resumed activity is unwrapped instead.
     */
    @Nullable
    public static Activity getActiveActivity(@Nullable Context context) {
        Activity activity;
        if (context != null)
            activity = findActivity(context);
        else
            activity = findActivity(Plotline.getInstance().getResumedActivity());
        if (activity instanceof FragmentActivity) {
            // Get the latest state
            Lifecycle.State appState = ((FragmentActivity) activity).getLifecycle().getCurrentState();
            if (appState != Lifecycle.State.RESUMED && appState != Lifecycle.State.STARTED) {
                activity = null;
            }
        }
        return activity;
    }

    /**
     * Only eligibleCampaigns is forwarded, with fromNotificationTap false. An empty list returns
     * before logging.
     */
    public static void triggerCampaigns(String eventName, Set eventNames, JSONObject eventParams,
                                        @Nullable Context activity,
                                        List eligibleCampaigns, List otherCampaigns) {

        if (eligibleCampaigns.size() == 0)
            return;

        try {
            DebugHelper.log("Campaign Trigger start with " + eligibleCampaigns.size() + " campaigns");
            sendCampaignTrigger(eligibleCampaigns, eventName, eventNames, eventParams, activity, false);
        } catch (Exception e) {
            DebugHelper.logError(e);
        }
    }

    /**
     * Sends nothing while a study is shown. When the session limit is exceeded, only limit-exempt
     * campaigns go on: three eligible campaigns with one exempt lead to a request for that one. If
     * none are left, no request is made.
     */
    public static void sendCampaignTrigger(List<Campaign> eligibleCampaigns, String eventName, Set<String> eventNames,
                                           JSONObject eventParams, @Nullable Context activity, boolean fromNotificationTap) {
        if (eligibleCampaigns.isEmpty() || Plotline.getInstance().getStudyShown()) {
            return;
        }
        if (Plotline.getInstance().hasExceededFlowsLimit()) {
            // Keep only the campaigns exempt from the session limit
            DebugHelper.log("Exceeded Session Campaign Limit");
            List<Campaign> exempted = new ArrayList<>();
            for (Campaign campaign : eligibleCampaigns) {
                if (campaign.isLimitExempt) {
                    exempted.add(campaign);
                }
            }
            eligibleCampaigns = exempted;
        }

        if (eligibleCampaigns.isEmpty()) {
            return;
        }

        // Both calls work on the list in place. When the limit does not apply, this is the
        // caller's list; the callback then receives the same normalized, sorted list.
        BackgroundUtils.normalizeCampaigns(eligibleCampaigns);
        BackgroundUtils.sortCampaigns(eligibleCampaigns);

        ApiClient.fetchCampaignTriggers(eligibleCampaigns, eventName, eventParams,
                new CampaignTriggerCallback(eligibleCampaigns, activity, eventNames, fromNotificationTap));
    }

    /**
     * Reads data.campaignType and first logs control-group events, whatever the type. A missing
     * data or campaignType, or any required key below, raises a JSONException that is logged and
     * ends handling. Effects already applied stay. An unknown type does nothing past the
     * control-group events.
     */
    public static void handleTriggerResponse(List eligibleCampaigns, @Nullable Context activity, Set eventNames, boolean fromNotificationTap, JSONObject response) {
        try {
            JSONObject result = response.getJSONObject("data");
            String campaignType = result.getString("campaignType");
            DebugHelper.log("Campaign trigger response received with " + campaignType);

            // Each id yields one "Plotline Control Group Assigned" event, keyed journeyId here and
            // flowId in the flows loop below.
            if (result.has("newJourneysNotEntered")) {
                JSONArray journeysList = result.getJSONArray("newJourneysNotEntered");
                for (int i = 0; i < journeysList.length(); i++) {
                    JSONObject jParams = new JSONObject();
                    jParams.put("journeyId", journeysList.getString(i));
                    BackgroundUtils.trackInternal("Plotline Control Group Assigned", jParams, null);
                }
            }

            if (result.has("newFlowsNotShown")) {
                JSONArray flowsList = result.getJSONArray("newFlowsNotShown");
                for (int i = 0; i < flowsList.length(); i++) {
                    JSONObject jParams = new JSONObject();
                    jParams.put("flowId", flowsList.getString(i));
                    BackgroundUtils.trackInternal("Plotline Control Group Assigned", jParams, null);
                }
            }

            switch (campaignType) {
                // showThankYouScreen and delay are required. The thank-you text is read only when
                // the flag is true, and the fixed default is used otherwise.
                case "STUDY":
                    JSONObject studyData = result.getJSONObject("studyData");
                    String studyId = studyData.getString("studyId");
                    BackgroundUtils.recordFlowId(studyId);
                    DebugHelper.logEvent(AnalyticsEvents.PL_I_RESPONSE_RECEIVED, ParamsBuilder.build("studyId", studyId));

                    boolean showThankYouBool = studyData.getBoolean("showThankYouScreen");
                    Boolean showEnd = showThankYouBool;
                    String thankYou = showThankYouBool ? studyData.getString("thankYouScreenText") : "Thanks for your input!";
                    List<QuestionModel> questions = QuestionModel.parseList(studyData.getJSONArray("questions"));
                    // With no questions nothing is scheduled, although the study id was already
                    // recorded above.
                    if (questions.size() == 0)
                        return;

                    Boolean hidePlotline = false;
                    if (studyData.has("hidePlotline")) {
                        hidePlotline = studyData.getBoolean("hidePlotline");
                    }

                    Integer delay = studyData.getInt("delay");

                    // Response labels replace those on the cached study, so the "Study Shown"
                    // event later sends them. They are dropped if the study is not cached.
                    if (studyData.has("labels")) {
                        Campaign studyCampaign = Plotline.getInstance().getStudyStore().studiesById.get(studyId);
                        if (studyCampaign != null) {
                            studyCampaign.labels = studyData.getJSONObject("labels");
                        }
                    }

                    // Schedule the study modal after the delay
                    DelayedTask studyShowTask = new DelayedTask(new StudyShowTask(
                            activity, studyId, questions,
                            showEnd, thankYou, hidePlotline
                    ), delay);
                    // The study is not shown here; StudyShowTask runs after the given delay, and
                    // showStudy checks the activity and the shown flag again at that point.
                    AsyncTaskRunner.executeTask(studyShowTask);
                    break;
                case "NONE":
                    try {
                        // The cast is unchecked. A stored flow is removed only when it has a
                        // non-empty journeyId. Errors in this loop are logged without affecting
                        // the outer handler.
                        for (Campaign f : (List<Campaign>) eligibleCampaigns) {
                            // Remove pendingFlow if it exists and is a Journey node
                            FlowCampaign flow = Plotline.getInstance().getFlowStore().getFlow(f.id);
                            if (flow != null) {
                                if (flow.journeyId != null && !flow.journeyId.isEmpty()) {
                                    Plotline.getInstance().getFlowStore().removeFlow(f.id);
                                }
                            }
                        }
                    } catch (Exception e) {
                        DebugHelper.logError(e);
                    }
                    break;
                // loadJourney is called before the label lookup, and labels stay null when the
                // journey is not cached. The single nextFlow is wrapped in an array because
                // storeNextFlows takes a list.
                case "JOURNEY":
                    // Store the journey and flow info, and track next flow assignment
                    JSONObject journeyObj = result.getJSONObject("journeyData");
                    JSONObject nextFlow = journeyObj.getJSONObject("nextFlow");
                    String journeyId = nextFlow.getString("journeyId");
                    DebugHelper.logEvent(AnalyticsEvents.PL_I_RESPONSE_RECEIVED, ParamsBuilder.build("journeyId", journeyId));
                    Plotline.getInstance().getJourneyStore().loadJourney(journeyId);

                    // Grab labels from Eligible Journeys map and send them over
                    JSONObject labels = null;
                    Campaign journeyData = Plotline.getInstance().getJourneyStore().journeysById.get(journeyId);
                    if (journeyData != null) {
                        labels = journeyData.labels;
                    }
                    BackgroundUtils.trackInternal("Plotline Target Group Assigned", new JSONObject().put("journeyId", journeyId), labels);

                    // Load the new Flow
                    JSONArray nextFlowsList = new JSONArray();
                    nextFlowsList.put(nextFlow);
                    Plotline.getInstance().getFlowStore().storeNextFlows(nextFlowsList);
                    break;
                // triggerSource defaults to "FE". When the response has a journeyId or the source
                // is "BE", journeyObjId comes from optString, which gives an empty string if the
                // key is absent. The pending flow is then removed.
                case "FLOW":
                    JSONObject flowData = result.getJSONObject("flowData");

                    // Grab shown flow ID for analytics
                    String flowId = flowData.getString("flowId");
                    BackgroundUtils.recordFlowId(flowId);

                    // Check for this being a Journey Flow
                    String triggerSource = flowData.optString("triggerSource", "FE");
                    String journeyObjId = null;
                    if (flowData.has("journeyId") || triggerSource.equals("BE")) {
                        // Store the journey id for analytics
                        journeyObjId = flowData.optString("journeyId");
                        // Remove as pendingFlow before going to next step
                        Plotline.getInstance().getFlowStore().removeFlow(flowId);
                    }
                    DebugHelper.logEvent(AnalyticsEvents.PL_I_RESPONSE_RECEIVED, ParamsBuilder.build("journeyId", journeyObjId, "flowId", flowId));

                    // Grab flow steps & labels
                    JSONArray flowSteps = flowData.getJSONArray("flowSteps");
                    // Steps are stored before triggerFlows runs with the same event names and tap
                    // flag as the original trigger.
                    Plotline.getInstance().getFlowStore().storeFlowSteps(flowId, journeyObjId, flowSteps);
                    // try to trigger flows for the events
                    Plotline.getInstance().getFlowStore().triggerFlows(activity, eventNames, fromNotificationTap);

                    // mLabels stays an empty object unless the response has labels and the flow is
                    // cached. If labels arrive for an uncached flow, the analytics event gets {}.
                    JSONObject mLabels = new JSONObject();
                    if (flowData.has("labels")) {
                        Campaign matchedFlow = Plotline.getInstance().getFlowStore().flowsById.get(flowId);
                        if (matchedFlow != null) {
                            mLabels = flowData.getJSONObject("labels");
                            matchedFlow.labels = mLabels;
                        }
                    }

                    // Send target group assigned analytics
                    JSONObject params = new JSONObject()
                            .put("flowId", flowId);
                    // A "BE" flow with no journeyId sends journeyId as an empty string, since
                    // journeyObjId is empty rather than null.
                    if (journeyObjId != null) {
                        params.put("journeyId", journeyObjId);
                    }
                    BackgroundUtils.trackInternal("Plotline Target Group Assigned", params, mLabels);
                    break;
            }
        } catch (JSONException e) {
            DebugHelper.logError(e);
        }
    }

    /**
     * Both a missing active activity and a study already shown log PL_E_ACTIVE_CAMPAIGN_SHOWING
     * and return. The session count goes up before the modal is built, so it counts even if
     * loading fails later.
     */
    public static void showStudy(@Nullable Context activity, String studyId, List questions, Boolean showEnd, String thankYou, Boolean hidePlotline) {
        Activity activeActivity = getActiveActivity(activity);
        if (activeActivity == null || Plotline.getInstance().getStudyShown()) {
            DebugHelper.logEvent(AnalyticsEvents.PL_E_ACTIVE_CAMPAIGN_SHOWING,
                                 ParamsBuilder.build("studyId", studyId));
            return;
        }

        // Update session campaigns count
        Plotline.getInstance().incrementSessionCount();

        try {
            PlotlineGlobals plotlineGlobals = PlotlineGlobals.getInstance();
            // Shared globals are reset before a new modal is created for this study.
            plotlineGlobals.reset();
            final StudyModal studyModal = StudyModal.newInstance(
                    activeActivity, studyId,
                    questions, showEnd, thankYou, hidePlotline);
            // The flag is set before the chain starts, so a second showStudy arriving meanwhile
            // returns at the check above. Only onFailure clears it here.
            Plotline.getInstance().setStudyShown(true);

            StepChainListener.runFlowChain(activeActivity, questions,
                    new FlowLoader.LoadListener() {
                        @Override
                        public void onComplete() {
                            try {
                                // The modal is shown only after the chain loads. The labels come
                                // from the cached study, which the STUDY response may have
                                // updated.
                                studyModal.show();
                                // Fetch labels for the study
                                Campaign campaign = Plotline.getInstance().getStudyStore().studiesById.get(studyId);
                                JSONObject labels = null;
                                if (campaign != null) {
                                    labels = campaign.labels;
                                }

                                JSONObject params = new JSONObject();
                                params.put("studyId", studyId);

                                // Grab API and load times
                                Pair<Long, Long> times = BackgroundUtils.getTimings(studyId);
                                // apiTime and loadTime are added only when the timings pair and
                                // each value are non-null; otherwise those keys are left out.
                                if (times != null) {
                                    if (times.first != null)
                                        params.put("apiTime", times.first);
                                    if (times.second != null)
                                        params.put("loadTime", times.second);
                                }

                                BackgroundUtils.trackInternal("Plotline Study Shown",
                                        params, labels);
                            } catch (Exception e) {
                                DebugHelper.logError(e);
                            }
                        }

                        @Override
                        public void onFailure(String error) {
                            DebugHelper.log("Failed to load campaign: " + error);
                            DebugHelper.logEvent(AnalyticsEvents.PL_E_RESOURCE_LOADING_FAILED, ParamsBuilder.build("studyId", studyId));
                            // Clearing the flag lets a later study show. The session count added
                            // earlier stays.
                            Plotline.getInstance().setStudyShown(false);
                        }
                    }
            );
        } catch (Exception e) {
            DebugHelper.logError(e);
        }
    }

    /**
     * Walks the getBaseContext chain until it reaches an Activity. A null context, or a chain that
     * ends at a non-wrapper, returns null.
     */
    public static Activity findActivity(@Nullable Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
