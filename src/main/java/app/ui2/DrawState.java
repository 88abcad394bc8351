/*
 * Draw-time state: a fixed LayoutOwner plus canvas, frame time and view fields that the
 * constructor leaves unset.
 */
package app.ui2;

import android.graphics.Canvas;
import android.view.View;

public final class DrawState {
    public final LayoutOwner layoutOwner;
    public Canvas canvas;
    public long frameTime;
    public View view;

    public DrawState(LayoutOwner layoutOwner) {
        this.layoutOwner = layoutOwner;
    }
}
