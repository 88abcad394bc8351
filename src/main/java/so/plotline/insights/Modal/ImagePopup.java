/*
 * Shows one image from a ModalModel in a full-screen popup over a colored backdrop, centered, and
 * can close itself after a delay. The constructor stores the model, creates a main-thread handler,
 * takes the active activity as context and builds the view right away, so buildView already has
 * the model and context it reads. show anchors the window to that activity's root view and only
 * then starts the auto-dismiss timer. Every close, manual or timed, goes through dismiss, which
 * posts the real close to the main thread.
 */
package so.plotline.insights.Modal;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;

import so.plotline.insights.FlowViews.DimensUtils;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.ModalModel;
import so.plotline.insights.Plotline;
import so.plotline.insights.Track;

public class ImagePopup extends PopupWindow {

  public final ModalModel modal;
  public View container;
  public Handler handler;
  public Context context;

  public ImagePopup(ModalModel modal) {
    super(Plotline.getInstance().getResumedActivity());

    this.modal = modal;


    // Bound to the main looper so the delayed close from scheduleAutoDismiss runs on the UI
    // thread, whichever thread called show.
    handler = new Handler(Looper.getMainLooper());
    context = Track.getActiveActivity(null);
    buildView(context);
  }

  public void show() {
    try {
      // With no active activity, buildView returned early and nothing was built, so showing is
      // skipped.
      if (context == null) return;

      // The cast needs the context to be an Activity; if it fails, the catch only logs the
      // exception and nothing is shown.
      View rootView = ((Activity) context).getWindow().getDecorView().getRootView();
      showAtLocation(rootView, Gravity.CENTER, 0, 0);

      scheduleAutoDismiss();
    } catch (Exception e) {
      DebugHelper.logException(e);
    }
  }

  @Override
  public void dismiss() {
    // Close the popup on the main thread
    new Handler(Looper.getMainLooper()).post(() -> {
      // Goes through dismissWindow, which calls super.dismiss; calling dismiss here would post
      // another close each time and never end.
      dismissWindow();
    });
  }

  private void closeWindow() {
    dismiss();
  }


  public final void buildView(Context context) {
    if (context == null) return;

    try {
      // Container
      container = new FrameLayout(context);

      // color overlay for the background
      container.setBackgroundColor(Color.parseColor(modal.backgroundColor));

      // The window background is transparent so only the container color shows; a color string
      // that parseColor rejects throws, skipping the rest of the build, and the exception is
      // logged.
      this.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

      this.setContentView(container);
      this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
      this.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
      // Focusable and not outside-touchable, so outside touches do not close it; with clipping
      // off, the window may extend past the screen bounds.
      this.setFocusable(true);
      this.setOutsideTouchable(false);
      this.setClippingEnabled(false);

      ImageView imageView = new ImageView(context);

      // Width is the model's imageWidth in dp converted to pixels; height follows the loaded
      // image.
      FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
          (int) DimensUtils.dpToPx(this.modal.imageWidth),
          ViewGroup.LayoutParams.WRAP_CONTENT,
          Gravity.CENTER
      );

      imageView.setLayoutParams(lp);

      DimensUtils.loadImageInto(modal.imageUrl, context, imageView);

      ((FrameLayout) container).addView(imageView);

      // Fade-in animation
      container.setAlpha(0f);
      // Fades from the alpha of 0 set just above to fully opaque over 200 ms.
      container.animate()
          .alpha(1f)
          .setDuration(200)
          .start();
    } catch (Exception e) {
      DebugHelper.logException(e);
    }
  }


  public final void scheduleAutoDismiss() {
    try {
      int timer = modal.dismissDelay;
      // The delay is in milliseconds; zero or a negative value schedules nothing, so the popup
      // stays until it is dismissed some other way.
      if (timer > 0) {
        handler.postDelayed(() -> {
          closeWindow();
        }, timer);
      }
    } catch (Exception e) {
      DebugHelper.logException(e);
    }
  }

  private void dismissWindow() {
    try {
      super.dismiss();
    } catch (Exception e) {
      DebugHelper.logException(e);
    }
  }
}
