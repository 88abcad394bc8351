/*
 * Renders a remote-configured widget inside a LinearLayout for one element id. WidgetDataTask
 * fetches a StoriesWidget, and renderWidget loads its resources through FlowLoader. The final view
 * is then built on the main looper as either a single flow step (DEFAULT) or a stories row with an
 * optional header step (STORIES), and its laid-out size in dp goes to
 * PlotlineWidgetListener.onWidgetReady. The fields widgetId, currentStepId and storyIds remember
 * what is shown, and checkForWidgetChange compares fresh data against them. Both the widget-ready
 * callback and the refresh loop (postDelayed, intervalFunction, checkForWidgetChange,
 * refreshAndSchedule) reload only when they find a difference. Test users see a labelled
 * placeholder instead, and the static runAction executes button actions.
 */
package so.plotline.insights;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import so.plotline.insights.Database.WidgetDataTask;
import so.plotline.insights.Database.WidgetUpdateTask;
import so.plotline.insights.FlowViews.DimensUtils;
import so.plotline.insights.FlowViews.FlowViewFactory;
import so.plotline.insights.FlowViews.PlotlineWidgetListener;
import so.plotline.insights.FlowViews.Stories.StoriesRecyclerView;
import so.plotline.insights.Helpers.AnalyticsEvents;
import so.plotline.insights.Helpers.AnimationLoader;
import so.plotline.insights.Helpers.BackgroundUtils;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.FlowLoader;
import so.plotline.insights.Helpers.ParamsBuilder;
import so.plotline.insights.Helpers.Refreshable;
import so.plotline.insights.Helpers.WeakCallbackList;
import so.plotline.insights.Listeners.PlotlineWidgetChangeListener;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.StoriesWidget;
import so.plotline.insights.Network.ApiClient;
import so.plotline.insights.Tasks.AsyncTaskRunner;

public class PlotlineWidget extends LinearLayout {

    /**
     * Receives onWidgetReady with the rendered size in dp, or (0, 0) when nothing is shown; every
     * call site checks it for null first.
     */
    public PlotlineWidgetListener listener;
    /**
     * Key for the data fetch and the tag of this view; when null, renderView falls back to the
     * view's resource entry name.
     */
    public String elementId;
    public LottieAnimationView animationView;
    public View currentView;
    public String widgetId;
    /**
     * Story ids of the last STORIES render; checkWidgetChange compares them as a set, so a
     * reordering alone is not a change.
     */
    public Set<String> storyIds = new HashSet<>();
    /**
     * Widget payload of the last render, attached to the show and click events sent for its steps.
     */
    public JSONObject widgetData;
    public WeakCallbackList dataManager = WeakCallbackList.getInstance();
    /**
     * Null until the first refresh-enabled DEFAULT render; onDetachedFromWindow nulls it again,
     * and runRefreshLoop schedules nothing while it is null.
     */
    public Handler refreshHandler = null;
    /**
     * Static, so it lives for the whole process across widget instances: it holds element ids
     * (story groups) and "widgetId_stepId" keys (DEFAULT steps) whose show event was already
     * posted.
     */
    public static final HashSet<String> shownStoryGroups = new HashSet<>();
    /**
     * Id of the step last rendered for a DEFAULT widget; null after resetState, and kept as is
     * when fresh data has no step.
     */
    public String currentStepId;

    /**
     * Kept in a field because dataManager is given only a WeakReference to it, so this strong
     * reference ties its lifetime to the widget. Each notification does a full renderView,
     * clearing the views and showing the placeholder.
     */
    public Refreshable renderListener = new Refreshable() {
        @Override
        public void onRefresh() {
            renderView();
        }
    };

    public interface RefreshCallback {
        void onChanged();
    }

