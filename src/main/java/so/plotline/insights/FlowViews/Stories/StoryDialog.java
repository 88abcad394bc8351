/*
 * Shows a full-screen dialog that plays a list of stories, each a flow of items shown as pages of
 * a ViewPager2 with swiping turned off, so pages change only through the StoryNavigator calls made
 * by fragments and listeners. showCurrentFlow loads the header, builds the pager at the page after
 * the last one seen for that flow, and adds the step view. Each later page change tracks a show
 * event, rebuilds the progress bars and replaces the step view. A 100 ms handler loop polls the
 * current bar and moves to the next page once the bar reaches 100, but the bar's animation only
 * starts when markViewed is called. The constructor turns Plotline off, and dismiss turns it back
 * on after pausing the animator, notifying the close listener and stopping the timer.
 */
package so.plotline.insights.FlowViews.Stories;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.google.android.material.textview.MaterialTextView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import so.plotline.insights.Database.StoryViewTask;
import so.plotline.insights.FlowViews.DimensUtils;
import so.plotline.insights.FlowViews.FlowViewFactory;
import so.plotline.insights.Helpers.BackgroundUtils;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.StyleConfig;
import so.plotline.insights.Models.ButtonAction;
import so.plotline.insights.Models.CarouselData;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.Story;
import so.plotline.insights.Models.StoryConfig;
import so.plotline.insights.Models.StoryItem;
import so.plotline.insights.Network.ApiClient;
import so.plotline.insights.Plotline;
import so.plotline.insights.PlotlineGlobals;
import so.plotline.insights.PlotlinePush;
import so.plotline.insights.R;
import so.plotline.insights.Tasks.AsyncTaskRunner;
import so.plotline.insights.Track;

public class StoryDialog extends Dialog implements StoryNavigator {
    public ViewPager2 viewPager;
    public List<Story> flows;
    public int flowIndex;

    public StoryConfig config;
    /**
     * The transformer does nothing to each page, so page changes made with setCurrentItem get no
     * transform effect.
     */
    public final ViewPager2.PageTransformer pageTransformer = StoryDialog::noOpFloat;

    public final StoriesAdapter.StoryDialogCallback closeListener;
    public MaterialTextView titleView;
    public ImageView closeButton;
    public FrameLayout storyContainer;

    public ImageView thumbnail;
    public LinearLayout progressContainer;
    public View stepView;

    public ObjectAnimator progressAnimator;

    /**
     * The constructor replaces this default with the caller's map, which setupPager reads to
     * resume a flow one page after the index stored for its id.
     */
    public Map<String, Integer> lastPageIndex = new HashMap<>(); // flowid: last index
    /**
     * Built without a Looper, so progressRunnable runs on the looper of the thread that created
     * the dialog.
     */
    public Handler handler = new Handler();
    public Runnable progressRunnable;
    private ViewPager2.OnPageChangeCallback pageChangeCallback;

    /**
     * Holds ids of items already marked viewed, so rebuildProgressBars can start their bar at once
     * on a revisit instead of waiting for the media to load again.
     */
    public HashMap<String, Boolean> viewedStories = new HashMap<>();
    /**
     * Plotline stays turned off for as long as the dialog lives and is turned back on only in
     * dismiss.
     */
    public StoryDialog(@NonNull Context context, List<Story> flows, int flowIndex, StoryConfig config, Map<String, Integer> lastPageIndex, StoriesAdapter.StoryDialogCallback closeListener) {
        super(context, R.style.plotline_dialog_fullscreen);
        this.flows = flows;
        this.flowIndex = flowIndex;
        this.config = config;
        this.lastPageIndex = lastPageIndex;
        this.closeListener = closeListener;
        Plotline.setShouldDisablePlotline(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.plotline_dialog_stories);
        storyContainer = (FrameLayout) findViewById(R.id.plotline_fl_story);
        viewPager = (ViewPager2) findViewById(R.id.view_pager_stories);
        viewPager.setPageTransformer(pageTransformer);
        viewPager.setUserInputEnabled(false);
        thumbnail = (ImageView) findViewById(R.id.story_thumbnail);
        titleView = (MaterialTextView) findViewById(R.id.tv_story_title);
        closeButton = (ImageView) findViewById(R.id.iv_close_button);
        progressContainer = (LinearLayout) findViewById(R.id.progress_container);
        // A failure while building the first flow is only logged, so the window, the slide-in
        // animation and the close button below are still set up.
        try {
            showCurrentFlow();
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        Window window = getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.plotline_story_slide_in_bottom);
        getWindow().getDecorView().startAnimation(animation);

        closeButton.setOnClickListener(this::onCloseClick);
    }

    private void onCloseClick(View view) {
        dismiss();
    }

