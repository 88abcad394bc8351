/*
 * Wraps one flow step in a Material bottom sheet dialog. create() builds the dialog, stores the
 * step and listener, sets cancellability from dismissBehaviour, builds the step's content through
 * FlowViewFactory and hands it to showContent. showContent styles the container layout, adds the
 * content and expands the sheet. A cancel reports the step as closed through the listener.
 * create() does not show the dialog; the caller does.
 */
package so.plotline.insights.FlowViews.BottomSheetViews;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import so.plotline.insights.R;
import so.plotline.insights.FlowViews.DimensUtils;
import so.plotline.insights.FlowViews.FlowViewFactory;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.StyleConfig;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.PlotlineGlobals.FlowActionListener;

public class BottomSheetFlowDialog extends BottomSheetDialog {
    public FlowStep step;
    public FlowActionListener listener;

    public BottomSheetFlowDialog(@NonNull Context context) {
        super(context, R.style.plotline_modal_transparent);

        LayoutInflater i = LayoutInflater.from(context);
        // showContent later looks up ll_dialog_layout in this view, so setContentView must run
        // before it.
        View dialogView = i.inflate(R.layout.plotline_dialog_layout, null);
        setContentView(dialogView);

        setOnCancelListener(this::notifyCancelled);
    }

    /**
     * Reports the cancel as a close of the current step (closeFlow false, isClosed true). Nothing
     * is sent when no listener is set.
     */
    private void notifyCancelled(DialogInterface dialogInterface){
        if (listener != null) {
            listener.onAction(step.id, null,
                    null, null, null, false, true);
        }
    }

    public void setStep(FlowStep step) {
        this.step = step;
    }

    public void setListener(FlowActionListener l) {
        this.listener = l;
    }

    public static BottomSheetFlowDialog create(Activity activity, FlowStep step, FlowActionListener listener) {
        BottomSheetFlowDialog dialog = new BottomSheetFlowDialog(activity);

        dialog.setStep(step);
        dialog.setListener(listener);

        // A null step skips the cancellability check; if content is still built, showContent then
        // dismisses the dialog.
        if (step != null) {
            // A dismissBehaviour of -1 makes the sheet non-cancellable, so `notifyCancelled` cannot fire.
            if (step.dismissBehaviour.equals(-1))
                dialog.setCancelable(false);
        }

        // When the factory returns no view, the dialog is dropped and null is returned, so callers
        // must handle null.
        View stepContent = FlowViewFactory.createStepView(activity, step, listener);

        if (stepContent == null)
            return null;

        dialog.showContent(stepContent);
        return dialog;
    }


    public void showContent(View stepContent) {
        LinearLayout dialogLayout = findViewById(R.id.ll_dialog_layout);
        FlowStep step = this.step;
        if (step == null) {
            dismissSafely();
            return;
        }

        {
            // A plain color comes first. When a corner radius is also set, it is replaced below by
            // a rounded drawable of the same color.
            if (StyleConfig.isHexColor(step.properties.style.backgroundColor))
                dialogLayout.setBackgroundColor(Color.parseColor(
                        step.properties.style.backgroundColor));

            // Rounding needs both a non-zero radius and a valid hex background, because the
            // drawable is filled with that color.
            if (step.properties.style.cornerRadius != 0
                    && StyleConfig.isHexColor(step.properties.style.backgroundColor)) {
                float u = (float)DimensUtils.dpToPx(step.properties.style.cornerRadius);
                // RoundRectShape takes four x/y radius pairs clockwise from the top-left, so only
                // the top two corners are rounded and the bottom edge stays square.
                float[] corners = {u, u, u, u, 0, 0, 0, 0};
                ShapeDrawable drawable = new ShapeDrawable(new RoundRectShape(corners, null, null));
                drawable.getPaint().setColor(Color.parseColor(
                        step.properties.style.backgroundColor));
                dialogLayout.setBackground(drawable);
            }
        }

        dialogLayout.addView(stepContent);

        try {
            // The sheet opens fully expanded. In landscape the step's peek height also sets the
            // collapsed height. Errors are logged, and the content already added stays in place.
            getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);

            if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                int peakHeight = (int) DimensUtils.dpToPx(step.properties.peekHeight);
                getBehavior().setPeekHeight(peakHeight);
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public void dismissSafely() {
        try {
            dismiss();
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }
}