    /**
     * Renders nothing yet: elementId stays null until setElementId is called, which then renders.
     */
    public PlotlineWidget(@NonNull Context context) {
        super(context);

        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        setLayoutParams(params);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.plotline_view_layout, this, true);
        try {
            // Registration failures are only logged, so constructing the view never throws from
            // here.
            dataManager.addListener(new WeakReference<>(renderListener));
            registerCallback();
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * The id is set before renderView because renderView reads it, and the tag makes this view
     * findable through findViewWithTag.
     */
    public PlotlineWidget(@NonNull Context context, String elementId) {
        super(context);
        setTag(elementId);
        this.elementId = elementId;
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        setLayoutParams(params);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.plotline_view_layout, this, true);
        renderView();
        try {
            dataManager.addListener(new WeakReference<>(renderListener));
            registerCallback();
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Same as the id-only constructor, but the listener is set before renderView so even the first
     * onWidgetReady reaches it.
     */
    public PlotlineWidget(@NonNull Context context, String elementId, PlotlineWidgetListener listener) {
        super(context);
        setTag(elementId);
        this.elementId = elementId;
        this.listener = listener;
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        setLayoutParams(params);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.plotline_view_layout, this, true);
        renderView();
        try {
            dataManager.addListener(new WeakReference<>(renderListener));
            registerCallback();
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Inflation constructor: elementId is null here, so renderView resolves it from the android:id
     * resource entry name. A view without an id only logs the failed lookup and shows nothing.
     */
    public PlotlineWidget(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        setLayoutParams(params);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.plotline_view_layout, this, true);
        renderView();
        try {
            dataManager.addListener(new WeakReference<>(renderListener));
            registerCallback();
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * The next tick is scheduled whether or not a change was found; reload runs only on a change.
     */
    private void refreshAndSchedule(int intervalMillis, boolean shouldRefresh) {
        try {
            if (shouldRefresh) reload();
            runRefreshLoop(intervalMillis);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    private void startInterval(int refreshIntervalMillis) {
        intervalFunction(refreshIntervalMillis);
    }

    /**
     * One refresh tick: fetch the current data, compare it with what is shown, then reload on a
     * difference and schedule the next tick.
     */
    public void intervalFunction(int refreshIntervalMillis) {
        checkForWidgetChange(new PlotlineWidgetChangeListener() {
            @Override
            public void didWidgetChange(boolean result) {
                refreshAndSchedule(refreshIntervalMillis, result);
            }
        });
    }

    // Schedules the next change check in place of any pending one, so renders and ticks keep a
    // single chain; stops once the handler is cleared on detach
    public void runRefreshLoop(int refreshIntervalMillis) {
        if (refreshHandler != null) {
            refreshHandler.removeCallbacksAndMessages(null);
            refreshHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startInterval(refreshIntervalMillis);
                }
            }, refreshIntervalMillis);
        }
    }

    /**
     * Posts to the main looper so renderStepView touches views on the UI thread, whatever thread
     * calls this.
     */
    public void loadView(FlowStep step) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                renderStepView(step);
            }
        });
    }

    /**
     * Removing pending callbacks and nulling the handler ends the refresh chain; a later
     * refresh-enabled DEFAULT render creates a new handler and starts it again.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (refreshHandler != null) {
            refreshHandler.removeCallbacksAndMessages(null);
            refreshHandler = null;
        }
    }

    /**
     * The global callback captures only a weak reference, so registering it does not keep a
     * discarded widget alive. When it fires, the widget reloads only if the data differs from what
     * it shows.
     */
    public void registerCallback() {
        try {
            WeakReference<PlotlineWidget> weakSelf = new WeakReference<>(this);
            Plotline.getInstance().registerWidgetReadyCallback(() -> {
                // Once the widget has been collected, the callback does nothing.
                PlotlineWidget me = weakSelf.get();
                if (me != null) {
                    me.checkForWidgetChange(new PlotlineWidgetChangeListener() {
                        @Override
                        public void didWidgetChange(boolean result) {
                            if (result) me.reload();
                        }
                    });
                }
            });
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * The answer arrives asynchronously through the listener, once WidgetDataTask reports its
     * result.
     */
    public void checkForWidgetChange(PlotlineWidgetChangeListener listener) {
        AsyncTaskRunner.executeTask(new WidgetDataTask(getContext(), elementId, new TaskResultListener<StoriesWidget>() {
            @Override
            public void onTaskResult(StoriesWidget result) {
                checkWidgetChange(listener, result);
            }
        }));
    }

    private void checkWidgetChange(PlotlineWidgetChangeListener listener, StoriesWidget data) {
        // Missing data, or data with neither a step nor stories, always counts as a change, so the
        // reload reaches renderWidget and empties the widget.
        if (data == null || (data.flowStep == null && !data.storiesData.hasStories)) {
            if (listener != null) listener.didWidgetChange(true);
            return;
        }
        // Only these two types answer; for any other widgetType the listener is not called.
        switch (data.widgetType) {
            case "STORIES": {
                // Example: shown {a, b} and fresh [b, a] give equal sets, so false is reported;
                // fresh [a, c] reports true.
                Set<String> newStoryIds = BackgroundUtils.toSet(data.storiesData.storyIds);
                if (!storyIds.equals(newStoryIds) && listener != null) {
                    listener.didWidgetChange(true);
                } else if (listener != null) {
                    listener.didWidgetChange(false);
                }
                break;
            }
            case "DEFAULT": {
                if (listener != null) {
                    // Example: stored widgetId "w1" and step "s1". Fresh "w1" with step "s2"
                    // reports true, while fresh "w1" with no step reports false, because a null
                    // flowStep never counts as a step change.
                    boolean widgetIdChanged = !Objects.equals(data.widgetId, widgetId);
                    boolean stepIdChanged = data.flowStep != null
                            && !Objects.equals(data.flowStep.id, currentStepId);

                    boolean changed = widgetIdChanged || stepIdChanged;
                    listener.didWidgetChange(changed);
                }
                break;
            }
        }
    }

    public void setPlotlineWidgetListener(PlotlineWidgetListener listener) {
        this.listener = listener;
    }

    /**
     * Keeps the current content on screen until fresh data arrives; renderWidget then clears it
     * and shows the placeholder with its animation.
     */
    public void reload() {
        renderView(false);
    }

    /**
     * Clears the widget at once and shows a plain preloaded-height placeholder before fetching.
     */
    public void renderView() {
        renderView(true);
    }

    /**
     * Forgets what is shown. The next DEFAULT check then reports a change whenever the data has a
     * non-null widgetId or step id, and the next STORIES check whenever it has any story id.
     */
    public void resetState() {
        try {
            widgetId = null;
            currentStepId = null;
            storyIds.clear();
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Undoes setPreloadedHeight: the minimum height drops to 0 only if a positive preloaded height
     * exists for this element, while any animation view is removed either way.
     */
    public void resetPreloadedHeight() {
        try {
            if (Plotline.getInstance().getPreloadedHeights().containsKey(elementId)) {
                Double heightDP = Plotline.getInstance().getPreloadedHeights().get(elementId);
                if (heightDP != null && heightDP > 0) {
                    DebugHelper.log("[Preloaded Height] Resetting preloaded height " + heightDP);
                    setMinimumHeight(0);
                }
            }
            if (animationView != null) {
                removeView(animationView);
                animationView = null;
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * With true (first render), this clears the views and shows the placeholder immediately. With
     * false (reload), it leaves that to renderWidget, so the old content stays until data arrives.
     */
    public void renderView(Boolean resetPreloadedHeight) {
        DebugHelper.log("renderView called for " + elementId);
        if (resetPreloadedHeight) {
            removeAllViews();
            // The empty URL sets only the minimum height, so no animation is added on this path.
            setPreloadedHeight("");
        }
        if (elementId == null) {
            try {
                int resourceId = getId();
                elementId = getResources().getResourceEntryName(resourceId);
            } catch (Resources.NotFoundException e) {
                DebugHelper.logException(e);
            }
        }
        // If the id could not be resolved, nothing is rendered and onWidgetReady is never called.
        if (elementId != null) {
            // Test users get a static label naming the element instead of fetched content, and its
            // size is reported once it is laid out.
            if (Plotline.getInstance().getIsTestUser()) {
                // On the reload path the old content has not been cleared yet.
                if (!resetPreloadedHeight)
                    removeAllViews();
                resetPreloadedHeight();
                TextView tv = new TextView(getContext());

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT,
                        LayoutParams.WRAP_CONTENT
                );
                tv.setPadding(0, (int) DimensUtils.dpToPx(20), 0, (int) DimensUtils.dpToPx(20));
                tv.setLayoutParams(params);
                tv.setText("Plotline Widget: " + elementId);
                tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
                String plBackgroundColor = "#e8e6f7";
                tv.setBackgroundColor(Color.parseColor(plBackgroundColor));
                String plPrimaryTextColor = "#6255ff";
                tv.setTextColor(Color.parseColor(plPrimaryTextColor));
                addView(tv);

                tv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The listener removes itself at once, so the size is reported only for
                        // the first layout pass.
                        tv.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) tv.getLayoutParams();
                        // Margins are included in the size, and the dp values are truncated by the
                        // int cast, e.g. 120.7 becomes 120.
                        int width = tv.getWidth() + params.leftMargin + params.rightMargin;
                        int height = tv.getHeight() + params.topMargin + params.bottomMargin;
                        int widthDP = (int) DimensUtils.pxToDp(width);
                        int heightDP = (int) DimensUtils.pxToDp(height);
                        DebugHelper.log("Plotline Widget:" + widthDP + ", " + heightDP);
                        if (listener != null) listener.onWidgetReady(widthDP, heightDP);
                    }
                });
            } else {
                // Other users fetch the widget data; renderWidget receives the same flag so it
                // knows which path it is on.
                AsyncTaskRunner.executeTask(new WidgetDataTask(getContext(), elementId, new TaskResultListener<StoriesWidget>() {
                    @Override
                    public void onTaskResult(StoriesWidget result) {
                        renderWidget(resetPreloadedHeight, result);
                    }
                }));
            }
        }
    }

    /**
     * Clears stored widget data by running WidgetUpdateTask with an empty JSONArray. initializeDb
     * runs first with the given context, and any failure is only logged.
     */
    public static void clearWidgetData(@NonNull Context context) {
        try {
            Plotline.getInstance().initializeDb(context);
            JSONArray widgetList = new JSONArray();
            WidgetUpdateTask handler = new WidgetUpdateTask(widgetList);
            AsyncTaskRunner.executeTask(handler);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Returns the shared static set itself, so additions made through it (as StepLoadCallback
     * does) are seen by every widget.
     */
    public static HashSet getShownStoryGroups() {
        return shownStoryGroups;
    }

    /**
     * Builds the widget from fetched data. Missing content resets the state and reports (0, 0);
     * otherwise the DEFAULT or STORIES branch loads resources and renders.
     */
    private void renderWidget(Boolean resetPreloadedHeight, StoriesWidget data) {
        // Only on the reload path; the first render already cleared the views in renderView.
        if (!resetPreloadedHeight)
            removeAllViews();

        if (data == null || (data.flowStep == null && !data.storiesData.hasStories)) {
            DebugHelper.log("No widget configured for " + elementId);
            resetState();
            resetPreloadedHeight();
            if (listener != null) listener.onWidgetReady(0, 0);
        } else {
            // The reload path shows the placeholder with data.animationUrl, whereas the first
            // render already showed it without animation.
            if (!resetPreloadedHeight)
                setPreloadedHeight(data.animationUrl);
            DebugHelper.log("Loading widget for " + elementId + " with widgetId " + data.widgetId);
            widgetData = data.widgetData;

            switch (data.widgetType) {
                case "DEFAULT": {
                    FlowStep step = data.flowStep;
                    // Recorded before loading. StepLoadCallback.onFailure clears these again, so
                    // the next check retries the load.
                    widgetId = data.widgetId;
                    if (step != null) {
                        currentStepId = step.id;
                    }

                    // On success, StepLoadCallback posts the step view through loadView and
                    // removes the placeholder.
                    FlowLoader.load(getContext(), step, new StepLoadCallback(this, step, data));
                    // Every render that reaches this point schedules the next tick in place of a
                    // pending one. The handler is created on the main looper only once and lives
                    // until detach.
                    if (data.refreshEnabled) {
                        if (refreshHandler == null) {
                            refreshHandler = new Handler(Looper.getMainLooper());
                        }
                        runRefreshLoop(data.refreshIntervalMillis);
                    }
                    break;
                }
                case "STORIES": {
                    // Recorded before the async load, so change checks already compare against
                    // this story set.
                    storyIds = BackgroundUtils.toSet(data.storiesData.storyIds);

                    if (data.storiesData.layout.headerConfig != null) {
                        // Header shown above the stories is rendered as a synthetic widget step
                        FlowStep step = new FlowStep();
                        step.type = "WIDGET";
                        step.element = data.storiesData.layout.headerConfig;
                        // The id is built from the element id, so a widget's header step keeps the
                        // same id across renders.
                        step.id = "PL_STORY_HEADER_" + elementId;
                        FlowLoader.load(getContext(), step, new FlowLoader.LoadListener() {
                            @Override
                            public void onComplete() {
                                // The group counts as shown once the header resources are ready,
                                // before the layout is posted.
                                trackStoryGroupShown();
                                postRender(data, step);
                            }

                            @Override
                            public void onFailure(String error) {
                                DebugHelper.log("Failed to load widget resources: " + error);
                                DebugHelper.logEvent(
                                        AnalyticsEvents.PL_E_RESOURCE_LOADING_FAILED, ParamsBuilder.build(
                                                "stepId", step.id,
                                                "flowId", elementId
                                        )
                                );
                                // A failed header load still shows the stories, just without the
                                // header.
                                trackStoryGroupShown();
                                renderData(data);
                            }
                        });
                    } else {
                        trackStoryGroupShown();
                        renderData(data);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Posts the STORY_GROUP show event at most once per element id per process, because
     * shownStoryGroups is static.
     */
    public final void trackStoryGroupShown() {
        if (!shownStoryGroups.contains(elementId)) {
            ApiClient.postEvent("STORY_GROUP", elementId, null, "show", "", false, null, null, null, null);
            shownStoryGroups.add(elementId);
        }
    }

    public final void renderData(StoriesWidget data) {
        postRender(data, null);
    }

    /**
     * Builds the layout on the main looper; a null flowStep means stories only.
     */
    public final void postRender(StoriesWidget data, FlowStep flowStep) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                renderLayout(flowStep, data);
            }
        });
    }

    /**
     * Builds the step view with a click handler that routes actions to startEvent for this step.
     * If the step no longer belongs to this widget's elementId (for example, the id was changed
     * with setElementId during the load), the view is discarded and the state is reset. In both
     * empty cases (0, 0) is reported.
     */
    private void renderStepView(FlowStep step) {
        currentView = FlowViewFactory.createStepView(getContext(), step, (stepId, actionId, actionType, actionValue, platform, isDelay, isClose) -> startEvent(step, actionId, actionType, actionValue, platform, isDelay, isClose));
        // A null view leaves the current children in place.
        if (currentView == null) {
            if (listener != null) listener.onWidgetReady(0, 0);
        } else {
            removeAllViews();
            if (step == null || step.elementId == null || elementId == null || !step.elementId.equals(elementId)) {
                resetState();
                if (listener != null) listener.onWidgetReady(0, 0);
                return;
            }
            addView(currentView);
            currentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    currentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) currentView.getLayoutParams();
                    int width = currentView.getWidth() + params.leftMargin + params.rightMargin;
                    int height = currentView.getHeight() + params.topMargin + params.bottomMargin;
                    int widthDP = (int) DimensUtils.pxToDp(width);
                    int heightDP = (int) DimensUtils.pxToDp(height);
                    DebugHelper.log("Plotline Widget:" + widthDP + ", " + heightDP);
                    if (listener != null) listener.onWidgetReady(widthDP, heightDP);
                }
            });
        }
    }

    /**
     * A vertical container holds the header step above the stories; a header step that yields no
     * view is simply left out.
     */
    private void renderLayout(FlowStep flowStep, StoriesWidget data) {
        // Removes the placeholder height and animation before the content is added.
        resetPreloadedHeight();
        if (flowStep != null) {
            LinearLayout innerLayout = new LinearLayout(getContext());
            innerLayout.setOrientation(LinearLayout.VERTICAL);
            innerLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            View stepView = FlowViewFactory.createStepView(getContext(), flowStep, (stepId, actionId, actionType, actionValue, platform, isDelay, isClose) -> startEvent(flowStep, actionId, actionType, actionValue, platform, isDelay, isClose));
            if (stepView != null)
                innerLayout.addView(stepView);
            innerLayout.addView(new StoriesRecyclerView(getContext(), data));

            currentView = innerLayout;
        } else {
            currentView = new StoriesRecyclerView(getContext(), data);
        }

        if (currentView == null) {
            if (listener != null) listener.onWidgetReady(0, 0);
        } else {
            removeAllViews();
            // Data fetched for another element id is discarded, as in renderStepView.
            if (data.elementId == null || elementId == null || !data.elementId.equals(elementId)) {
                resetState();
                if (listener != null) listener.onWidgetReady(0, 0);
                return;
            }

            addView(currentView);
            // The padding array is ordered top, right, bottom, left and given in dp. For example,
            // [8, 16, 8, 16] gives 8dp top and bottom and 16dp left and right.
            int paddingTop = (int) DimensUtils.dpToPx(data.storiesData.layout.padding[0]);
            int paddingRight = (int) DimensUtils.dpToPx(data.storiesData.layout.padding[1]);
            int paddingBottom = (int) DimensUtils.dpToPx(data.storiesData.layout.padding[2]);
            int paddingLeft = (int) DimensUtils.dpToPx(data.storiesData.layout.padding[3]);
            currentView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
            currentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    currentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) currentView.getLayoutParams();
                    int width = currentView.getWidth() + params.leftMargin + params.rightMargin;
                    int height = currentView.getHeight() + params.topMargin + params.bottomMargin;
                    int widthDP = (int) DimensUtils.pxToDp(width);
                    int heightDP = (int) DimensUtils.pxToDp(height);
                    DebugHelper.log("Plotline Widget:" + widthDP + ", " + heightDP);
                    if (listener != null) listener.onWidgetReady(widthDP, heightDP);
                }
            });
        }
    }

    /**
     * Re-targets the widget and re-renders from scratch, placeholder included.
     */
    public void setElementId(String flowId) {
        DebugHelper.log("setElementId called for " + flowId);
        elementId = flowId;
        setTag(flowId);
        renderView();
    }

    /**
     * Reserves space before content arrives. A positive preloaded height for this element becomes
     * the minimum height and, with a non-empty URL, a looping Lottie animation of that height is
     * added. Example: a stored 120.0 gives setMinimumHeight(dpToPx(120)); null, 0 or a missing key
     * leave the view unchanged.
     */
    public void setPreloadedHeight(String animationUrl) {
        try {
            if (Plotline.getInstance().getPreloadedHeights().containsKey(elementId)) {
                Double heightDP = Plotline.getInstance().getPreloadedHeights().get(elementId);
                if (heightDP != null && heightDP > 0) {
                    DebugHelper.log("[Preloaded Height] Setting preloaded height " + heightDP);
                    setMinimumHeight((int) DimensUtils.dpToPx(heightDP.floatValue()));
                    try {
                        if (animationUrl != null && !animationUrl.isEmpty()) {
                            animationView = new LottieAnimationView(getContext());
                            animationView.setRepeatCount(LottieDrawable.INFINITE);
                            AnimationLoader.loadInto(getContext(), animationView, animationUrl);
                            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, (int) DimensUtils.dpToPx(heightDP.floatValue()));
                            params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER;
                            animationView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            animationView.setLayoutParams(params);
                            animationView.playAnimation();
                            addView(animationView);
                        }
                        // Under the FLUTTER framework, the placeholder's laid-out size is reported
                        // through onWidgetReady before the content exists.
                        if (animationView != null && Plotline.getInstance().getFramework().equals("FLUTTER")) {
                            animationView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    // If resetPreloadedHeight cleared the field before this layout
                                    // pass, nothing is reported.
                                    if (animationView != null) {
                                        animationView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) animationView.getLayoutParams();
                                        int width = animationView.getWidth() + params.leftMargin + params.rightMargin;
                                        int height = animationView.getHeight() + params.topMargin + params.bottomMargin;
                                        int widthDP = (int) DimensUtils.pxToDp(width);
                                        int heightDP = (int) DimensUtils.pxToDp(height);
                                        DebugHelper.log("Plotline Widget:" + widthDP + ", " + heightDP);
                                        if (listener != null) listener.onWidgetReady(widthDP, heightDP);
                                    }
                                }
                            });

                        }
                    } catch (Exception e) {
                        DebugHelper.logException(e);
                    }
                }
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Runs the action, then posts a click event under the widget id (empty when none is known) and
     * the step id. The end flag is true only for END and REDIRECTANDEND, which runAction itself
     * does not handle.
     */
    private void startEvent(FlowStep flowStep, String id, String type, String value, String platform, Boolean isActionDelayed, Boolean isActionImmediateData) {
        String customValue = runAction(getContext(), type, value, platform);
        if (type != null) {
            String networkId = widgetId == null ? "" : widgetId;
            ApiClient.postEvent(networkId, flowStep.id, null, "click", id, type.equals("END") || type.equals("REDIRECTANDEND"), customValue, type, value, widgetData);
        }
    }

    /**
     * Runs a button action of a step (of a widget, or of a flow the engine shows) in the context's
     * activity. Returns the REWARD value that goes with the click event, else null.
     */
    public static String runAction(Context context, String type, String value, String platform) {
        String customValue = null;
        if (type != null) {
            switch (type) {
                case "REDIRECT":
                    // Runs only for the ANDROID platform. The URI opens through ACTION_VIEW from
                    // the activity found for the context, and a failed launch is only logged.
                    if (value != null && platform.equals("ANDROID")) {
                        try {
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(value));
                            Track.findActivity(context).startActivity(i);
                        } catch (Exception e) {
                            DebugHelper.logException(e);
                        }
                    }
                    break;
                case "CALLBACK":
                    if (value != null && platform.equals("ANDROID")) {
                        try {
                            // The JSON object is flattened into a string map, each value read with
                            // getString, and passed to the app's redirect listener; with no
                            // listener registered, nothing happens.
                            JSONObject jsonObject = new JSONObject(value);
                            if (Plotline.getInstance().getPlotlineRedirectListener() != null) {
                                HashMap<String, String> properties = new HashMap<>();
                                Iterator keys = jsonObject.keys();
                                while (keys.hasNext()) {
                                    String key = (String) keys.next();
                                    properties.put(key, jsonObject.getString(key));
                                }
                                Plotline.getInstance().getPlotlineRedirectListener().onPlotlineRedirect(properties);
                            }
                        } catch (Exception e) {
                            DebugHelper.logException(e);
                        }
                    }
                    break;
                case "IDENTIFY_USER":
                    if (value != null) {
                        try {
                            // The value must parse as a JSON object; a parse error is logged and
                            // no identify call is made.
                            JSONObject properties = new JSONObject(value);
                            Plotline.identify(properties);
                        } catch (Exception e) {
                            DebugHelper.logException(e);
                        }
                    }
                    break;
                case "TRACK_EVENT":
                    if (value != null) {
                        try {
                            JSONObject data = new JSONObject(value);
                            // eventName is required and properties are optional: {"eventName":"x"}
                            // tracks "x" with an empty JSONObject.
                            String eventName = data.getString("eventName");
                            JSONObject eventProperties = data.has("properties") ? data.getJSONObject("properties") : new JSONObject();
                            Plotline.track(eventName, eventProperties);
                        } catch (Exception e) {
                            DebugHelper.logException(e);
                        }
                    }
                    break;
                case "REQUEST_PUSH_PERMISSION":
                    // The value only has to be non-null; its content is ignored.
                    if (value != null) {
                        try {
                            PlotlinePush.requestPushPermission(Track.findActivity(context));
                        } catch (Exception e) {
                            DebugHelper.logException(e);
                        }
                    }
                    break;
                case "REDIRECT_TO_SETTINGS":
                    if (value != null) {
                        try {
                            PlotlinePush.redirectToSettings(Track.findActivity(context));
                        } catch (Exception e) {
                            DebugHelper.logException(e);
                        }
                    }
                    break;
                case "REWARD":
                    // This is the only case that yields a return value: the raw value becomes the
                    // click event's custom value.
                    if (value != null && platform.equals("ANDROID")) {
                        customValue = value;
                    }
                    break;
                case "COPY_TEXT":
                    if (value != null) {
                        try {
                            // Expects copyText and copyToast keys, and getString throws on a
                            // missing key. Without copyText nothing is copied; without copyToast
                            // the text is copied but no toast is shown.
                            JSONObject jsonObject = new JSONObject(value);
                            Activity currentActivity = Track.findActivity(context);
                            ClipboardManager clipboard = (ClipboardManager) currentActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText("Plotline", jsonObject.getString("copyText"));
                            clipboard.setPrimaryClip(clip);
                            Toast.makeText(currentActivity, jsonObject.getString("copyToast"), Toast.LENGTH_LONG).show();
                        } catch (Exception e) {
                            DebugHelper.logException(e);
                        }
                    }
                    break;
            }
        }
        // Unhandled types, including END, return null with no effect.
        return customValue;
    }
}
