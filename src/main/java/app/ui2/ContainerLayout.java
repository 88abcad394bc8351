package app.ui2;

import android.content.Context;
import android.view.ViewGroup;

/**
 * A ViewGroup whose pending re-layout ViewLayoutFrameCallback (classId 0) runs on the next frame.
 */
public abstract class ContainerLayout extends ViewGroup {
    public boolean layoutPending;

    public ContainerLayout(Context context) {
        super(context);
    }
}
