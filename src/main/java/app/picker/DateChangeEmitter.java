/*
 * Runnable posted for an AndroidNative picker. Kind 0 clears the picker's l0 flag and notifies its
 * change handler. Any other kind clears q0 and reads the current wheel selection. It then either
 * moves the updater to a valid or bounding date, or stores the date and emits a dateChange event
 * to JavaScript with the UTC date, the wheel text and the picker id. Each branch ends by calling
 * the handler's onChange.
 */
package app.picker;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.henninghall.date_picker.pickers.AndroidNative;

import app.datepicker.DateParser;
import app.datepicker.WheelSet;
import app.modules2.ModulePackage;
import app.props.Prop;
import app.wheels.Wheel;
import app.wrapper.ObjectWrapper;
import h2.PickerState;
import v1.DebugStringBuilder;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public final class DateChangeEmitter implements Runnable {

  public final int kind;
  public final AndroidNative picker;

  public DateChangeEmitter(AndroidNative picker, int kind) {
    this.kind = kind;
    this.picker = picker;
  }

  @Override
  public final void run() {
    switch (kind) {
      case 0: {
        picker.l0 = false;
        ((PickerChangeHandler) picker.i0).onChange();
        return;
      }
      default: {
        picker.q0 = false;

        // The handler's wrapper holds the DateParser, which supplies the updater, the shared
        // picker state and the wheel set used below.
        DateParser parser = (DateParser) ((ObjectWrapper) ((PickerChangeHandler) picker.i0).wrapper).value;
        DebugStringBuilder updater = (DebugStringBuilder) parser.updater;
        PickerState state = (PickerState) parser.state;
        WheelSet wheels = (WheelSet) parser.wheels;
        // While the wheels are still spinning nothing is parsed, and only onChange is called.
        if (wheels.isSpinning()) {
          ((PickerChangeHandler) picker.i0).onChange();
          return;
        } else {
          DateFormat dateFormat = parser.createDateFormat();
          String header = wheels.getDateString(0);
          Calendar parsedHeader = null;
          // The strict parse of the first candidate is only a validity check; its result is
          // discarded, and the same string is parsed again leniently further down.
          try {
            dateFormat.setLenient(false);
            dateFormat.parse(header);
          } catch (ParseException ignore) {
            // the strict parse failed: try the first candidates that do parse
            dateFormat = parser.createDateFormat();
            dateFormat.setLenient(false);
            // Tries up to ten candidate strings in order and keeps the first that parses strictly
            // in the state's time zone. If none parses, the date is left as it was. Either way no
            // event is emitted on this path.
            for (int i = 0; i < 10; i++) {
              header = wheels.getDateString(i);
              try {
                Calendar c = Calendar.getInstance(state.getTimeZone());
                c.setTime(dateFormat.parse(header));
                parsedHeader = c;
                break;
              } catch (ParseException e) {
                continue;
              }
            }
            if (parsedHeader != null) {
              updater.setDate(parsedHeader);
            }
            ((PickerChangeHandler) picker.i0).onChange();
            return;
          }

          // A fresh format, set to lenient, parses the first string that just passed the strict
          // check.
          dateFormat = parser.createDateFormat();
          header = wheels.getDateString(0);
          parsedHeader = Calendar.getInstance(state.getTimeZone());
          try {
            dateFormat.setLenient(true);
            parsedHeader.setTime(dateFormat.parse(header));
          } catch (ParseException e) {
            // If this parse fails, parsedHeader becomes null and the run ends below without an
            // event.
            e.printStackTrace();
            parsedHeader = null;
          }

          if (parsedHeader == null) {
            ((PickerChangeHandler) picker.i0).onChange();
            return;
          }

          // Dates out of range are clamped and no event is emitted for this run. For example, with
          // a minimum of 2020-01-01 and a selection of 2019-12-31, the updater is set to the
          // minimum and the method returns. The maximum check below works the same way.
          Calendar min = state.toCalendar((Prop) state.minimumDate);
          if (min != null && parsedHeader.before(min)) {
            updater.setDate(min);
            ((PickerChangeHandler) picker.i0).onChange();
            return;
          }

          Calendar max = state.toCalendar((Prop) state.maximumDate);
          if (max != null && parsedHeader.after(max)) {
            updater.setDate(max);
            ((PickerChangeHandler) picker.i0).onChange();
            return;
          }

          WheelSet updaterWheels = (WheelSet) updater.wheels;
          StringBuilder str = new StringBuilder();
          // Joins the formatted label at each visible wheel's selected index, in wheel order, with
          // no separator added here.
          for (Wheel wheel : (ArrayList<Wheel>) updaterWheels.getVisibleWheels()) {
            int value = wheel.picker.getValue();
            str.append(wheel.format((String) wheel.values.get(value)));
          }
          String dateString = str.toString();

          ((PickerState) updater.state).date = parsedHeader;

          String id = (String) ((Prop) state.pickerId).value;
          WritableMap eventData = Arguments.createMap();

          // The pattern writes a literal Z after the time and the formatter's zone is UTC, so a
          // selection of 10:30 in UTC+2 is sent as 08:30:00.000Z.
          SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
          sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

          eventData.putString("date", sdf.format(parsedHeader.getTime()));
          eventData.putString("dateString", dateString);
          eventData.putString("id", id);
          // Emitted through the static React context in ModulePackage under the dateChange event
          // name.
          ModulePackage.reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("dateChange", eventData);

          ((PickerChangeHandler) picker.i0).onChange();
        }
      }
    }
  }

}
