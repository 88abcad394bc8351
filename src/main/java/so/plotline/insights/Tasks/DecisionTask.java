/*
 * Keeps a lock-guarded list of decision flows and re-evaluates it on a background thread at a
 * fixed interval in seconds. Each tick copies the list, hands the copy to
 * Campaign.evaluateDecisions, and reportDecisions then removes flows and submits a "decision"
 * answer through ApiClient. "yes" results always leave the list, while "no" results leave only
 * when their stored flow is not persistent. Static helpers reach the task held by the Plotline
 * singleton; scheduling starts in the constructor and cannot resume after shutdown.
 */
package so.plotline.insights.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.Campaign;
import so.plotline.insights.Models.FlowCampaign;
import so.plotline.insights.Network.ApiClient;
import so.plotline.insights.Plotline;

public class DecisionTask {
    /**
     * A single-thread pool, so all ticks run on one background thread.
     */
    public final ScheduledExecutorService scheduler;
    public final int intervalTime;
    public final ReentrantLock lock = new ReentrantLock();
    /**
     * Written only under lock; evaluateFlows also copies it under lock.
     */
    public List<Campaign> flows = new ArrayList<>();

    public DecisionTask(int intervalTime) {
        this.intervalTime = intervalTime;
        this.scheduler = Executors.newScheduledThreadPool(1);

        DebugHelper.log("DecisionTask initialized with intervalTime:" + intervalTime);
        scheduleRun();
    }

    /**
     * The initial delay equals the period: with intervalTime 30 the first check runs 30 s after
     * construction, then every 30 s. Calling this again adds a second periodic job, and after
     * shutdown it throws RejectedExecutionException.
     */
    public final void scheduleRun() {
        // Schedule the task to run every `intervalTime` seconds
        scheduler.scheduleAtFixedRate(() -> {
            checkFlows();
        }, intervalTime, intervalTime, TimeUnit.SECONDS);
    }

    /**
     * Exceptions are caught here because an exception escaping a scheduleAtFixedRate task cancels
     * all of its later runs.
     */
    private void checkFlows() {
        try {
            DebugHelper.log("Scheduled Decision Flows: " + flows.size());
            if (!flows.isEmpty()) {
                evaluateFlows();
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public void evaluateFlows() {
        lock.lock();
        List<Campaign> flowsCopy;
        try {
            // Create a shallow copy of the flows list
            flowsCopy = new ArrayList<>(flows);
        } finally {
            lock.unlock();
        }

        // Evaluation works on the copy, so addFlow and removeFlow may change the live list
        // meanwhile; reportDecisions removes by id afterwards.
        Campaign.evaluateDecisions(flowsCopy, (yesFeedbacks, noFeedbacks) -> {
            reportDecisions(yesFeedbacks, noFeedbacks);
        });
    }

    private void reportDecisions(List<Campaign> yesFeedbacks, List<Campaign> noFeedbacks) {
        // Report yes feedbacks, remove from flows
        for (Campaign yesFb : yesFeedbacks) {
            // A yes flow is removed even when the flow store has no entry for it; in that case
            // nothing is submitted.
            removeFlow(yesFb);
            FlowCampaign feedbackData = Plotline.getInstance().getFlowStore().flowsById.get(yesFb.id);

            if (feedbackData != null) {
                // Submit the current feedback data to the API
                ApiClient.submitResponse(yesFb.id, null, feedbackData.reportKey, "decision", "yes", false, null, null, null);
            }
        }

        // Report no feedbacks, remove only if not persistent
        for (Campaign noFb : noFeedbacks) {
            FlowCampaign feedbackData = Plotline.getInstance().getFlowStore().flowsById.get(noFb.id);

            // A no flow that is persistent, or missing from the store, stays in the list and is
            // evaluated again on the next tick.
            if ((feedbackData != null) && !feedbackData.persistent) {
                removeFlow(noFb);

                // Submit the current feedback data to the API
                ApiClient.submitResponse(noFb.id, null, feedbackData.reportKey, "decision", "no", false, null, null, null);
            }
        }
    }

    /**
     * Stops future ticks; a tick already running is allowed to finish.
     */
    public final void shutdown() {
        scheduler.shutdown();
    }

    public static void shutdownDecisionTask() {
        if (Plotline.getInstance().getDecisionTask() != null){
            try {
                Plotline.getInstance().getDecisionTask().shutdown();
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
        }
    }

    /**
     * Silently ignores the flow when the singleton has no task or the type is not "DECISION"; the
     * null check here keeps addFlow from calling equals on a null flowType.
     */
    public static void offerDecisionFlow(FlowCampaign flowCampaign) {
        if (Plotline.getInstance().getDecisionTask() != null) {
            String campaignType = flowCampaign.flowType;
            if (campaignType != null && campaignType.equals("DECISION")) {
                Plotline.getInstance().getDecisionTask().addFlow(flowCampaign);
            }
        }
    }

    public void addFlow(FlowCampaign flowCampaign) {
        lock.lock();
        boolean match = false;
        // Duplicate ids are rejected, so a flow offered twice is tracked only once.
        for (Campaign flow: flows) {
            if (flow.id.equals(flowCampaign.id)) {
                match = true;
            }
        }
        try {
            if (flowCampaign.flowType.equals("DECISION") && (!match)) {
                DebugHelper.log("Adding Decision Flow: " + flowCampaign.id);
                flows.add(flowCampaign);
            }
        } finally {
            lock.unlock();
        }
    }

    public void removeFlow(Campaign flowCampaign) {
        lock.lock();
        DebugHelper.log("Removing Decision Flow: " + flowCampaign.id);
        try {
            // The break matters: continuing a for-each after removing from the list would throw
            // ConcurrentModificationException, and only the first flow with the id is removed.
            for (Campaign flow: flows) {
                if (flow.id.equals(flowCampaign.id)) {
                    flows.remove(flow);
                    break;
                }
            }
        } finally {
            lock.unlock();
        }
    }
}