    @Override
    public void nextPage() {
        int pageIndex = viewPager.getCurrentItem();
        if (viewPager.getAdapter() != null && pageIndex < viewPager.getAdapter().getItemCount() - 1) {
            viewPager.setCurrentItem(pageIndex + 1, false);
            trackShown();
            rebuildProgressBars();
            showStepView();
        } else {
            nextFlow();
        }
    }

    @Override
    public void previousPage() {
        // At page 0 this moves to the previous flow, and from the first flow it dismisses the
        // dialog.
        int pageIndex = viewPager.getCurrentItem();
        if(pageIndex > 0) {
            viewPager.setCurrentItem(pageIndex - 1, false);
            trackShown();
            rebuildProgressBars();
            showStepView();
        } else {
            previousFlow();
        }
    }

    @Override
    public void executeAction() {
        ButtonAction cta = findButtonAction(currentStory().element);
        if (cta == null) {
            return;
        }
        String actionType = cta.type;
        String actionValue = cta.value;
        String elId = cta.id;
        String platform = cta.platform;
        Activity activity = Track.findActivity(getContext());
        if (actionType != null) {
            switch (actionType) {
                case "REDIRECT":
                    if (actionValue != null) {
                        // Only ANDROID redirects run; a registered redirect URL listener takes the
                        // URL in place of the ACTION_VIEW intent.
                        if (platform.equals("ANDROID")) {
                            try {
                                if (Plotline.getInstance().getPlotlineRedirectUrlListener() != null) {
                                    Plotline.getInstance().getPlotlineRedirectUrlListener().onPlotlineRedirectUrl(actionValue);
                                } else {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse(actionValue));
                                    if (activity != null) {
                                        activity.startActivity(intent);
                                    }
                                }
                            } catch (Exception e) {
                                DebugHelper.logException(e);
                            }
                        }
                    }
                    break;
                case "COPY_TEXT":
                    if (actionValue != null) {
                        try {
                            // The value is a JSON object whose copyText key is copied to the
                            // clipboard and whose copyToast key is shown as a long toast.
                            JSONObject copyText = new JSONObject(actionValue);

                            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText("Plotline", copyText.getString("copyText"));
                            clipboard.setPrimaryClip(clip);
                            Toast.makeText(activity, copyText.getString("copyToast"), Toast.LENGTH_LONG).show();
                        } catch (Exception e) {
                            DebugHelper.logException(e);
                        }
                    }
                    break;
                case "CALLBACK":
                    if (actionValue != null) {
                        if (platform.equals("ANDROID")) {
                            try {
                                // Each key of the JSON value is read as a string into a flat map
                                // for the redirect listener; without a listener nothing is sent.
                                JSONObject callbackDat = new JSONObject(actionValue);
                                if (Plotline.getInstance().getPlotlineRedirectListener() != null) {
                                    HashMap<String, String> cbData = new HashMap<String, String>();
                                    Iterator<String> keys = callbackDat.keys();
                                    while(keys.hasNext()) {
                                        String key = (String)keys.next();
                                        String value = callbackDat.getString(key);
                                        cbData.put(key, value);
                                    }
                                    Plotline.getInstance().getPlotlineRedirectListener().onPlotlineRedirect(cbData);
                                }
                            } catch (Exception e) {
                                DebugHelper.logException(e);
                            }
                        }
                    }
                    break;
                case "REQUEST_PUSH_PERMISSION":
                    if (actionValue != null) {
                        try {
                            PlotlinePush.requestPushPermission(Track.findActivity(getContext()));
                        } catch (Exception e) {
                            DebugHelper.logException(e);
                        }
                    }
                    break;
                case "REDIRECT_TO_SETTINGS":
                    if (actionValue != null) {
                        try {
                            PlotlinePush.redirectToSettings(Track.findActivity(getContext()));
                        } catch (Exception e) {
                            DebugHelper.logException(e);
                        }
                    }
                    break;
            }
        }
        // Tracked before dismiss, while the current flow and item can still be read.
        ApiClient.trackStoryEvent(currentFlow().id, currentStory().id, "click", elId, false);
        dismiss();
    }

    @Override
    public void dismiss() {
        try {
            super.dismiss();
            if (progressAnimator != null) progressAnimator.pause();
            if (closeListener != null) closeListener.onDone();
            Plotline.setShouldDisablePlotline(false);
            cancelProgressTimer();
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    @Override
    public void closeStory() {
        dismiss();
    }

    @Override
    public void nextFlow() {
        if(flowIndex < flows.size() - 1) {
            flowIndex++;
            showCurrentFlow();
        } else {
            dismiss();
        }
    }

    @Override
    public void previousFlow() {
        if(flowIndex > 0) {
            flowIndex--;
            showCurrentFlow();
        } else {
            dismiss();
        }
    }

    /**
     * Jumps straight to a page and then runs the same follow-up steps as nextPage.
     */
    public void goToStory(int index) {
        viewPager.setCurrentItem(index, false);
        trackShown();
        rebuildProgressBars();
        showStepView();
    }

    @Override
    public void markViewed() {
        viewedStories.put(currentStory().id, true);
        startProgressAnimation(currentProgressBar(), currentStory());
    }

    @Override
    public void pauseStory() {
        fadeOut(titleView);
        fadeOut(thumbnail);
        fadeOut(progressContainer);
        fadeOut(closeButton);
        fadeOut(stepView);

        if(progressAnimator != null && progressAnimator.isRunning()) {
            progressAnimator.pause();
        }
        cancelProgressTimer();
    }

    @Override
    public void resumeStory() {
        fadeIn(titleView);
        fadeIn(thumbnail);
        fadeIn(progressContainer);
        fadeIn(closeButton);
        fadeIn(stepView);

        if(progressAnimator != null && progressAnimator.isPaused()) {
            progressAnimator.resume();
        }
        startProgressTimer();
    }

    public final void fadeIn(View view) {
        // Null views are skipped; stepView is null when the factory built no view.
        if (view == null) return;
        ObjectAnimator fade = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f);
        fade.setDuration(300);
        fade.start();
    }

    public final void fadeOut(View view) {
        if (view == null) return;
        ObjectAnimator fade = ObjectAnimator.ofFloat(view, "alpha", 1f, 0f);
        fade.setDuration(300);
        fade.start();
    }

    public final StoryItem currentStory() {
        // The pager's current index points into the current flow's items, so both must refer to
        // the same flow.
        return currentFlow().items.get(viewPager.getCurrentItem());
    }

    public final ProgressBar currentProgressBar() {
        int index = viewPager.getCurrentItem();
        // Bars are added in page order, so the child at the pager index is the current bar; null
        // comes back before the bars are built.
        if(progressContainer != null && index < progressContainer.getChildCount()) {
            return (ProgressBar) progressContainer.getChildAt(index);
        }
        return null;
    }

    public final Story currentFlow() {
        return flows.get(flowIndex);
    }

    public final void trackShown() {
        String flowId = currentFlow().id;
        // The last argument marks the flow's final page: with 3 items, page 2 gives 2 + 1 == 3,
        // which is true. The view is also recorded by a StoryViewTask run through AsyncTaskRunner.
        ApiClient.trackStoryEvent(flowId, currentStory().id, "show", "", currentFlow().items.size() == viewPager.getCurrentItem() + 1);
        StoryViewTask storyViewTask = new StoryViewTask(flowId, viewPager.getCurrentItem());
        AsyncTaskRunner.executeTask(storyViewTask);
    }

    public final void showStepView() {
        StoryItem mStory = flows.get(flowIndex).items.get(viewPager.getCurrentItem());
        FlowStep mStep = new FlowStep();
        mStep.id = mStory.id;
        mStep.element = mStory.element;

        // Without an activity it returns before removing the old step view, so the previous one
        // stays on screen.
        Activity activity = Track.findActivity(getContext());
        if (activity == null) return;
        storyContainer.removeView(stepView);

        // Any action from the step view calls executeAction, whatever arguments the factory
        // passes.
        View v = FlowViewFactory.createStepView(activity, mStep, new PlotlineGlobals.FlowActionListener() {
            @Override
            public void onAction(String currentStepId, String currentElId, String flowName, String nextSegueId, String url, Boolean track, Boolean callback) {
                executeAction();
            }
        });
        stepView = v;
        if (v != null) {
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL
                );
                v.setLayoutParams(layoutParams);
            storyContainer.addView(v);
            // The new step view is placed at the bottom centre of the story container at its own
            // size.
            BackgroundUtils.applyBackground(stepView);
        }
    }

    public void loadHeader() {
        try {
            Story flow = flows.get(flowIndex);
            String title = flow.title;
            FlowViewFactory.styleTextView(titleView.getContext(), new CarouselData(), config.titleStyle, titleView, title, true);
            String thumbUrl = flow.thumbnailUrl;
            // Glide loads here with the application context, so these requests are not tied to the
            // activity's lifecycle.
            Glide.with(closeButton.getContext().getApplicationContext())
                    .load(config.closeIconUrl)
                    .into(closeButton);
            Glide.with(thumbnail.getContext().getApplicationContext())
                    .load(thumbUrl)
                    .transform(new CircleCrop())
                    .into(thumbnail);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public final void setupPager() {
        Story flow = currentFlow();
        // A flow with no stored index is treated as last seen at -1.
        int index = lastPageIndex.containsKey(flow.id)
                ? lastPageIndex.get(flow.id)
                : -1;
        // Starts one past the last page seen and wraps to 0 after the final page: with 4 items,
        // stored 1 gives 2, stored 3 gives 0, and no entry gives 0.
        index = ((flow.items.size() - 1) > index) ? (index+1) : 0;

        // A new adapter is built for each flow; the cast needs the host activity to be a
        // FragmentActivity.
        StoryPagerAdapter adapter = new StoryPagerAdapter((FragmentActivity) Track.findActivity(getContext()), flows.get(flowIndex).items, config, this, flow);
        viewPager.setAdapter(adapter);

        // The old callback is unregistered so only one callback, bound to this flow's adapter,
        // reacts to page selection.
        if (pageChangeCallback != null) {
            viewPager.unregisterOnPageChangeCallback(pageChangeCallback);
        }
        pageChangeCallback = new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                adapter.notifyItemChanged(position);
            }
        };
        viewPager.registerOnPageChangeCallback(pageChangeCallback);
        viewPager.setCurrentItem(index);
        rebuildProgressBars();
        trackShown();
    }

    /**
     * Fills the bar linearly from 0 to 100 over story.duration milliseconds. Only the newest
     * animator is kept in progressAnimator, so pause and resume act on it alone.
     */
    public final void startProgressAnimation(ProgressBar progressBar, StoryItem story) {
        progressAnimator = ObjectAnimator.ofInt(progressBar, "progress", 0, 100);
        progressAnimator.setDuration(story.duration);
        progressAnimator.setInterpolator(new LinearInterpolator());
        progressAnimator.start();
    }

    /**
     * Checks every 100 ms; once the current bar is full it calls nextPage and stops reposting,
     * because the page change rebuilds the bars and starts a fresh timer. A missing bar keeps it
     * polling.
     */
    public final void startProgressTimer() {
        progressRunnable = new Runnable() {
            @Override
            public void run() {
                ProgressBar progressBar = currentProgressBar();
                if (progressBar != null && progressBar.getProgress() >= 100) {
                    nextPage();
                } else {
                    handler.postDelayed(this, 100);
                }
            }
        };
        handler.post(progressRunnable);
    }

    public final void cancelProgressTimer() {
        if (progressRunnable != null) {
            handler.removeCallbacks(progressRunnable);
            // Clearing the field makes a second cancel a no-op.
            progressRunnable = null;
        }
    }

    public final void rebuildProgressBars() {
        // Removing the old bars and the old timer first keeps a runnable from a previous page from
        // reading the new bars.
        progressContainer.removeAllViews();
        cancelProgressTimer();
        int count = flows.get(flowIndex).items.size();
        double width = calculateBarWidth(count);
        double margin = DimensUtils.dpToPx(3); // spacing between bars

        for (int i = 0; i < count; i++) {
            ProgressBar bar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) width, ViewGroup.LayoutParams.WRAP_CONTENT);
            if(i < count - 1) {
                params.setMargins(0, 0, (int) margin, 0);
            }
            bar.setLayoutParams(params);
            StyleConfig.setProgressTint(bar, Color.parseColor("#ffffff"));
            StyleConfig.setProgressBackgroundTint(bar, Color.parseColor("#898989"));
            progressContainer.addView(bar);
            // Pages before the current one start full; the current and later pages start empty.
            if (i < viewPager.getCurrentItem()) {
                bar.setProgress(100);
            } else {
                bar.setProgress(0);
            }
        }
        startProgressTimer();
        // The current bar fills at once only for an item viewed before; otherwise it stays at 0
        // until a media listener calls markViewed.
        if(viewedStories.containsKey(currentStory().id)) {
            // mark this story as one viewed and skip loading listener.
            markViewed();
        }
    }

    public final double calculateBarWidth(int totalStories) {
        // Takes the screen width, removes one 3 dp gap for each pair of neighbouring bars and
        // splits the rest evenly. If 3 dp is 9 px, a width of 1080 px with 4 bars gives (1080 -
        // 27) / 4 = 263.25, which the caller truncates to 263.
        double containerWidth = DimensUtils.getScreenWidth(getContext(), 0);
        containerWidth -= (double) DimensUtils.dpToPx(3f) * (totalStories - 1);
        return containerWidth / totalStories;
    }

    public ButtonAction findButtonAction(CarouselData title) {
        // Searches depth first and returns the first BUTTON's action. A BUTTON with a null action
        // returns null, so its parent's loop goes on to the next child.
        if (title.type.equals("BUTTON")) {
            return title.action;
        }
        for (CarouselData tState: title.children) {
            ButtonAction action = findButtonAction(tState);
            if (action != null) {
                return action;
            }
        }
        return null;
    }

    public final void showCurrentFlow() {
        // The step view is added after setupPager because it reads the pager's current item, which
        // setupPager sets.
        loadHeader();
        setupPager();
        showStepView();
    }

    /**
     * Has the same shape as PageTransformer.transformPage, so it can serve as a method reference
     * for it.
     */
    public static void noOpFloat(View view, float value) {}
}
