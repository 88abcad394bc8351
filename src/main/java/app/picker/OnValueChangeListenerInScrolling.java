package app.picker;

/**
 * Listener that NumberPickerView.setOnValueChangeListenerInScrolling takes.
 */
public interface OnValueChangeListenerInScrolling {
}
