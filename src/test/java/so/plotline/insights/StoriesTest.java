/*
 * Tests the story player and the thumbnail row against a backend built from the inline DATA. DATA
 * holds one stories widget with two groups: g1, whose pages are s1 and s2 (s2 has a REDIRECT
 * button), and g2, whose only page is s3. setUp writes DATA to a temporary file, starts the
 * server, initialises the SDK and waits until widget data has loaded, because showStory and the
 * row both read it. Tests open a StoryDialog, page through it or act in it, and then check the
 * dialog, the stored views read back through AsyncTaskRunner tasks, and the events recorded by the
 * server.
 */
package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static so.plotline.insights.PlotlineEngineTest.await;

import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowView;

import plotline.backend.BackendServer;
import so.plotline.insights.Database.StoriesUpdateTask;
import so.plotline.insights.Database.StoryViewTask;
import so.plotline.insights.FlowViews.Stories.StoriesAdapter;
import so.plotline.insights.FlowViews.Stories.StoriesRecyclerView;
import so.plotline.insights.Models.StoriesWidget;
import so.plotline.insights.Tasks.AsyncTaskRunner;
import so.plotline.insights.FlowViews.Stories.StoryDialog;

/** A story group opened from its id, paged, closed; the pages seen are stored and reported. */
@RunWith(RobolectricTestRunner.class)
public class StoriesTest {
    static final String DATA = "{\"apiKey\":\"demo-key\",\"config\":{\"metricEventsType\":\"ALL\",\"metricEvents\":[]},"
            + "\"studies\":[],\"flows\":[],\"journeys\":[],\"featureFlags\":[],\"widgets\":[{\"clientElementId\":\"home_stories\","
            + "\"widgetData\":{\"widgetId\":\"w-stories\",\"widgetType\":\"STORIES\",\"elementId\":\"home_stories\",\"storiesData\":{"
            + "\"config\":{\"thumbnailType\":\"THUMBNAIL_TYPE_CIRCLE\"},\"stories\":["
            + "{\"id\":\"g1\",\"title\":\"Offers\",\"items\":[{\"id\":\"s1\",\"duration\":3000},{\"id\":\"s2\",\"duration\":3000,"
            + "\"element\":{\"type\":\"CONTAINER\",\"children\":[{\"id\":\"shop\",\"type\":\"BUTTON\",\"content\":\"Shop\","
            + "\"action\":{\"id\":\"shop\",\"type\":\"REDIRECT\",\"value\":\"https://shop.example/sale\",\"platform\":\"ANDROID\"}}]}}]},"
            + "{\"id\":\"g2\",\"title\":\"News\",\"items\":[{\"id\":\"s3\",\"duration\":3000}]}]}}}]}";

    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private BackendServer server;
    private FragmentActivity activity;

    @Before
    public void setUp() throws Exception {
        // The player slides in with a view animation on its window's decor view; Robolectric's
        // own animation runner walks up to a ViewRootImpl and fails there.
        ShadowView.setUseRealViewAnimations(true);
        // The static instance is cleared so that init builds a fresh SDK for each test.
        Plotline.instance = null;
        File data = folder.newFile("backend.json");
        Files.write(data.toPath(), DATA.getBytes("UTF-8"));
        server = new BackendServer(0, data);
        server.start();
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Plotline.init(activity, "demo-key", "user-1", server.endpoint());
        await("widgets", () -> !Plotline.getInstance().getWidgetsData().isEmpty());
    }

    @After
    public void tearDown() {
        // The real-animation switch is static, so it is turned back off to keep it from affecting
        // other tests.
        ShadowView.setUseRealViewAnimations(false);
        Plotline.logout(activity);
        server.stop();
    }

