/*
 * An abstract ViewGroup base holding a React Native StateWrapper plus float width, height and
 * position fields for subclasses to fill.
 */
package app.ui2;

import android.content.Context;
import android.view.ViewGroup;

import com.facebook.react.uimanager.StateWrapper;

public abstract class StateWrapperGroupAlt extends ViewGroup {
    public float height;
    public StateWrapper stateWrapper;
    public float width;
    public float posX;
    public float posY;

    /**
     * Only assigns the field, so passing null clears the stored wrapper.
     */
    public final void setStateWrapper(StateWrapper stateWrapper) {
        this.stateWrapper = stateWrapper;
    }

    public StateWrapperGroupAlt(Context context) {
        super(context);
    }
}
