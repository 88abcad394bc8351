/*
 * Receives the result of a page element search and turns it into flow progress or campaign
 * triggers. onViewsPresent combines the condition-free page-triggered campaigns with the campaigns
 * whose elements were found. If an element of the active flow step is found, the flow advances and
 * eligibility checks are skipped for that round. Otherwise the candidates go through
 * Campaign.checkEligibility, whose result returns through checkEligibilityFor to checkEligibility,
 * which marks non-repeating flows as handled in the PageInspector and sends the trigger. Each call
 * schedules the inspector's next run.
 */
package so.plotline.insights.Tasks;

import android.content.Context;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONArrayInstrumentation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

import so.plotline.insights.FlowViews.ElementSearchObject;
import so.plotline.insights.FlowViews.PlotlineViewsPresenceListener;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.Campaign;
import so.plotline.insights.Models.FlowCampaign;
import so.plotline.insights.Models.FlowStore;
import so.plotline.insights.Plotline;
import so.plotline.insights.Track;

@Instrumented
public class PresenceListener implements PlotlineViewsPresenceListener {
    private final FlowStore flowStore;
    private final Context context;
    private final PageInspector pageInspector;

    public PresenceListener(PageInspector inspector, FlowStore store, Context ctx) {
        pageInspector = inspector;
        flowStore = store;
        context = ctx;
    }

    public static void checkEligibilityFor(PresenceListener listener, List allObjects, Context context, List eligibleCampaigns, List eligibleCampaignIds) {
        listener.checkEligibility(allObjects, context, eligibleCampaigns, eligibleCampaignIds);
    }

    @Override
    public void onViewsPresent(List<ElementSearchObject> allObjects) {
        List<Campaign> eligibleCompaigns = new ArrayList<>();
        boolean elementFound = false;
        for (Map.Entry<String, FlowCampaign> entry : flowStore.campaigns.entrySet()) {
            FlowCampaign c = entry.getValue();
            // These campaigns are added on every call whether or not any view was found, and
            // nothing in this class marks them handled.
            if (c != null && c.triggerType.equals("PAGE") && c.triggerConditions.size() == 0 && (c.clientRules != null || c.eligibilityCheck.equals("BE"))) {
                // Page-triggered campaigns without further conditions
                eligibleCompaigns.add(c);
            }
        }

        for (ElementSearchObject s : allObjects) {
            // Found active-step objects are recorded as handled, although inspect re-adds the
            // active step regardless of that set.
            if (s.getActiveFlow()) {
                elementFound = true;
                PageInspector.getHandledSearchIds(pageInspector).add(s.getSearchId());
            } else {
                // This campaign found some views but are they eligible?
                FlowCampaign foundCampaign = Plotline.getInstance().getFlowStore().campaigns.get(s.flowId);
                if (foundCampaign != null)
                    eligibleCompaigns.add(foundCampaign);
            }
        }

        // A found active step takes priority, and the campaign candidates collected above are
        // dropped for this round.
        if (elementFound) {
            // An element of the active flow step is present
            Plotline.getInstance().getFlowStore().advance(context, null, false);
        } else if (eligibleCompaigns.size() > 0) {
            // Some campaigns have been found present however they need eligibility checks
            DebugHelper.log("Eligibility check start with " + eligibleCompaigns.size() + " campaigns");
            Context ctx = context;
            Campaign.checkEligibility(eligibleCompaigns, (eligible, eligibleIds) -> checkEligibilityFor(this, allObjects, ctx, eligible, eligibleIds));
        }

        // Schedule the next inspection
        pageInspector.scheduleInspect(context);

        // The log lists each found object as elementId,fragmentId.
        if (allObjects.size() > 0) {
            JSONArray elements = new JSONArray();
            for (ElementSearchObject obj : allObjects) {
                elements.put(obj.clientElementId + "," + obj.clientFragmentId);
            }
            DebugHelper.log("Elements Found:" + JSONArrayInstrumentation.toString(elements));
        }
    }

    private void checkEligibility(List<ElementSearchObject> allObjects, Context context, List<Campaign> eligibleCampaigns, List<String> eligibleCampaignIds) {
        DebugHelper.log("Found Eligible campaigns: " + eligibleCampaigns.size());
        // An empty result returns before anything is marked or triggered.
        if (eligibleCampaigns.size() == 0) return;
        try {
            List<String> eligibleFlows = new ArrayList<>();
            for (Campaign eligible : eligibleCampaigns) {
                // Only FLOW campaigns present in the flow store are marked handled; other types
                // are still triggered below but are not filtered from future searches.
                if (eligible.type.equals("FLOW")) {
                    // Collect the ids of eligible flows
                    FlowCampaign flow = Plotline.getInstance().getFlowStore().campaigns.get(eligible.id);
                    if (flow != null) {
                        eligibleFlows.add(flow.id);
                    }
                }
            }
            for (ElementSearchObject obj : allObjects) {
                // Repeat-trigger objects stay searchable, so their campaigns can fire again on a
                // later inspect.
                if (eligibleFlows.contains(obj.flowId) && !obj.getRepeatTrigger()) {
                    // Non-repeating flows are not searched for again
                    PageInspector.getHandledSearchIds(pageInspector).add(obj.getSearchId());
                }
            }

            // Every eligible campaign is passed on here, not only flows.
            Track.sendCampaignTrigger(eligibleCampaigns, null, null, null, context, false);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }
}
