/*
 * Tests PlotlineWidget against a local backend server fed from a widgets data file. Each test
 * places a widget for one element id in the activity, initialises the SDK, and then polls with
 * PlotlineEngineTest.await until the widget renders text or reports a size through its callback.
 * findText searches the widget's view tree and widgetEvent searches the widget events the server
 * recorded, so checks can cover both what is drawn and what is reported. tearDown logs out and
 * stops the server after every test.
 */
package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeSet;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import plotline.backend.BackendServer;
import so.plotline.insights.FlowViews.DimensUtils;
import so.plotline.insights.FlowViews.Stories.StoriesRecyclerView;

/** A PlotlineWidget in a layout shows its widget data from the backend, and its buttons act and report. */
@RunWith(RobolectricTestRunner.class)
public class PlotlineWidgetTest {
    private BackendServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // Plotline.instance and shownStoryGroups are static, so they are reset here to keep SDK
        // state from carrying over between tests.
        Plotline.instance = null;
        PlotlineWidget.shownStoryGroups.clear();
        server = new BackendServer(0, new File("src/test/resources/plotline/widgets-backend.json"));
        server.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        Plotline.logout(activity);
        server.stop();
    }

    /**
     * Depth-first search that returns the first TextView whose text equals the given string, or
     * null if none does; buttons are found by their label because Button is a TextView.
     */
    private static TextView findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The first widget event of that kind whose `field` has `value` (widgets of earlier tests may still report). */
    private JSONObject widgetEvent(String event, String field, String value) {
        // Requests are scanned in arrival order, so when several match, the earliest is returned.
        // optString gives an empty string for a missing field, which matches only an empty value.
        for (JSONObject body : server.requests("/v1/widgets/event")) {
            if (event.equals(body.optString("event")) && value.equals(body.optString(field))) {
                return body;
            }
        }
        return null;
    }

    @Test
    public void widgetRendersItsDataAndItsButtonsActAndReport() throws Exception {
        int[] size = new int[2];
        LinearLayout screen = new LinearLayout(activity);
        // The size callback records the last width and height; these tests treat a positive height
        // as rendered and 0x0 as nothing shown.
        PlotlineWidget widget = new PlotlineWidget(activity, "home_banner", (w, h) -> { size[0] = w; size[1] = h; });
        screen.addView(widget);
        activity.setContentView(screen);

        AtomicReference<HashMap<String, String>> redirect = new AtomicReference<>();
        // Registered before any click so that the map sent by the "Tell app" button is captured
        // through redirect.set.
        Plotline.setPlotlineRedirectListener(redirect::set);
        Plotline.init(activity, "demo-key", "user-1", server.endpoint());
        // Rendering happens after init, so the test waits for both the text and a reported height
        // above zero.
        PlotlineEngineTest.await("widget shown", () -> findText(widget, "Hello from the widget") != null && size[1] > 0);
        PlotlineEngineTest.await("show event", () -> widgetEvent("show", "stepId", "banner") != null);
        assertEquals("w1", widgetEvent("show", "stepId", "banner").getString("widgetId"));

        // Each button's effect is checked right after its click: the clipboard, the started
        // ACTION_VIEW intent, the listener's map, and the backend's attributes.
        findText(widget, "Copy code").performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("SAVE10", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        findText(widget, "Open").performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.org/offer", opened.getDataString());

        findText(widget, "Tell app").performClick();
        assertEquals("offers", redirect.get().get("screen"));

        findText(widget, "Join").performClick();
        // Join changes a user attribute, which is seen only at the server, so the test polls for
        // it.
        PlotlineEngineTest.await("attributes", () -> "gold".equals(server.attributes().optString("plan")));

        findText(widget, "Claim").performClick();
        // Only the REWARD click is awaited; the COPY_TEXT, CALLBACK and REDIRECT events are then
        // looked up without waiting.
        PlotlineEngineTest.await("click events", () -> widgetEvent("click", "actionType", "REWARD") != null);
        assertEquals("50", widgetEvent("click", "actionType", "REWARD").getString("customValue"));
        assertTrue(widgetEvent("click", "actionType", "CALLBACK") != null);
        JSONObject copy = widgetEvent("click", "actionType", "COPY_TEXT");
        assertEquals("w1", copy.getString("widgetId"));
        assertEquals("copy", copy.getString("actionId"));
        assertTrue(widgetEvent("click", "actionType", "REDIRECT") != null);
    }

    @Test
    public void storiesWidgetShowsItsHeaderAndTheStoryRail() throws Exception {
        int[] size = new int[2];
        PlotlineWidget widget = new PlotlineWidget(activity, "stories_slot", (w, h) -> { size[0] = w; size[1] = h; });
        activity.setContentView(widget);
        Plotline.init(activity, "demo-key", "user-1", server.endpoint());
        PlotlineEngineTest.await("stories shown", () -> findText(widget, "Stories for you") != null && size[1] > 0);
        // The widget is the content root, so child 0 is its content layout and child 1 of that is
        // the story rail.
        LinearLayout content = (LinearLayout) widget.getChildAt(0);
        StoriesRecyclerView rail = (StoriesRecyclerView) content.getChildAt(1);
        assertEquals(2, rail.getAdapter().getItemCount());
        // storyIds is copied into a TreeSet so the check ignores order and duplicates.
        assertEquals(Arrays.asList("g1", "g2"), new ArrayList<>(new TreeSet<>(widget.storyIds)));
        // Padding from the layout, dp top, right, bottom, left.
        assertEquals((int) DimensUtils.dpToPx(16), content.getPaddingLeft());
        PlotlineEngineTest.await("story group shown", () -> {
            // A story group's show event carries STORY_GROUP in its widgetId field and the slot id
            // in stepId.
            JSONObject shown = widgetEvent("show", "widgetId", "STORY_GROUP");
            return shown != null && "stories_slot".equals(shown.optString("stepId"));
        });
    }

    @Test
    public void refreshingWidgetChecksForChangesOncePerIntervalAfterReloads() throws Exception {
        int[] ticks = new int[1];
        // The subclass counts intervalFunction calls instead of running the refresh check.
        PlotlineWidget widget = new PlotlineWidget(activity, "refresh_slot", null) {
            @Override
            public void intervalFunction(int refreshIntervalMillis) {
                ticks[0]++;
            }
        };
        activity.setContentView(widget);
        Plotline.init(activity, "demo-key", "user-1", server.endpoint());
        PlotlineEngineTest.await("widget shown", () -> findText(widget, "Live score") != null);
        TextView shown = findText(widget, "Live score");
        // A reload, as the ready callback or a changed widget makes, renders the widget again.
        widget.reload();
        // A re-render is detected by identity: the newly found TextView must be a different object
        // from the one found before reload.
        PlotlineEngineTest.await("widget shown again", () -> findText(widget, "Live score") != shown);
        // After two renders, 60 s of main-looper time must produce exactly one tick, so reloading
        // must not leave a second interval running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60000));
        assertEquals(1, ticks[0]);
    }

    @Test
    public void widgetWhoseAnimationCannotLoadShowsNothing() throws Exception {
        List<String> sizes = new java.util.ArrayList<>();
        PlotlineWidget widget = new PlotlineWidget(activity, "broken_slot", (w, h) -> sizes.add(w + "x" + h));
        activity.setContentView(widget);
        Plotline.init(activity, "demo-key", "user-1", server.endpoint());
        // First nothing is stored; then the stored step's animation fails to load.
        PlotlineEngineTest.await("failed load reported", () -> sizes.size() >= 2);
        assertEquals("0x0", sizes.get(1));
        assertEquals(null, widget.widgetId);
        assertEquals(0, widget.getChildCount());
        assertTrue(widgetEvent("show", "stepId", "anim") == null);
    }

    @Test
    public void widgetWithoutDataShowsNothing() throws Exception {
        // Starts at -1 so that a 0x0 report can be told apart from no report at all.
        int[] size = {-1, -1};
        PlotlineWidget widget = new PlotlineWidget(activity, "unknown_slot", (w, h) -> { size[0] = w; size[1] = h; });
        activity.setContentView(widget);
        Plotline.init(activity, "demo-key", "user-1", server.endpoint());
        PlotlineEngineTest.await("empty widget reported", () -> size[0] == 0 && size[1] == 0);
        assertEquals(0, widget.getChildCount());
        assertEquals(null, widget.widgetId);
    }
}
