/*
 * Runnable with two unrelated modes chosen by the constructor. Kind 0 steps a picker one position
 * forward or back by invoking changeValueByOne through reflection, falls back to a direct
 * setValue, and then calls s() on the picker if finish is set. Kind 1 delivers a DataSource2
 * outcome to a ProgressListener, picking failure, cancellation or a new result from the two flags.
 */
package app.picker;

import android.util.Log;

import com.henninghall.date_picker.pickers.AndroidNative;

import app.datasource.DataSource2;
import app.datasource.ProgressListener;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ValueChangeTask implements Runnable {

  public final int kind;
  /**
   * other and target are typed Object so both modes can share them; the casts in run rely on kind
   * matching the constructor used.
   */
  public final Object other;
  public final Object target;
  public final boolean forward;
  public final boolean finish;

  public ValueChangeTask(DataSource2 target, boolean forward, ProgressListener other, boolean finish) {
    this.kind = 1;
    this.target = target;
    this.other = other;
    this.forward = forward;
    this.finish = finish;
  }

  public ValueChangeTask(AndroidNative target, AndroidNative other, boolean forward, boolean finish) {
    this.kind = 0;
    this.target = target;
    this.other = other;
    this.forward = forward;
    this.finish = finish;
  }

  @Override
  public final void run() {
    switch (kind) {
      case 0: {
        AndroidNative picker = (AndroidNative) target;
        AndroidNative subPicker = (AndroidNative) other;

        // changeValueByOne is not public, so it is called reflectively; on failure the value is stepped directly
        boolean changed = false;
        try {
          try {
            // The method is looked up on target's superclass but invoked on other, so other must
            // also be an instance of that superclass.
            Method method = picker.getClass().getSuperclass().getDeclaredMethod("changeValueByOne", boolean.class);
            method.setAccessible(true);
            method.invoke(subPicker, forward);
            changed = true;
          } catch (NoSuchMethodException e) {
            Log.w("changeValueByOne", e);
          } catch (IllegalArgumentException e) {
            Log.w("changeValueByOne", e);
          } catch (IllegalAccessException e) {
            Log.w("changeValueByOne", e);
          } catch (InvocationTargetException e) {
            Log.w("changeValueByOne", e);
          }
        } catch (Throwable e) {
          // Throwables other than the four caught above still step target's value before they are
          // rethrown. For example, with a maximum of 10, value 9 stepped forward becomes 10 % 10 =
          // 0, and value 3 stepped back becomes 2.
          picker.setValue((picker.getValue() + ((forward)? 1 : -1)) % picker.getMaxValue());
          throw e;
        }

        // Reached when the reflective step threw one of the four caught exceptions, which was
        // logged.
        if (!changed) {
          picker.setValue((picker.getValue() + ((forward)? 1 : -1)) % picker.getMaxValue());
        }

        if (finish) {
          picker.s();
        }

        return;
      }
      default: {
        DataSource2 dataSource = (DataSource2) target;
        ProgressListener progressListener = (ProgressListener) other;
        // In this mode forward acts as the failure flag and finish as the cancellation flag, and
        // failure wins when both are set. So (true, any) calls onFailure, (false, true) calls
        // onCancellation, and (false, false) calls onNewResult.
        if (forward) {
          progressListener.onFailure(dataSource);
        } else {
          if (finish) {
            progressListener.onCancellation(dataSource);
          } else {
            progressListener.onNewResult(dataSource);
          }
        }
      }
    }
  }

}
