/*
 * Runs a longer ordered chain of FlowLoader prefetches for one step. When this listener completes,
 * it prefetches assets, then media for the steps, then the named step's asset, then that step's
 * element assets. It finishes with the secondary and remaining assets of two further lists. Each
 * stage is started from the previous stage's completion callback, so the stages do not overlap,
 * and only the last stage receives the outer listener.
 */
package so.plotline.insights.Helpers;

import android.content.Context;

import java.util.List;

import so.plotline.insights.Models.FlowStep;

public class StepChainListener implements FlowLoader.LoadListener {
    public final List flows;
    public final List steps;
    public final List elements;
    public final List stepElements;
    public final List stepFlows;
    public final FlowLoader.LoadListener listener;
    public final FlowStep step;
    public final String name;
    public final Context context;

    public StepChainListener(Context context, List flows, List steps, String name, FlowStep step, List elements, List stepElements, List stepFlows, FlowLoader.LoadListener listener) {
        this.flows = flows;
        this.steps = steps;
        this.name = name;
        this.step = step;
        this.elements = elements;
        this.stepElements = stepElements;
        this.stepFlows = stepFlows;
        this.listener = listener;
        this.context = context;
    }

    public static void runStepChain(Context context, List flows, List steps, FlowLoader.LoadListener listener) {
        FlowLoader.prefetchSecondaryAssets(context, flows, () -> runFlowChain(context, steps, listener));
    }

    public static void runFlowChain(Context context, List flows, FlowLoader.LoadListener listener) {
        FlowLoader.prefetchRemainingAssets(context, flows, listener);
    }

    @Override
    public void onComplete() {
        // Six stages in order: flows, steps, name with step, elements with step, then stepElements
        // and stepFlows through runStepChain.
        FlowLoader.prefetchAssets(context, flows,
                () -> FlowLoader.prefetchMedia(context, steps,
                        () -> FlowLoader.prefetchStepAsset(context, name, step,
                                () -> FlowLoader.prefetchStepAssets(context, elements, step,
                                        () -> runStepChain(context, stepElements, stepFlows, listener)))));
    }

    @Override
    public void onFailure(String s) {
        // Failures reported to this listener go straight to the outer one.
        listener.onFailure(s);
    }
}
