/*
 * Shows a small draggable floating window over an activity, holding a capture button and a cancel
 * button that ends the test session. show keeps a single static instance, dismissing any earlier
 * one, and the constructor styles the window as non-focusable and builds its view. onTouch moves
 * the window as the finger drags and treats a short touch as a click. Static fields keep the last
 * window position and size across instances, so restorePosition can put a new dialog back where
 * the old one was.
 */
package so.plotline.insights.Modal;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import so.plotline.insights.FlowViews.DimensUtils;
import so.plotline.insights.Helpers.WeakCallbackList;
import so.plotline.insights.Network.ApiClient;
import so.plotline.insights.Plotline;
import so.plotline.insights.R;

public class FloatingDialog extends Dialog implements View.OnTouchListener{

  /**
   * Raw screen coordinates of the last touch-down, kept fixed during the gesture to tell a tap
   * from a drag.
   */
  public float downX;
  public float downY;
  /**
   * Static so the last window offset outlives any single dialog and can be reapplied by
   * restorePosition.
   */
  public static float lastX = 0.0F;
  public static float lastY = 0.0F;
  public static float lastRawX = 0.0F;
  public static float lastRawY = 0.0F;
  public static int dialogWidth = 0;
  public static int dialogHeight = 0;
  public int screenWidth;
  public int screenHeight;
  public FrameLayout container;
  public LinearLayout captureButton;
  public static FloatingDialog instance;
  public static Activity activity;

  public FloatingDialog(Context context) {
    super(context, R.style.plotline_pip_transparent);
    this.getWindow()
            .setBackgroundDrawable(new ColorDrawable(0));
    // FLAG_NOT_FOCUSABLE keeps key input going to the window behind the dialog.
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    // The context must be an Activity or this cast throws ClassCastException; the activity is used
    // to measure the screen.
    activity = (Activity) context;
    this.init();
  }

  public static FloatingDialog show(Context context) {

    // Any earlier dialog is dismissed if showing and dropped, so at most one instance is kept; the
    // new one is returned without calling show().
    if (instance != null) {
      if (instance.isShowing()) {
        instance.dismiss();
      }
      instance = null;
    }
    instance = new FloatingDialog(context);

    return instance;
  }

  /**
   * Reports whether show has created an instance, not whether the window is on screen.
   */
  public static boolean isVisible() {
    return instance != null;
  }

  public void resetPosition() {
    lastX = 0.0F;
    // For example, with screenWidth 1080 and dialogHeight 0, lastY becomes 540 - 250 = 290.
    lastY = ((float) screenWidth - dialogHeight) / 2 - 250f;
    moveTo((int) lastX, (int) lastY);
  }

  public void restorePosition() {
    moveTo((int) lastX, (int) lastY);
  }

  public final void initView() {
    screenWidth = DimensUtils.getScreenWidth(activity, 0);
    screenHeight = DimensUtils.getScreenHeight(activity, 0);
    LayoutInflater layoutInflater = LayoutInflater.from(getContext());
    this.setCancelable(false);

    View view = layoutInflater.inflate(R.layout.plotline_floating_button_layout, null);
    // WRAP_CONTENT lets the window take the size of its content.
    WindowManager.LayoutParams wlp = this.getWindow().getAttributes();
    wlp.width = WindowManager.LayoutParams.WRAP_CONTENT;
    wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
    getWindow().setAttributes(wlp);

    this.container = new FrameLayout(this.getContext());
    this.container.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
    wlp = this.getWindow().getAttributes();
    // NO_GRAVITY is set so the x and y offsets written by moveTo and onTouch decide where the
    // window sits.
    wlp.gravity = Gravity.NO_GRAVITY;
    this.getWindow().setAttributes(wlp);
    this.getWindow().setLayout(view.getWidth(), view.getHeight());

    // Touches on the inflated button view drive the drag and tap logic in onTouch.
    view.setOnTouchListener(this);

    this.container.addView(view);
    // Read before the container has been laid out, and stored in the static size fields used by
    // resetPosition.
    dialogHeight = this.container.getHeight();
    dialogWidth = this.container.getWidth();
    setContentView(this.container);
    this.moveTo(0, screenWidth / 2 - dialogHeight / 2);

    // Capture and cancel buttons
    captureButton = view.findViewById(R.id.plotlinefloatingbutton_capture_button);
    TextView cancelButton = view.findViewById(R.id.plotlinefloatingbutton_cancel_button);
    cancelButton.setPaintFlags(cancelButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    // Cancel clears the API session, turns off test-user mode, notifies registered listeners and
    // then dismisses the dialog.
    cancelButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        ApiClient.clearSession();
        Plotline.getInstance().setIsTestUser(false);
        WeakCallbackList.getInstance().notifyListeners();
        FloatingDialog.this.dismiss();
      }
    });
  }

  /**
   * Lookups go through the container, so they work only after initView has set it.
   */
  @Override
  public <T extends View> T findViewById(int id) {
    return this.container.findViewById(id);
  }

  /**
   * Makes the dialog float: drags it with the finger and treats a small movement as a click.
   */
  @Override
  public boolean onTouch(View v, MotionEvent event) {
    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN: {
        // The start point goes to lastRaw, which advances with each move to give step deltas, and
        // to down, which stays fixed for the tap check.
        lastRawX = event.getRawX();
        lastRawY = event.getRawY();
        this.downX = lastRawX;
        this.downY = lastRawY;
        return true;
      }
      case MotionEvent.ACTION_UP: {

        float upX = event.getRawX();
        float upY = event.getRawY();

        float upDX = upX - downX;
        float upDY = upY - downY;

        // For example, a touch from (100,200) to (105,206) moves less than 10 pixels on both axes,
        // so it is treated as a click.
        float epsilon = 10.0F;

        // Make the drag up to epsilon pixels not count as a drag.
        if (Math.abs(upDX) < epsilon && Math.abs(upDY) < epsilon) {
          return this.container.performClick();
        }
        return true;
      }

      case MotionEvent.ACTION_MOVE: {

        int curX = (2 - 1) * (int) event.getRawX();
        int curY = (2 - 1) * (int) event.getRawY();
        // Delta since the last handled move: with lastRawX 100 and the finger at 130, the window x
        // grows by 30.
        int moveX = (int) (curX - lastRawX);
        int moveY = (int) (curY - lastRawY);
        if (Math.abs(moveX) > 0 || Math.abs(moveY) > 0) {
          WindowManager.LayoutParams dialogParams = ((Dialog) FloatingDialog.this).getWindow().getAttributes();
          dialogParams.x += moveX;
          dialogParams.y += moveY;
          ((Dialog) FloatingDialog.this).getWindow().setAttributes(dialogParams);
          // The reference point advances only after the window has moved, so the next delta is
          // measured from here.
          lastRawX = (int) event.getRawX();
          lastRawY = (int) event.getRawY();
          lastX = (float) dialogParams.x;
          lastY = (float) dialogParams.y;
        }

        return true;
      }
    }
    // Other actions, such as a cancelled gesture, fall back to the dialog's own touch handling.
    return super.onTouchEvent(event);
  }

  public final void init() {
    this.initView();
  }

  /**
   * Writes the offsets straight into the window attributes and applies them.
   */
  public void moveTo(int x, int y) {
    WindowManager.LayoutParams wlp = this.getWindow().getAttributes();
    wlp.x = x;
    wlp.y = y;
    this.getWindow().setAttributes(wlp);
  }

}
