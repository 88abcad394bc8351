/*
 * Interface over a number-picker widget. It covers an integer range with a selected value,
 * optional text labels for the values, and separate listeners for settled changes and changes
 * during scrolling. It also sets colours from strings and text alignment, and gives access to the
 * underlying View.
 */
package app.picker;

import android.graphics.Paint;
import android.view.View;

public interface NumberPickerView {

  void setMinValue(int minValue);

  void setMaxValue(int maxValue);

  void setWrapSelectorWheel(boolean wrapSelectorWheel);

  void setValue(int value);

  int getValue();

  void setDisplayedValues(String[] displayedValues);

  void setOnValueChangedListener(OnValueChangedListener onValueChangedListener);

  void setOnValueChangeListenerInScrolling(OnValueChangeListenerInScrolling onValueChangeListener);

  void setDividerColor(String color);

  void setTextColor(String color);

  void setTextAlign(Paint.Align align);

  void setVisibility(int visibility);

  View getView();

}
