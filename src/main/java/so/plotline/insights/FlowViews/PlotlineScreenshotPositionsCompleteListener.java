package so.plotline.insights.FlowViews;

import org.json.JSONArray;

/** Receives the positions of all identifiable elements on the screen. */
public interface PlotlineScreenshotPositionsCompleteListener {
    void onPositionsReady(JSONArray positions);
}
