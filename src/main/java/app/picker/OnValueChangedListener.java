package app.picker;

/**
 * Listener that NumberPickerView.setOnValueChangedListener takes.
 */
public interface OnValueChangedListener {
}
