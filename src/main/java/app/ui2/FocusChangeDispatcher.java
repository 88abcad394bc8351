/*
 * Routes view focus changes to one of three handlers chosen by classId. Case 0 sends a
 * SearchBarEvent tagged with the emitter's surfaceId and view id, with code 10 on gaining focus
 * and 8 on losing it. Case 1 ignores the focus value and reapplies the state that
 * ViewTransitionController computes.
 */
package app.ui2;

import android.view.View;

import app.events.SearchBarEvent;
import app.widgets.FocusStateController;
import app.widgets.ViewTransitionController;

public final class FocusChangeDispatcher implements View.OnFocusChangeListener {
    public final int classId;
    public final Object target;

    public FocusChangeDispatcher(Object obj, int i) {
        this.classId = i;
        this.target = obj;
    }

    @Override // android.view.View.OnFocusChangeListener
    public final void onFocusChange(View view, boolean hasFocus) {
        switch (classId) {
            case 0:
                SearchEventEmitter searchEventEmitter = (SearchEventEmitter) this.target;
                int surfaceId = searchEventEmitter.surfaceId;
                searchEventEmitter.sendEvent(hasFocus ? new SearchBarEvent(surfaceId, searchEventEmitter.getId(), 10) : new SearchBarEvent(surfaceId, searchEventEmitter.getId(), 8));
                return;
            case 1:
                ViewTransitionController viewTransitionController = (ViewTransitionController) this.target;
                viewTransitionController.applyState(viewTransitionController.computeState());
                return;
            default:
                FocusStateController focusStateController = (FocusStateController) this.target;
                // Focus is stored before refreshState so the refresh runs with the new value.
                focusStateController.focused = hasFocus;
                focusStateController.refreshState();
                // Losing focus also hides the controller and clears active; gaining focus leaves
                // both unchanged.
                if (!hasFocus) {
                    focusStateController.setShown(false);
                    focusStateController.active = false;
                    return;
                }
                return;
        }
    }
}
