/*
 * Builds a full-screen dialog for one FlowStep and reports cancellation and close-button clicks to
 * a FlowActionListener. The static show method creates the dialog, stores the step and listener,
 * then calls initialize. initialize builds the main content view and has buildLayout place it in a
 * new FrameLayout inside the inflated root. It then adds an optional secondary child view and a
 * close button to that FrameLayout. buildLayout, addSecondaryView and addCloseButton catch and log
 * their own exceptions, so a failure there leaves a partly built dialog or a null layout instead
 * of throwing.
 */
package so.plotline.insights.FlowViews.FullPageDialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Handler;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.Objects;

import so.plotline.insights.R;
import so.plotline.insights.FlowViews.DimensUtils;
import so.plotline.insights.FlowViews.FlowViewFactory;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.StyleConfig;
import so.plotline.insights.Models.CarouselData;
import so.plotline.insights.Models.ElementStyle;
import so.plotline.insights.Models.FlowCloseButton;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.PlotlineGlobals.FlowActionListener;

public class FullPageDialog extends Dialog {
    /**
     * Must be set before initialize, which dereferences it without a null check.
     */
    public FlowStep flowStep;
    public FlowActionListener listener;

    public View contentView;
    /**
     * Created in buildLayout and null until then, so the secondary view and close button can only
     * be added afterwards.
     */
    public FrameLayout contentContainer;
    public CarouselData secondaryItem;
    public CarouselData primaryItem;
    public View secondaryView;

