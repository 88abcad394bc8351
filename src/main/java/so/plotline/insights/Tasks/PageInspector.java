/*
 * Watches one page for the on-screen elements that flow steps and campaigns point at, in a loop
 * driven through the main thread's Handler. inspect checks the SDK state, then either gathers
 * search targets or, while a study is shown, checks that the shown step still sits where its
 * element is. The targets are the running flow step and this page's pending campaigns that are not
 * yet handled. They go to the position callback's areViewsPresent together with a
 * PresenceListener, which advances the flow or triggers campaigns, records search ids in
 * handledSearchIds, and schedules the next inspect. A scroll listener on the decor view holds back
 * element searches until scrolling has been quiet for the scroll interval.
 */
package so.plotline.insights.Tasks;

import android.app.Activity;
import android.content.Context;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewTreeObserver;

import androidx.fragment.app.Fragment;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONArrayInstrumentation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;

import so.plotline.insights.FlowViews.DimensUtils;
import so.plotline.insights.FlowViews.ElementSearchObject;
import so.plotline.insights.FlowViews.PlotlineInternal;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.ClientElementSelector;
import so.plotline.insights.Models.FlowCampaign;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.FlowStore;
import so.plotline.insights.Models.ViewPosition;
import so.plotline.insights.Plotline;
import so.plotline.insights.PlotlineGlobals;
import so.plotline.insights.Track;

@Instrumented
public class PageInspector {
    public ViewTreeObserver.OnScrollChangedListener scrollListener;
    public String pageName;
    /**
     * When set, the next inspect detaches the scroll listener and stops rescheduling.
     */
    public boolean paused = false;
    /**
     * Stays zero until the first scroll, which makes the quiet-scroll check in inspect pass at
     * once.
     */
    public long lastScrollTime = 0;
    /**
     * Search ids already acted on. PresenceListener adds to this set through getHandledSearchIds,
     * and inspect skips pending campaigns whose id is in it until clearHandled empties it.
     */
    public HashSet<String> handledSearchIds = new HashSet<>();