    private StoryDialog open(String storyId, String groupId) throws Exception {
        Plotline.showStory(activity, storyId, groupId);
        // Showing happens later, so the test waits until the latest dialog is a StoryDialog that
        // is actually showing, not just created.
        await("story shown", () -> ShadowDialog.getLatestDialog() instanceof StoryDialog && ShadowDialog.getLatestDialog().isShowing());
        return (StoryDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Reads the group and page ids from the latest dialog, for example "g1/s2".
     */
    private String shown() {
        return ((StoryDialog) ShadowDialog.getLatestDialog()).currentFlow().id + "/"
                + ((StoryDialog) ShadowDialog.getLatestDialog()).currentStory().id;
    }

    @Test
    public void storyGroupOpensPagesAndClosesWithItsViewsStored() throws Exception {
        StoryDialog dialog = open("s2", "g1");
        assertEquals("g1/s2", shown());
        // While the player is open the SDK's disable flag is set; closing the player must clear it
        // again.
        assertTrue(Plotline.getInstance().getShouldDisablePlotline());
        // There is one progress segment per page of the open group, and g1 has two.
        assertEquals(2, dialog.progressContainer.getChildCount());

        dialog.nextPage(); // past the last page of g1: the next group
        assertEquals("g2/s3", shown());
        dialog.previousPage(); // before the first page of g2: back to g1
        assertEquals("g1/s1", shown());
        // Within a group, next and previous move one page at a time.
        dialog.nextPage();
        assertEquals("g1/s2", shown());
        dialog.previousPage();
        assertEquals("g1/s1", shown());

        dialog.findViewById(R.id.iv_close_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(Plotline.getInstance().getShouldDisablePlotline());

        // The seen pages as the thumbnail row reads them back.
        Thread.sleep(300);
        // The sleep gives the background view-store tasks time to write before they are read back.
        AtomicReference<Map<String, Integer>> seen = new AtomicReference<>();
        AsyncTaskRunner.executeTask(new StoriesUpdateTask(dialog.flows, seen::set));
        await("views read", () -> seen.get() != null);
        assertEquals(2, seen.get().size());
        // Each group has one stored entry holding a page index; g2's is 0 because s3 is its only
        // page.
        assertEquals(0, (int) seen.get().get("g2"));
        // Waits for at least six story events, then requires the first to be a show and s2, g1's
        // final page, to be reported with isLast true.
        await("shows reported", () -> server.requests("/v1/stories/event").size() >= 6);
        List<JSONObject> events = server.requests("/v1/stories/event");
        assertEquals("show", events.get(0).getString("event"));
        boolean lastOfG1 = false;
        // The loop keeps overwriting lastOfG1, so the result is isLast from the final event about
        // s2.
        for (JSONObject e : events) {
            if (e.getString("storyId").equals("s2")) lastOfG1 = e.getBoolean("isLast");
        }
        assertTrue(lastOfG1);
    }

    @Test
    public void storyActionRedirectsAndCloses() throws Exception {
        StoryDialog dialog = open("s2", "g1");
        // executeAction runs the current page's action, here s2's REDIRECT to the shop address,
        // and closes the player.
        dialog.executeAction();
        assertFalse(dialog.isShowing());
        Intent redirect = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://shop.example/sale", redirect.getDataString());
        await("click reported", () -> {
            for (JSONObject e : server.requests("/v1/stories/event")) {
                // Only the first click event decides the result: its value must be the action id
                // shop.
                if (e.optString("event").equals("click")) return e.optString("value").equals("shop");
            }
            return false;
        });
        // an unknown group opens nothing
        Plotline.showStory(activity, "s9", "g9");
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // The latest dialog is still the player closed above; no new showing dialog appears for
        // the unknown group.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void thumbnailRowPutsSeenGroupsLastAndOpensOnTap() throws Exception {
        // g1's last page was seen before.
        AsyncTaskRunner.executeTask(new StoryViewTask("g1", 1));
        // The sleep lets the stored view be written before the row reads the seen views.
        Thread.sleep(300);
        // The model is built from the raw widgetData of the first widget in the list.
        StoriesWidget widget = new StoriesWidget(new JSONObject(Plotline.getInstance().getWidgetsData().get(0).widgetData));
        StoriesRecyclerView row = new StoriesRecyclerView(activity, widget);
        activity.setContentView(row);
        StoriesAdapter adapter = (StoriesAdapter) row.getAdapter();
        // g1 appearing in positions shows that the seen views have been read and applied, leaving
        // unseen g2 first and seen g1 last.
        await("sorted", () -> adapter.positions.containsKey("g1"));
        assertEquals("g2", adapter.stories.get(0).id);
        assertEquals("g1", adapter.stories.get(1).id);

        shadowOf(Looper.getMainLooper()).idle();
        // Tapping the first thumbnail opens g2 at its first page, s3.
        row.findViewHolderForAdapterPosition(0).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof StoryDialog);
        assertEquals("g2/s3", shown());
    }
}
