/*
 * A Choreographer frame callback that re-measures and re-lays out a view group on the next frame
 * at its current bounds. classId 0 treats the group as a ContainerLayout and any other id treats
 * it as a ShapeTrim. Each branch first clears the group's layoutPending flag, then measures, then
 * calls layout with the unchanged left, top, right and bottom.
 */
package app.ui2;

import android.view.Choreographer;
import android.view.View;
import android.view.ViewGroup;

public final class ViewLayoutFrameCallback implements Choreographer.FrameCallback {
    public final int classId;
    public final ViewGroup viewGroup;

    public ViewLayoutFrameCallback(ViewGroup viewGroup, int i) {
        this.classId = i;
        this.viewGroup = viewGroup;
    }

    @Override
    public final void doFrame(long frameTimeNanos) {
        switch (classId) {
            case 0:
                ContainerLayout containerLayout = (ContainerLayout) this.viewGroup;
                containerLayout.layoutPending = false;
                // Integer.MIN_VALUE is the AT_MOST mode, so a container now 300 pixels wide may
                // measure at 300 or less.
                containerLayout.measure(View.MeasureSpec.makeMeasureSpec(containerLayout.getWidth(), Integer.MIN_VALUE), View.MeasureSpec.makeMeasureSpec(containerLayout.getHeight(), Integer.MIN_VALUE));
                containerLayout.layout(containerLayout.getLeft(), containerLayout.getTop(), containerLayout.getRight(), containerLayout.getBottom());
                return;
            default:
                ShapeTrim shapeTrim = (ShapeTrim) this.viewGroup;
                shapeTrim.layoutPending = false;
                // 1073741824 is the EXACTLY mode, so the group measures at precisely its current
                // width and height.
                shapeTrim.measure(View.MeasureSpec.makeMeasureSpec(shapeTrim.getWidth(), 1073741824), View.MeasureSpec.makeMeasureSpec(shapeTrim.getHeight(), 1073741824));
                shapeTrim.layout(shapeTrim.getLeft(), shapeTrim.getTop(), shapeTrim.getRight(), shapeTrim.getBottom());
                return;
        }
    }
}
