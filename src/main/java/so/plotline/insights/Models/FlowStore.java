package so.plotline.insights.Models;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import so.plotline.insights.FlowViews.BadgeView.BadgeFlowView;
import so.plotline.insights.FlowViews.BottomSheetViews.BottomSheetFlowDialog;
import so.plotline.insights.FlowViews.CoachmarkViews.CoachmarkBuilder;
import so.plotline.insights.FlowViews.CoachmarkViews.CoachmarkView;
import so.plotline.insights.FlowViews.DimensUtils;
import so.plotline.insights.FlowViews.FullPageDialog.FullPageDialog;
import so.plotline.insights.FlowViews.ModalView.FlowModalDialog;
import so.plotline.insights.FlowViews.StepAudioPlayer;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.FlowLoader;
import so.plotline.insights.Network.ApiClient;
import so.plotline.insights.Plotline;
import so.plotline.insights.PlotlineGlobals;
import so.plotline.insights.PlotlineWidget;
import so.plotline.insights.Tasks.DecisionTask;
import so.plotline.insights.Track;

/**
 * The flows of the init config and of trigger responses, and the flow being run: its steps are
 * shown one after another, each as soon as its page and element (if it names any) are found.
 */
public class FlowStore {
    public final Map<String, FlowCampaign> flowsById = new HashMap<>();
    /** The same flows, as the element search reads them. */
    public final Map<String, FlowCampaign> campaigns = flowsById;
    public final Map<String, Set<String>> flowIdsByEvent = new HashMap<>();
    public final Map<String, Set<String>> campaignsByPage = new HashMap<>();
    /** The next node of a journey, waiting for its trigger event. */
    public String pendingFlowId;
    /** The running flow's id and the id of this run of it, sent with its step events. */
    public String cid = "";
    public String uid = "";
    /** Flows whose steps a trigger response has just brought. */
    private final Set<String> readyFlowIds = new LinkedHashSet<>();
    private List<FlowStep> steps = new ArrayList<>();
    private int stepIndex = 0;
    /** The step whose assets are loading, so that it is shown once. */
    private FlowStep loadingStep;

    public void load(JSONArray flows) {
        flowsById.clear();
        flowIdsByEvent.clear();
        campaignsByPage.clear();
        readyFlowIds.clear();
        pendingFlowId = null;
        if (flows == null) return;
        for (int i = 0; i < flows.length(); i++) {
            JSONObject json = flows.optJSONObject(i);
            if (json != null) add(new FlowCampaign(json));
        }
    }

    private void add(FlowCampaign flow) {
        flowsById.put(flow.id, flow);
        Campaign.index(flowIdsByEvent, flow);
        if ("PAGE".equals(flow.triggerType)) {
            for (String page : flow.triggerPages) {
                Set<String> ids = campaignsByPage.get(page);
                if (ids == null) {
                    ids = new HashSet<>();
                    campaignsByPage.put(page, ids);
                }
                ids.add(flow.id);
            }
        }
    }

    public FlowCampaign getFlow(String flowId) {
        return flowId == null ? null : flowsById.get(flowId);
    }

    public void removeFlow(String flowId) {
        flowsById.remove(flowId);
        for (Set<String> ids : flowIdsByEvent.values()) ids.remove(flowId);
        for (Set<String> ids : campaignsByPage.values()) ids.remove(flowId);
        if (flowId != null && flowId.equals(pendingFlowId)) pendingFlowId = null;
    }

    /** The next flows of a journey: each waits for its own trigger events. */
    public void storeNextFlows(JSONArray flows) {
        for (int i = 0; i < flows.length(); i++) {
            JSONObject json = flows.optJSONObject(i);
            if (json == null) continue;
            FlowCampaign flow = new FlowCampaign(json);
            add(flow);
            pendingFlowId = flow.id;
        }
    }

    /** Steps of a flow from a trigger response; the next triggerFlows runs it. */
    public void storeFlowSteps(String flowId, String journeyId, JSONArray flowSteps) {
        FlowCampaign flow = flowsById.get(flowId);
        if (flow == null) {
            try {
                flow = new FlowCampaign(new JSONObject().put("id", flowId));
            } catch (Exception e) {
                DebugHelper.logException(e);
                return;
            }
            flowsById.put(flowId, flow);
        }
        flow.journeyId = journeyId;
        flow.setSteps(flowSteps);
        readyFlowIds.add(flowId);
    }

    /**
     * Runs the first flow that has steps and is either just brought by a trigger response or
     * triggered by one of the events. A decision flow is handed to the DecisionTask instead.
     */
    public void triggerFlows(Context context, Set<String> eventNames, boolean fromNotificationTap) {
        if (!Plotline.getInstance().getShouldEnableFlows() || Plotline.getInstance().getStudyShown()) return;
        List<FlowCampaign> candidates = new ArrayList<>();
        for (String id : readyFlowIds) {
            FlowCampaign f = flowsById.get(id);
            if (f != null) candidates.add(f);
        }
        if (eventNames != null) {
            for (String event : eventNames) {
                Set<String> ids = flowIdsByEvent.get(event);
                if (ids == null) continue;
                for (String id : ids) {
                    FlowCampaign f = flowsById.get(id);
                    if (f != null && !candidates.contains(f)) candidates.add(f);
                }
            }
        }
        for (FlowCampaign flow : candidates) {
            if (flow.steps.isEmpty()) continue;
            boolean fromResponse = readyFlowIds.remove(flow.id);
            if ("DECISION".equals(flow.flowType)) {
                DecisionTask.offerDecisionFlow(flow);
                continue;
            }
            steps = new ArrayList<>(flow.steps);
            // Steps from a trigger response are used once: the next event asks the backend again.
            if (fromResponse) flow.steps = new ArrayList<>();
            stepIndex = 0;
            cid = flow.id;
            uid = UUID.randomUUID().toString();
            DebugHelper.log("Flow started: " + flow.id);
            Plotline.getInstance().incrementSessionCount();
            showOrWait(context, fromNotificationTap);
            return;
        }
    }

