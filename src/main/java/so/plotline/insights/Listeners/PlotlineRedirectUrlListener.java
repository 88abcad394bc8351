package so.plotline.insights.Listeners;

/** Gets the URL of a story's redirect action instead of the SDK opening it. */
public interface PlotlineRedirectUrlListener {
    void onPlotlineRedirectUrl(String url);
}
