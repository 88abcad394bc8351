package app.ui2;

import android.content.Context;
import android.view.ViewGroup;

/**
 * A ViewGroup whose pending re-layout ViewLayoutFrameCallback (any classId but 0) runs on the next
 * frame, at its current size.
 */
public abstract class ShapeTrim extends ViewGroup {
    public boolean layoutPending;

    public ShapeTrim(Context context) {
        super(context);
    }
}
