package so.plotline.insights.Models;

import android.graphics.RectF;

/** Where an element is: its own bounds and its bounds on screen. */
public class ViewPosition {
    public RectF bounds;
    public RectF screenBounds;

    public ViewPosition(RectF bounds, RectF screenBounds) {
        this.bounds = bounds;
        this.screenBounds = screenBounds;
    }

    /** Auto placement uses the bounds; a manual placement uses the screen bounds. */
    public RectF getRect(boolean auto, String manual) {
        if (auto || manual == null || manual.isEmpty()) return bounds;
        return screenBounds;
    }

    /** The screen bounds moved by (dx, dy) px. */
    public RectF getOffsetRect(int dx, int dy) {
        RectF rect = new RectF(screenBounds);
        rect.offset(dx, dy);
        return rect;
    }
}