    public PageInspector(String pageName) {
        this.pageName = pageName;
        scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                onScrolled();
            }
        };
        // The listener is attached only to the activity resumed at construction; if none is
        // resumed, no scroll is ever recorded.
        Activity currentActivity = Plotline.getInstance().getResumedActivity();
        if (currentActivity != null) {
            try {
                currentActivity.getWindow().getDecorView().getViewTreeObserver().addOnScrollChangedListener(scrollListener);
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
        }
    }

    public void onScrolled() {
        long now = System.currentTimeMillis();
        lastScrollTime = now;
        DebugHelper.log( "Scrolled");
    }

    public void scheduleInspect(final Context context) {
        // Each call posts one run to the main looper after the search interval, so a scheduled
        // inspect always runs on the main thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> {
            inspect(context);
        }, Plotline.getInstance().getSearchIntervalMillis());
    }

    private void inspectNow(Context context) {
        inspect(context);
    }

    public void setPaused(boolean inspectPaused) {
        paused = inspectPaused;
    }

    public void inspect(Context context) {
        // Before SDK initialization, the loop keeps retrying instead of stopping.
        if (!Plotline.getInstance().getInitialized()) {
            scheduleInspect(context);
            return;
        }

        // Unlike the disabled case below, this return schedules nothing, which ends the loop for
        // this inspector.
        if (!Plotline.getInstance().getShouldEnableFlows()) {
            return;
        }

        String currentPage = Plotline.getInstance().getCurrentPage();
        Activity currentActivity = Plotline.getInstance().getResumedActivity();
        List<Fragment> currentFragments = Plotline.getInstance().getCurrentFragments();
        DebugHelper.log("Inspect Page: " + currentPage);

        // Missing page, activity or fragment state also ends the loop without a reschedule.
        if (currentPage == null || currentActivity == null || currentFragments == null) {
            return;
        }

        if (!currentPage.equals(pageName)) {
            // This inspector only handles its own page
            return;
        }

        if (Plotline.getInstance().getShouldDisablePlotline()) {
            // Plotline is disabled, check again later
            scheduleInspect(context);
            return;
        }

        // Pausing ends the loop: the listener is removed and nothing is rescheduled.
        // setPaused(false) alone does not resume it; inspect has to be called again.
        if (paused) {
            try {
                currentActivity.getWindow().getDecorView().getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
            return;
        }

        FlowStore flowStore = Plotline.getInstance().getFlowStore();
        ArrayList<ElementSearchObject> searchObjects = new ArrayList<>();

        // Example: with a scroll interval of 1000 ms and a scroll 400 ms ago, the search is
        // skipped and searchObjects stays empty. areViewsPresent is still called with the empty
        // list, so the listener keeps the loop going.
        if (!Plotline.getInstance().getStudyShown() && System.currentTimeMillis() - lastScrollTime >= Plotline.getInstance().getScrollIntervalMillis()) {
            // search for elements
            DebugHelper.log("Searching for Elements: " + currentPage);

            // Adds and checks for currently running flowstep
            FlowStep currentStep = flowStore.getCurrentStep();
            // A step with pages but no element, or with an element but whose pages leave out this
            // page, matches neither branch and is not searched here.
            if (currentStep != null && currentStep.pages.size() == 0
                    && currentStep.clientElementId.isEmpty() && !ClientElementSelector.isValid(currentStep.elementSelector)) {
                // The current step has no page or element to search for
                Plotline.getInstance().getFlowStore().advance(context, null, false);
                // And scheduling a new inspect
                scheduleInspect(context);
                return;
            } else if (currentStep != null && currentStep.pages.contains(currentPage) && (!currentStep.clientElementId.isEmpty() || ClientElementSelector.isValid(currentStep.elementSelector))) {
                ElementSearchObject currentStepObj = new ElementSearchObject(currentStep.flowId, currentPage, currentStep.clientFragmentId, currentStep.clientElementId, currentStep.visibilityOption, currentStep.elementSelector);
                // Marking this object as the active flow lets PresenceListener advance the flow,
                // instead of running eligibility checks, when its element is found.
                currentStepObj.setActiveFlow(true);
                searchObjects.add(currentStepObj);
            }

            // Adds currently pending campaigns if valid
            Set<String> pendingFlowsOfPage = new HashSet<String>();
            if (flowStore.campaignsByPage.containsKey(currentPage)) {
                pendingFlowsOfPage = flowStore.campaignsByPage.get(currentPage);
            }
            if (pendingFlowsOfPage != null && pendingFlowsOfPage.size() > 0) {
                Iterator<String> pendingIterator = pendingFlowsOfPage.iterator();
                while (pendingIterator.hasNext()) {
                    String pendingId = pendingIterator.next();
                    FlowCampaign pendingCampaign = flowStore.campaigns.get(pendingId);
                    if (pendingCampaign != null) {
                        // Campaigns with no element to look for are skipped; the condition-free
                        // page-triggered ones among them are collected by PresenceListener
                        // straight from the flow store.
                        if (pendingCampaign.clientElementId.isEmpty() && !ClientElementSelector.isValid(pendingCampaign.elementSelector)) {
                            continue;
                        }
                        ElementSearchObject searchObject = new ElementSearchObject(pendingCampaign.id, currentPage, pendingCampaign.clientFragmentId, pendingCampaign.clientElementId, pendingCampaign.visibilityOption, pendingCampaign.elementSelector);
                        if (pendingCampaign.repeatTrigger) {
                            searchObject.setRepeatTrigger(true);
                        }
                        // The active-step object above bypasses this filter; only pending
                        // campaigns are held back once handled.
                        if (!handledSearchIds.contains(searchObject.getSearchId()))
                            searchObjects.add(searchObject);
                    }

                }
            }
        } else {
            if (Plotline.getInstance().getStudyShown()) {
                // Enable a check for study, so ensure study is not put out of place
                FlowStep pgStep = PlotlineGlobals.getInstance().shownStep;
                // Element-anchored steps that move with their element are compared with the exact
                // rectangle the study was drawn at. Other steps tied to an element only need that
                // element to stay within the screen.
                if (pgStep != null && FlowStep.TYPES_ELEMENT.contains(pgStep.type) &&
                        (!pgStep.fixedPosition || pgStep.trackElement)) {
                    PlotlineInternal.getInstance().getPositionCallback().getViewPosition(Plotline.getInstance().getResumedActivity(), pgStep.clientFragmentId, pgStep.clientElementId, pgStep.elementSelector, position -> checkStepPlacement(pgStep, position));
                } else if (pgStep != null && (!pgStep.clientElementId.isEmpty() || ClientElementSelector.isValid(pgStep.elementSelector))) {
                    PlotlineInternal.getInstance().getPositionCallback().getViewPosition(Plotline.getInstance().getResumedActivity(),
                            pgStep.clientFragmentId, pgStep.clientElementId, pgStep.elementSelector,
                            position -> checkStepPlacementInContext(pgStep, context, position));
                }
            }
        }

        // Returning here means areViewsPresent is not called while a study is shown, so the loop
        // continues only through this reschedule.
        if (Plotline.getInstance().getStudyShown()) {
            // Skip the element search while a study is shown
            scheduleInspect(context);
            return;
        }

        if (searchObjects.size() > 0) {
            JSONArray elements = new JSONArray();
            for (ElementSearchObject obj : searchObjects) {
                // Each entry reads elementId,fragmentId, for the debug log only.
                elements.put(obj.clientElementId + "," + obj.clientFragmentId);
            }
            DebugHelper.log("Inspect Element:" + JSONArrayInstrumentation.toString(elements));
        }

        // On the normal path this is the only continuation: the next inspect is scheduled by
        // PresenceListener in onViewsPresent.
        PlotlineInternal.getInstance().getPositionCallback().areViewsPresent(currentActivity, searchObjects, new PresenceListener(this, flowStore, context));
    }

    public static void inspectFor(PageInspector inspector, Context context) {
        inspector.inspectNow(context);
    }

    /**
     * Returns the live set, not a copy, so additions by callers change what inspect filters out.
     */
    public static HashSet getHandledSearchIds(PageInspector inspector) {
        return inspector.handledSearchIds;
    }

    public static void checkStepPlacement(FlowStep step, ViewPosition newPosition) {
        try {
            RectF studyLocation = PlotlineGlobals.getInstance().shownRect;

            if (studyLocation == null) {
                // Study is not shown
                return;
            }

            // RectF.equals compares all four edges exactly, so any shift of the element, or a
            // missing position, dismisses the shown step.
            RectF stepLocation = newPosition != null ? newPosition.getRect(step.placement.auto, step.placement.manual) : null;

            if (stepLocation == null || !stepLocation.equals(studyLocation)) {
                DebugHelper.log( "FlowStep out of place, dismissing");
                if (PlotlineGlobals.getInstance().studyController.hasStudy()) {
                    PlotlineGlobals.getInstance().studyController.dismiss(step.flowId, null, null, null, null, true, true);
                }
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public static void checkStepPlacementInContext(FlowStep step, Context context, ViewPosition newPosition) {
        try {
            RectF place = newPosition != null ? newPosition.getRect(step.placement.auto, step.placement.manual) : null;
            // A null position, or a rectangle outside the screen under the step's visibility
            // option, counts as out of place.
            boolean ok = place != null && DimensUtils.isWithinScreen(Track.findActivity(context), place, step.visibilityOption);

            if (!ok) {
                DebugHelper.log( "FlowStep out of place, dismissing");
                if (PlotlineGlobals.getInstance().studyController.hasStudy()) {
                    PlotlineGlobals.getInstance().studyController.dismiss(step.flowId, null, null, null, null, true, true);
                }
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Emptying the set lets non-repeating campaigns that already triggered be searched for and
     * triggered again.
     */
    public void clearHandled() {
        try {
            handledSearchIds.clear();
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }
}
