/*
 * Shows one of two pre-built child layouts for a variant element and swaps them when the variant's
 * primary flag changes. The constructor builds both children through FlowViewFactory and posts a
 * rebuild to the main thread. If the variant is not yet primary, it also registers setPrimary with
 * RewardCallbackRegistry under the variant key. Every flag change goes through scheduleLayout, so
 * rebuildViews runs on the main looper, clears the container and re-adds only the child that
 * matches the flag, sized from the configured dp width and height.
 */
package so.plotline.insights.FlowViews;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import so.plotline.insights.Helpers.BackgroundUtils;
import so.plotline.insights.Helpers.RewardCallbackRegistry;
import so.plotline.insights.PlotlineGlobals.FlowActionListener;
import so.plotline.insights.Models.CarouselData;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.VariantState;

/**
 * Internal container for variant elements. Holds two pre-built child views
 * (primary and fallback) and switches between them based on VariantState.primary.
 */
public class FlowVariantView extends FrameLayout {

    /**
     * Shared with the registry callback: setPrimary writes its primary flag and rebuildViews reads
     * it to choose which child to show.
     */
    public VariantState variantData;
    public View primaryView;
    public View fallbackView;
    public FlowStep flowStep;
    public FlowActionListener listener;
    /**
     * Sizes in dp; zero or negative means the container and child fill the parent on that axis.
     */
    public double heightDp;
    public double widthDp;

    public FlowVariantView(Context context, CarouselData config, FlowStep flowStep, FlowActionListener listener) {
        super(context);
        this.variantData = config.variant;
        this.heightDp = config.height;
        this.widthDp = config.width;
        this.flowStep = flowStep;
        this.listener = listener;
        // With fewer than two children both views stay null and rebuildViews adds nothing. Index 1
        // is the primary and index 0 the fallback, so the order of config.children matters;
        // entries past index 1 are ignored.
        if (config.children.size() > 1) {
            this.primaryView = FlowViewFactory.buildElement(context, config.children.get(1), flowStep, listener, false, false);
            this.fallbackView = FlowViewFactory.buildElement(context, config.children.get(0), flowStep, listener, false, false);
        }
        scheduleLayout();
        fetchVariantImage();
    }

    /**
     * Returns null when config has fewer than two children, so callers must handle a missing view.
     */
    public static FlowVariantView createIfVariants(Context context, CarouselData config,
            FlowStep flowStep, FlowActionListener listener) {
        if (config.children.size() < 2) {
            return null;
        }
        FlowVariantView view = new FlowVariantView(context, config, flowStep, listener);
        return view;
    }

    public final void fetchVariantImage() {
        if (variantData == null || variantData.primary) {
            // No variant or already primary, no need to fetch
            return;
        }
        // The registry is given this view and setPrimary; each time the callback fires, the flag
        // is updated and a rebuild is posted.
        RewardCallbackRegistry.getInstance().registerCallback(variantData.key, this,
                this::setPrimary);
    }







    // Tag 0 = fallback, 1 = primary

    private void rebuildViews() {
        if (variantData == null) {
            return;
        }
        // The same View objects are re-added on each rebuild, so clearing first keeps at most one
        // child attached.
        removeAllViews();
        // Set layout params
        if (widthDp > 0) {
            // Resizes this container itself, not just the child, converting dp to pixels through
            // BackgroundUtils.toPixels.
            ViewGroup.LayoutParams params = getLayoutParams();
            params.width = BackgroundUtils.toPixels(widthDp);
        }
        if (heightDp > 0) {
            ViewGroup.LayoutParams params = getLayoutParams();
            params.height = BackgroundUtils.toPixels(heightDp);
        }
        // Show the appropriate child
        if (variantData.primary) {
            // Variant is primary -> show child index 1
            if (primaryView != null) {
                addView(primaryView, new LayoutParams(
                        widthDp > 0 ? BackgroundUtils.toPixels(widthDp) : LayoutParams.MATCH_PARENT,
                        heightDp > 0 ? BackgroundUtils.toPixels(heightDp) : LayoutParams.MATCH_PARENT));
            }
        } else {
            // Fallback -> show child index 0
            if (fallbackView != null) {
                addView(fallbackView, new LayoutParams(
                        widthDp > 0 ? BackgroundUtils.toPixels(widthDp) : LayoutParams.MATCH_PARENT,
                        heightDp > 0 ? BackgroundUtils.toPixels(heightDp) : LayoutParams.MATCH_PARENT));
            }
        }
    }

    public final void scheduleLayout() {
        // Posting defers the rebuild to the main thread's queue, so this can be called from a
        // callback on another thread, and the first rebuild runs after the constructor has
        // returned.
        new Handler(Looper.getMainLooper()).post(this::rebuildViews);
    }

    private void setPrimary(boolean primary) {
        // False is accepted too and switches back to the fallback on the next rebuild.
        variantData.primary = primary;
        scheduleLayout();
    }
}
