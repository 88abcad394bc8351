package so.plotline.insights.FlowViews;

import so.plotline.insights.Models.ViewPosition;

/** Receives an element's position, or null when it was not found. */
public interface PlotlineViewPositionCompleteListener {
    void onViewReady(ViewPosition position);
}
