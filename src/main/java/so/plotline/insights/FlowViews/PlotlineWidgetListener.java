package so.plotline.insights.FlowViews;

/** Told the size (dp) of what a PlotlineWidget shows; 0x0 when it shows nothing. */
public interface PlotlineWidgetListener {
    void onWidgetReady(int widthDp, int heightDp);
}
