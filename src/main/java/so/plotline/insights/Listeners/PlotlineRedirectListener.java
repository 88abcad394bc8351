package so.plotline.insights.Listeners;

import java.util.HashMap;

/** Gets the properties of a CALLBACK action, for the host to act on. */
public interface PlotlineRedirectListener {
    void onPlotlineRedirect(HashMap<String, String> properties);
}
