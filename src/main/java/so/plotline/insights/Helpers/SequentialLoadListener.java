/*
 * Chains three FlowLoader prefetch stages so that each starts only from the previous one's
 * completion callback. onComplete prefetches assets for the first list, runSequence prefetches
 * secondary assets for the second, and runFlow passes the third to prefetchRemainingAssets
 * together with the outer listener. Failures reported to this listener are forwarded unchanged.
 */
package so.plotline.insights.Helpers;

import android.content.Context;

import java.util.List;

public class SequentialLoadListener implements FlowLoader.LoadListener {
    public final List flows;
    public final List steps;
    public final List views;
    public final FlowLoader.LoadListener listener;
    public final Context context;

    public SequentialLoadListener(Context context, List flows, List steps, List views, FlowLoader.LoadListener listener) {
        this.flows = flows;
        this.steps = steps;
        this.views = views;
        this.listener = listener;
        this.context = context;
    }

    public static void runSequence(Context context, List flows, List steps, FlowLoader.LoadListener listener) {
        FlowLoader.prefetchSecondaryAssets(context, flows, () -> runFlow(context, steps, listener));
    }

    public static void runFlow(Context context, List flows, FlowLoader.LoadListener listener) {
        FlowLoader.prefetchRemainingAssets(context, flows, listener);
    }

    @Override
    public void onComplete() {
        // The instance's steps and views fill runSequence's flows and steps parameters, so views
        // is the list that reaches prefetchRemainingAssets last.
        FlowLoader.prefetchAssets(context, flows, () -> runSequence(context, steps, views, listener));
    }

    @Override
    public void onFailure(String s) {
        listener.onFailure(s);
    }
}