    public FullPageDialog(@NonNull Context context) {
        // Uses the full-page dialog style. The window flags below make content lay out behind the
        // status and navigation bars.
        super(context, R.style.plotline_dialog_fullpage);
        try{
            /* Lay the dialog out behind the system bars */
            if (getWindow() != null) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }
        }catch(Exception e){
            DebugHelper.logException(e);
        }
        setContentView(LayoutInflater.from(context).inflate(R.layout.plotline_full_page_dialog, null));
        // Runs on cancel; show disables cancelling when dismissBehaviour is -1.
        setOnCancelListener(dialogInterface -> onDialogCancel(this, dialogInterface));
        getWindow().getAttributes().windowAnimations = R.style.plotline_dialog_animation;
    }

    public static void onViewClick(FullPageDialog fullPageDialog, View view) {
        fullPageDialog.notifyListenerClick(view);
    }

    public static void onDialogCancel(FullPageDialog fullPageDialog, DialogInterface dialogInterface) {
        fullPageDialog.notifyListenerCancel(dialogInterface);
    }
    public void addSecondaryView(){
        try{
            if(secondaryView!=null && secondaryItem !=null){
                // A model width of -1 means fill the container. Any other value makes the view
                // wrap its content, so the numeric width itself is not used.
                int fpWidth = secondaryItem.width == -1 ? FrameLayout.LayoutParams.MATCH_PARENT : FrameLayout.LayoutParams.WRAP_CONTENT;
                FrameLayout.LayoutParams contentParam = new FrameLayout.LayoutParams(fpWidth,FrameLayout.LayoutParams.WRAP_CONTENT);
                // The horizontal and vertical alignments are OR-ed into one FrameLayout gravity.
                contentParam.gravity = FlowViewFactory.toGravity(secondaryItem.horizontalAlignment)|FlowViewFactory.toGravity(secondaryItem.verticalAlignment);

                // The margins array is read as top, right, bottom, left in dp, then reordered for
                // setMargins, which takes left, top, right, bottom.
                int topInt = (int)DimensUtils.dpToPx(secondaryItem.margins[0]);
                int rightInt = (int)DimensUtils.dpToPx(secondaryItem.margins[1]);
                int bottomInt = (int)DimensUtils.dpToPx(secondaryItem.margins[2]);
                int leftInt = (int)DimensUtils.dpToPx(secondaryItem.margins[3]);
                contentParam.setMargins(leftInt,topInt,rightInt,bottomInt);
                // Added after buildLayout placed the content, so the FrameLayout draws it above
                // the main content.
                contentContainer.addView(secondaryView,contentParam);
            }

        }catch(Exception e){
            DebugHelper.logException(e);
        }
    }


    private void notifyListenerCancel(DialogInterface dialogInterface) {
        if (listener != null) {
            // Passes the step id with false as the sixth argument; the click path differs only in
            // passing true there.
            listener.onAction(
                    flowStep.id,
                  null,
                    null,
                    null, null,
                    false, true);
        }
    }
    private void notifyListenerClick(View view) {
        listener.onAction(
                flowStep.id,
                null,
                null,
                null,
                null,
                true,
                true);
    }
    public LinearLayout buildLayout(){
        try{
            LinearLayout layout = findViewById(R.id.ll_dialog_layout);
            if(flowStep!=null) {
                if (StyleConfig.isHexColor(flowStep.element.style.backgroundColor)) {
                    layout.setBackgroundColor(Color.parseColor(flowStep.element.style.backgroundColor));
                }
                // Replaces the plain color set just above with a drawable whose top two corners
                // are rounded and bottom corners square. RoundRectShape reads the array as x,y
                // pairs for top-left, top-right, bottom-right and bottom-left. A radius of 0 keeps
                // the plain background.
                if(flowStep.element.style.cornerRadius != 0 && StyleConfig.isHexColor(flowStep.element.style.backgroundColor)){
                    float cornerRadius = DimensUtils.dpToPx(flowStep.element.style.cornerRadius);
                    float[] outerRadius = new float[] {cornerRadius,cornerRadius,cornerRadius,cornerRadius,0,0,0,0};
                    ShapeDrawable shapeDrawable = new ShapeDrawable(new RoundRectShape(outerRadius, null, null));
                    shapeDrawable.getPaint().setColor(Color.parseColor(flowStep.element.style.backgroundColor));
                    layout.setBackground(shapeDrawable);
                }
                // Always created but used only for a scrollable step; fillViewport stretches short
                // content to the full height.
                ScrollView scrollView = new ScrollView(getContext());
                if (flowStep.scrollable) {
                    scrollView.setFillViewport(true);
                    scrollView.setLayoutParams(
                            new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                    scrollView.addView(contentView);
                }
                contentContainer = new FrameLayout(getContext());
                contentContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
                // An IMAGE background goes onto the window, and the root layout is made
                // transparent so it shows through. Other media types are drawn into
                // contentContainer, sized by the element's width and height.
                if(!flowStep.element.style.backgroundMedia().isEmpty()){
                    ElementStyle eStyle = flowStep.element.style;
                    if(Objects.equals(eStyle.backgroundType,"IMAGE")){
                        loadBackgroundImage(eStyle.backgroundUrl,eStyle.backgroundType);
                        layout.setBackgroundColor(Color.TRANSPARENT);
                    }
                    else{
                        ImageView.ScaleType scaleType = DimensUtils.scaleTypeOf(eStyle);
                        DimensUtils.loadBackgroundImage(getContext(),contentContainer,eStyle.backgroundUrl,scaleType,eStyle.backgroundType, flowStep.element.width, flowStep.element.height);
                    }
                }
                // Only one of the scroll view or the bare content view goes into the container,
                // since contentView can have only one parent.
                if (flowStep.scrollable) {
                    contentContainer.addView(scrollView);
                }
                else{
                    contentContainer.addView(contentView);
                }
                return layout;
            }
            else{
                // With no step there is nothing to show, so the dialog is dismissed and null is
                // returned, which makes initialize skip the remaining setup.
                dismissSafely();
            }
        }catch(Exception e){
            DebugHelper.logException(e);
        }
        return null;
    }

    public void setFlowStep(FlowStep flowStep) {
        this.flowStep = flowStep;
    }

    public void setListener(FlowActionListener listener) {
        this.listener = listener;
    }

    /**
     * Builds and configures the dialog but does not display it; the caller must still call show()
     * on the result. Returns null when no content view could be created.
     */
    public static FullPageDialog show(Activity activity, FlowStep flowStep, FlowActionListener listener) {
        FullPageDialog fullPageDialog = new FullPageDialog(activity);
        fullPageDialog.setFlowStep(flowStep);
        fullPageDialog.setListener(listener);
        // A dismissBehaviour of -1 makes the dialog non-cancelable, so the cancel listener is not
        // triggered by back presses.
        if (flowStep != null && flowStep.dismissBehaviour.equals(-1)) {
            fullPageDialog.setCancelable(false);
        }
        fullPageDialog.initialize(activity);
        if (fullPageDialog.contentView == null) {
            return null;
        }
        return fullPageDialog;
    }

    public void dismissSafely() {
        try{
            dismiss();
        }catch(Exception e){
            DebugHelper.logException(e);
        }
    }

    public void addCloseButton(Context context){
        try{
            FlowCloseButton closeButtonItem = flowStep.element.closeButton;
            int iconSize = (int)DimensUtils.dpToPx(closeButtonItem.size);
            // The close button is pinned to the top. It sits at the end edge only when alignment
            // is exactly "END", and at the start edge for any other value.
            int gravity = Gravity.TOP | ((closeButtonItem.alignment.equals("END")) ?
                    Gravity.END : Gravity.START);
            // These margins are read as top, left, right, bottom in dp and passed to
            // createIconView in that order.
            int topMargin = (int) DimensUtils.dpToPx(closeButtonItem.margins[0]);
            int leftMargin = (int) DimensUtils.dpToPx(closeButtonItem.margins[1]);
            int rightMargin = (int) DimensUtils.dpToPx(closeButtonItem.margins[2]);
            int bottomMargin = (int) DimensUtils.dpToPx(closeButtonItem.margins[3]);

            View closeButton = DimensUtils.createIconView(context,closeButtonItem.icon,iconSize,gravity,topMargin
                    ,leftMargin,rightMargin,bottomMargin);
            // If createIconView returns null, no button is added.
            if(closeButton!=null){
                contentContainer.addView(closeButton);
                // A click only notifies the listener; this code does not dismiss the dialog
                // itself.
                closeButton.setOnClickListener(view -> onViewClick(this, view));
            }

        }catch(Exception e){
            DebugHelper.logException(e);
        }
    }

    private void loadBackgroundImage(String imgURL,String imgType) {
        try{
            // Nothing is loaded without a window, a non-empty URL and the IMAGE type.
            if (getWindow() == null || imgURL == null || imgURL.isEmpty()){
                return;
            }
            if (!"IMAGE".equals(imgType)) {
                return;
            }

            // submit() starts the load with no view target and a 60-second timeout, so the result
            // is seen only through this listener.
            Glide.with(getContext()).load(imgURL).timeout(60000).listener(new RequestListener<Drawable>() {
                @Override
                public boolean onResourceReady(@NonNull Drawable resource, @NonNull Object model, Target<Drawable> target, @NonNull DataSource dataSource, boolean isFirstResource) {
                    // Posted to the main looper so the window background changes on the UI thread,
                    // and the window is checked again before use.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        if (getWindow() != null) {
                            getWindow().setBackgroundDrawable(resource);
                        }
                    });
                    // Returning false lets Glide go on to notify its target as usual.
                    return false;
                }

                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, @NonNull Target<Drawable> target, boolean isFirstResource) {
                    DebugHelper.logException(e);
                    return false;
                }
            }).submit();
        }catch(Exception e){
            DebugHelper.logException(e);
        }
    }


    public void initialize(Activity activity) {
        // Requires a non-null step with at least one child; nothing here guards this read.
        primaryItem = flowStep.element.children.get(0);
        if (flowStep.element.children.size() > 1) {
            secondaryItem = flowStep.element.children.get(1);
        }
        if (secondaryItem != null) {
            secondaryView = FlowViewFactory.createElement(
                    new ContextThemeWrapper(activity, R.style.plotline_modal),
                    secondaryItem, flowStep, listener,
                    false);

        }
        // A FULLPAGEMODAL step renders the whole step. Any other type renders only its first
        // child, themed with the modal style.
        if (Objects.equals(flowStep.type, "FULLPAGEMODAL")) {
            contentView = FlowViewFactory.createStepView(activity, flowStep, listener);
        } else {
            contentView = FlowViewFactory.createElement(
                    new ContextThemeWrapper(activity, R.style.plotline_modal),
                    primaryItem, flowStep, listener,
                    false);

        }
        if (contentView != null) {
            // Order matters here. buildLayout creates contentContainer, and the secondary view and
            // close button are then layered into it in that order, so the button sits on top. Only
            // after that is the container attached to the root layout.
            ViewGroup linearLayout = buildLayout();
            if(linearLayout!=null){
                addSecondaryView();
                addCloseButton(activity);
                linearLayout.addView(contentContainer);
            }
        }
    }
}
