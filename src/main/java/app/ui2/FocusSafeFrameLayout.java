/*
 * A FrameLayout whose clearFocus does nothing while the view is INVISIBLE (4); VISIBLE or GONE
 * views clear focus normally.
 */
package app.ui2;

import android.content.Context;
import android.widget.FrameLayout;

public final class FocusSafeFrameLayout extends FrameLayout {
    @Override
    public final void clearFocus() {
        if (getVisibility() != 4) {
            super.clearFocus();
        }
    }

    public FocusSafeFrameLayout(Context context) {
        super(context);
    }
}