    public FlowStep getCurrentStep() {
        return stepIndex < steps.size() ? steps.get(stepIndex) : null;
    }

    /** Ends the running flow without showing its other steps. */
    public void stop() {
        steps = new ArrayList<>();
        stepIndex = 0;
        PlotlineGlobals.getInstance().currentFlowStep = null;
    }

    /** A step with no page and no element to wait for is shown at once; the others wait for PageInspector. */
    private void showOrWait(Context context, boolean fromNotificationTap) {
        FlowStep step = getCurrentStep();
        if (step == null) {
            stop();
            return;
        }
        PlotlineGlobals.getInstance().currentFlowStep = step;
        if (step.pages.isEmpty() && step.clientElementId.isEmpty() && !ClientElementSelector.isValid(step.elementSelector)) {
            advance(context, null, fromNotificationTap);
        }
    }

    /**
     * Shows the current step (its page and element are there) once its assets are loaded, with the
     * presenter of its type.
     */
    public void advance(Context context, String unused, boolean fromNotificationTap) {
        FlowStep step = getCurrentStep();
        Activity activity = Track.getActiveActivity(context);
        if (step == null || activity == null || step == loadingStep || Plotline.getInstance().getStudyShown()) return;
        if (Plotline.getDisabledStepTypes().contains(step.type)) {
            // The host turned this kind of step off (setDisabledStepTypes): the flow ends here.
            stop();
            return;
        }
        loadingStep = step;
        FlowLoader.load(activity, step, new FlowLoader.LoadListener() {
            @Override
            public void onComplete() {
                loadingStep = null;
                if (getCurrentStep() == step) present(activity, step);
            }

            @Override
            public void onFailure(String error) {
                loadingStep = null;
                DebugHelper.log("Failed to load step " + step.id + ": " + error);
                if (getCurrentStep() == step) stop();
            }
        });
    }

    private void present(Activity activity, FlowStep step) {
        if (Plotline.getInstance().getStudyShown()) return;
        PlotlineGlobals globals = PlotlineGlobals.getInstance();
        PlotlineGlobals.FlowActionListener listener = (stepId, actionId, actionType, actionValue, platform, track, finish) ->
                onStepAction(activity, step, actionId, actionType, actionValue, platform, track, finish);
        Runnable closer = null;
        switch (step.type) {
            case "MODAL": {
                Dialog d = FlowModalDialog.create(activity, step, listener);
                if (d != null) { d.show(); closer = d::dismiss; }
                break;
            }
            case "BOTTOMSHEET": {
                Dialog d = BottomSheetFlowDialog.create(activity, step, listener);
                if (d != null) { d.show(); closer = d::dismiss; }
                break;
            }
            case "FULLPAGE":
            case "FULLPAGEMODAL": {
                Dialog d = FullPageDialog.show(activity, step, listener);
                if (d != null) { d.show(); closer = d::dismiss; }
                break;
            }
            case "BADGE": {
                View anchor = PlotlineGlobals.findView(activity, step.clientFragmentId, step.clientElementId, step.elementSelector);
                if (anchor != null) {
                    BadgeFlowView badge = new BadgeFlowView(activity, anchor, step, listener);
                    badge.show();
                    closer = badge::dismiss;
                }
                break;
            }
            case "COACHMARK": {
                View anchor = PlotlineGlobals.findView(activity, step.clientFragmentId, step.clientElementId, step.elementSelector);
                if (anchor != null) {
                    Rect rect = new Rect();
                    DimensUtils.getScreenRect(anchor).round(rect);
                    CoachmarkView coachmark = new CoachmarkView(activity, CoachmarkBuilder.create(rect, null, null).setListener(listener).bindFlowStep(step, activity));
                    coachmark.show();
                    closer = coachmark::dismiss;
                }
                break;
            }
            default:
                DebugHelper.log("Step type not shown: " + step.type);
        }
        if (closer == null) {
            // Nothing could be shown: the flow ends here.
            stop();
            return;
        }
        StepAudioPlayer audio = new StepAudioPlayer(activity, step);
        audio.play();
        Runnable close = closer;
        globals.shownStep = step;
        globals.studyController.show(() -> {
            audio.stop();
            close.run();
        });
        Plotline.getInstance().setStudyShown(true);
        ApiClient.trackEvent(cid, step.id, uid, "show", "", stepIndex == steps.size() - 1, null, null, null);
    }

    /** A button or a close: its action runs and is reported, and a finishing action moves on to the next step. */
    private void onStepAction(Context context, FlowStep step, String actionId, String actionType, String actionValue, String platform, Boolean track, Boolean finish) {
        if (actionId != null) {
            String customValue = PlotlineWidget.runAction(context, actionType, actionValue, platform);
            JSONObject extra = null;
            try {
                if (customValue != null) extra = new JSONObject().put("customValue", customValue);
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
            ApiClient.trackEvent(cid, step.id, uid, "click", actionId, stepIndex == steps.size() - 1, actionType, actionValue, extra);
        }
        if (!Boolean.TRUE.equals(finish)) return;
        PlotlineGlobals.getInstance().studyController.dismiss(step.flowId, actionId, actionType, actionValue, null, track, finish);
        if (getCurrentStep() != step) return;
        if ("END".equals(actionType) || "REDIRECTANDEND".equals(actionType) || actionId == null) {
            stop();
            return;
        }
        stepIndex++;
        showOrWait(context, false);
    }
}
