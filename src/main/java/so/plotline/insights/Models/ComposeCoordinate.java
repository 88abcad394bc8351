package so.plotline.insights.Models;

import android.graphics.RectF;

/** A Compose element's position, reported by the app with Plotline.addComposeCoordinates. */
public class ComposeCoordinate {
    public String fragmentId;
    public RectF rect;
    public long lastUpdated;

    public ComposeCoordinate(String fragmentId, RectF rect, long lastUpdated) {
        this.fragmentId = fragmentId;
        this.rect = rect;
        this.lastUpdated = lastUpdated;
    }
}
