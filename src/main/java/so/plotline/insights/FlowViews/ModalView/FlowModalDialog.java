/*
 * Shows one flow step as a modal dialog over an activity. create builds the dialog, stores the
 * step and listener, asks FlowViewFactory for the step's view and passes that view to showContent.
 * showContent styles the container, inserts the view and, once layout is done, records where the
 * first WebView in it sits on screen. dispatchTouchEvent then sends touches inside that rectangle
 * straight to the web view. Cancelling reports back through the listener with the step id, and a
 * null step makes showContent dismiss instead of show.
 */
package so.plotline.insights.FlowViews.ModalView;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import so.plotline.insights.FlowViews.DimensUtils;
import so.plotline.insights.FlowViews.FlowViewFactory;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.StyleConfig;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.R;
import so.plotline.insights.PlotlineGlobals;

public class FlowModalDialog extends Dialog {


  public FlowStep mFlowStep;
  /**
   * Screen-coordinate rectangle of mWebView, set only when the posted updateWebBounds runs; while
   * it is null, the exception in dispatchTouchEvent is logged and normal dispatch is used.
   */
  public RectF webBounds;
  public WebView mWebView;
  public PlotlineGlobals.FlowActionListener mListener;

  public FlowModalDialog(@NonNull Context context) {
    super(context, R.style.plotline_dialog_transparent);
    View view =
        ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
            .inflate(R.layout.plotline_dialog_layout, null);
    setContentView(view);
    setOnCancelListener(dialogInterface -> notifyCancelled(dialogInterface));
  }

  // Touches inside the web view's on-screen bounds are handed to the web view directly
  @Override
  public boolean dispatchTouchEvent(MotionEvent event) {
    try{
      // Raw coordinates are screen-based, matching webBounds, which is built from
      // getLocationOnScreen.
      if (mWebView != null && this.webBounds.contains(event.getRawX(), event.getRawY())) {
        return mWebView.dispatchTouchEvent(event);
      }
    }catch (Exception e){
      DebugHelper.logException(e);
    }
    return super.dispatchTouchEvent(event);
  }
  /**
   * Reached through the cancel listener set in the constructor; mFlowStep must be non-null
   * whenever a listener is set, since its id is read here.
   */
  private void notifyCancelled(DialogInterface dialogInterface) {
    if (mListener != null) {
      mListener.onAction(mFlowStep.id, null, null, null, null, Boolean.FALSE, Boolean.TRUE);
    }
  }

  public void showContent(View view) {
    LinearLayout ll = findViewById(R.id.ll_dialog_layout);
    if (mFlowStep != null) {
      if (StyleConfig.isHexColor(mFlowStep.properties.style.backgroundColor)) {
        ll.setBackgroundColor(Color.parseColor(mFlowStep.properties.style.backgroundColor));
      }
      // A nonzero radius replaces the flat color with a rounded ShapeDrawable of the same color,
      // and the hex check keeps Color.parseColor from failing; for example, a radius of 8 is
      // converted from dp to px and used for every corner.
      if (mFlowStep.properties.style.cornerRadius != 0
          && StyleConfig.isHexColor(mFlowStep.properties.style.backgroundColor)) {
        float radii = DimensUtils.dpToPx(mFlowStep.properties.style.cornerRadius);
        // Eight values, an x and a y radius for each of the four corners.
        float[] radiiArr = {radii, radii, radii, radii, radii, radii, radii, radii};
        RoundRectShape rr = new RoundRectShape(radiiArr, null, null);
        ShapeDrawable sd = new ShapeDrawable(rr);
        sd.getPaint().setColor(Color.parseColor(mFlowStep.properties.style.backgroundColor));
        ll.setBackground(sd);
      }
      ll.addView(view);
      mWebView = findWebView(view);
      if (mWebView != null) {
        // Posting defers the measurement until after layout, when the width, height and screen
        // position are known.
        mWebView.post(this::updateWebBounds);
      }
    } else {
      dismissSafely();
    }
  }

  public void setStep(FlowStep s) {
    mFlowStep = s;
  }

  public void setListener(PlotlineGlobals.FlowActionListener listener) {
    mListener = listener;
  }

  public static FlowModalDialog create(
      Activity activity, FlowStep step, PlotlineGlobals.FlowActionListener listener) {
    FlowModalDialog dialog = new FlowModalDialog(activity);
    dialog.setStep(step);
    dialog.setListener(listener);

    if (step != null) {
      // A dismissBehaviour of -1 makes the dialog non-cancelable, so back and outside touches neither
      // close it nor reach notifyCancelled.
      if (step.dismissBehaviour.equals(-1)) {
        dialog.setCancelable(false);
      }
    }

    View content = FlowViewFactory.createStepView(
              activity,
              step,
              listener
    );
    // When the factory yields no view, null is returned and the dialog built above is never shown.
    if (content == null) {
      return null;
    }

    dialog.showContent(content);
    return dialog;
  }


  /**
   * Depth-first search that returns the first WebView in child order, or null if the tree has
   * none.
   */
  public static WebView findWebView(View view) {
    if (view instanceof WebView) {
      return (WebView) view;
    }

    if (view instanceof ViewGroup) {
      ViewGroup vg = (ViewGroup) view;
      for (int i = 0; i < vg.getChildCount(); i++) {
        View child = vg.getChildAt(i);
        WebView desc = findWebView(child);
        if (desc != null) {
          return desc;
        }
      }
    }
    return null;
  }

  private void updateWebBounds() {
    try {
      int[] pos = new int[2];
      mWebView.getLocationOnScreen(pos);
      webBounds =
              new RectF(
                      pos[0], pos[1], pos[0] + mWebView.getWidth(), pos[1] + mWebView.getHeight());
    } catch (Exception e) {
      DebugHelper.logException(e);
    }
  }

  /**
   * Any exception from dismiss is logged rather than thrown to the caller.
   */
  public void dismissSafely(){
    try{
      this.dismiss();
    }catch (Exception e){
      DebugHelper.logException(e);
    }
 }
}
