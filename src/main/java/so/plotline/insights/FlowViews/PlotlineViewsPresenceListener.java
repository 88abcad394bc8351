package so.plotline.insights.FlowViews;

import java.util.List;

/** Receives the searched elements that are present on the page. */
public interface PlotlineViewsPresenceListener {
    void onViewsPresent(List<ElementSearchObject> found);
}
