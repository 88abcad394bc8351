/*
 * Shows a Material badge drawable on an anchor view as one flow step, and removes it again. show()
 * builds a badge from the step's properties (gravity, offsets, colors, number) and posts the
 * attach to the anchor view's message queue. dismiss() posts the matching detach. The detach uses
 * the badgeDrawable from the last show() call, so the order show then dismiss matters. onAction
 * passes actions on to the optional listener.
 */
package so.plotline.insights.FlowViews.BadgeView;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.badge.BadgeUtils;
import com.google.android.material.badge.ExperimentalBadgeUtils;

import so.plotline.insights.R;
import so.plotline.insights.FlowViews.DimensUtils;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.StyleConfig;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.PlotlineGlobals.FlowActionListener;
import so.plotline.insights.PlotlineGlobals.FlowView;

public class BadgeFlowView implements FlowView {
    public Activity activity;
    public FlowStep step;
    public FlowActionListener listener;
    /**
     * Set true once the attach is posted and false once the detach is posted, so isShowing reports
     * what was queued rather than what has already run.
     */
    public boolean shown = false;
    public View anchorView;
    /**
     * Created anew on each show() call. detachBadge removes whichever instance was created last.
     */
    public BadgeDrawable badgeDrawable;

    public BadgeFlowView(Activity activity, View anchorView, FlowStep step, @Nullable FlowActionListener listener) {
        this.activity = activity;
        this.step = step;
        this.listener = listener;
        this.anchorView = anchorView;
    }

    @SuppressLint("UnsafeExperimentalUsageError")
    @Override
    public void dismiss() {
        // Without an anchor there is nothing to detach from, so the method returns and shown keeps
        // its value.
        if (anchorView == null)
            return;

        try {
            // The detach runs later on the anchor's UI queue, yet shown is cleared at once. If
            // post throws, the exception is logged and shown stays as it was.
            anchorView.post(postDetach(this));
            shown = false;
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    @Override
    public boolean isShowing() {
        return shown;
    }

    @SuppressLint("UnsafeExperimentalUsageError")
    @Override
    public void show() {

        if (anchorView == null)
            return;

        // Wrapping the activity in the plotline_modal theme lets BadgeDrawable.create read its
        // default attributes from that theme.
        Context context = new ContextThemeWrapper(activity, R.style.plotline_modal);

        badgeDrawable = BadgeDrawable.create(context);

        // anchor the badge to the top end corner
        if (badgeDrawable.getBadgeGravity() != BadgeDrawable.TOP_END) {
            badgeDrawable.setBadgeGravity(BadgeDrawable.TOP_END);
        }

        {
            // The offset is converted from dp to pixels and truncated toward zero. It applies both
            // with and without a number shown.
            int x = (int)DimensUtils.dpToPx(step.properties.horizontalOffset);
            badgeDrawable.setHorizontalOffset(x);
        }

        {
            // The vertical offset follows the same pattern as the horizontal one.
            int y = (int)DimensUtils.dpToPx(step.properties.verticalOffset);
            badgeDrawable.setVerticalOffset(y);
        }

        // background color
        if (StyleConfig.isHexColor(step.properties.style.backgroundColor)) {
            // Reached only when isHexColor accepts the string, so parseColor gets a checked value;
            // otherwise the badge keeps its themed background.
            int backgroundColor = Color.parseColor(step.properties.style.backgroundColor);
            badgeDrawable.setBackgroundColor(backgroundColor);
        }

        // A number is applied only when the string is non-empty and parses as an integer. A string
        // such as "abc" is logged and skipped, leaving a badge with no number, while "-3" is
        // clamped to 0.
        if (!step.properties.number.equals("")) {
            Integer num;
            try {
                num = Integer.valueOf(step.properties.number);
            } catch (NumberFormatException e) {
                DebugHelper.logException(e);
                num = null;
            }
            if (num != null) {
                int number = Math.max(0, num);
                // setNumber is skipped when the badge already shows the same value.
                if (!badgeDrawable.hasNumber() || badgeDrawable.getNumber() != number) {
                    badgeDrawable.setNumber(number);
                }
            }
        }

        // text color
        if (StyleConfig.isHexColor(step.properties.style.textColor))
            badgeDrawable.setBadgeTextColor(
                    Color.parseColor(step.properties.style.textColor));


        // A zero dismissBehaviour reports the step as closed to the listener at once, before the badge is
        // even attached.
        if (step.dismissBehaviour == 0)
            onAction(step.id, null, null, null, null, false, true);

        try {
            // The attach runs later on the anchor's UI queue, and shown turns true as soon as it
            // is queued. A failed post is logged and leaves shown false.
            anchorView.post(postAttach(this));
            shown = true;
        } catch (Exception e) {
            DebugHelper.logException(e);
        }

    }

    /**
     * The annotation opts into the experimental BadgeUtils API. This method runs only through the
     * Runnable built by postAttach.
     */
    @ExperimentalBadgeUtils
    private void attachBadge(){
        BadgeUtils.attachBadgeDrawable(badgeDrawable, anchorView);
    }

    @ExperimentalBadgeUtils
    private void detachBadge(){
        BadgeUtils.detachBadgeDrawable(badgeDrawable, anchorView);
    }


    // ---- action handlers ----


    @Override
    public void onAction(@NonNull String actionUuid, @Nullable String actionType, @Nullable String deeplink, @Nullable String inappNudgeUuid, @Nullable String inappNudgePriority, @Nullable Boolean closeFlow, @Nullable Boolean isClosed) {
        // The listener is optional; when none is set, actions are dropped.
        if (listener != null)
            listener.onAction(actionUuid, actionType, deeplink, inappNudgeUuid, inappNudgePriority, closeFlow, isClosed);
    }


    /**
     * Builds the Runnable posted to the anchor view. It holds the given instance and calls its
     * private detach method when the UI queue runs it.
     */
    private static Runnable postDetach(BadgeFlowView self) {
        return () -> self.detachBadge();
    }

    private static Runnable postAttach(BadgeFlowView self) {
        return () -> self.attachBadge();
    }
}
