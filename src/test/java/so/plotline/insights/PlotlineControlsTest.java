/*
 * Checks the app's switches over what the SDK may show. It tracks a Purchase of 150, which the
 * JSON file served by BackendServer turns into a flow, and checks it is suppressed while step
 * types or the whole SDK are disabled. It also checks that activity-shown and scroll notifications
 * update the running instance. Each test starts from a cleared singleton and a new server, and
 * waits for init. tearDown re-enables the switches before logout.
 */
package so.plotline.insights;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static so.plotline.insights.PlotlineEngineTest.await;

import android.app.Activity;
import android.os.Looper;

import java.io.File;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import plotline.backend.BackendServer;
import so.plotline.insights.FlowViews.ModalView.FlowModalDialog;

/** The app's switches over what Plotline shows, and the overlay notifications. */
@RunWith(RobolectricTestRunner.class)
public class PlotlineControlsTest {
    private BackendServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // Clears the singleton so init builds a new instance instead of reusing the last test's.
        Plotline.instance = null;
        server = new BackendServer(0, new File("stubs/plotline/backend/plotline-backend.json"));
        server.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Passes the server's endpoint so every request from init goes to this test's server.
        Plotline.init(activity, "demo-key", "user-1", server.endpoint());
        await("init", () -> Plotline.getInstance().getInitialized());
    }

    @After
    public void tearDown() {
        // The switches are static, so they are reset here so they cannot carry into the next test.
        Plotline.enableAllCampaignTypes();
        Plotline.setShouldDisablePlotline(false);
        Plotline.logout(activity);
        server.stop();
    }

    /**
     * Absence cannot be awaited, so it waits a fixed 400 ms, runs the main looper, and asserts
     * that no dialog was ever shown.
     */
    private void bigPurchaseShowsNothing() throws Exception {
        Plotline.track("Purchase", new JSONObject().put("amount", 150));
        Thread.sleep(400);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void disabledStepTypesAndDisabledSdkShowNothingUntilEnabled() throws Exception {
        // Disabling the "FLOW" step type is enough to block the flow that this event otherwise
        // shows.
        Plotline.setDisabledStepTypes(new String[]{"FLOW"});
        bigPurchaseShowsNothing();

        Plotline.enableAllCampaignTypes();
        Plotline.setShouldDisablePlotline(true);
        assertTrue(Plotline.isPlotlineVisible());
        bigPurchaseShowsNothing();
        // While the SDK is disabled, not even the trigger request is sent.
        assertTrue(server.requests("/v1/campaigns/trigger").isEmpty());

        Plotline.setShouldDisablePlotline(false);
        assertFalse(Plotline.isPlotlineVisible());
        Plotline.track("Purchase", new JSONObject().put("amount", 150));
        // Once re-enabled, the same event shows the modal flow again.
        await("flow shown", () -> ShadowDialog.getLatestDialog() instanceof FlowModalDialog);
    }

    @Test
    public void shownActivityAndScrollAreNoted() throws Exception {
        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        Plotline.notifyActivityShown(other);
        // notifyActivityShown makes the given activity the instance's resumed activity.
        assertSame(other, Plotline.getInstance().getResumedActivity());

        Plotline.trackPage("Home", other);
        // The time is taken just before notifyScroll, so a lastScrollTime at or after it must come
        // from that call.
        long before = System.currentTimeMillis();
        Plotline.notifyScroll();
        assertTrue(Plotline.getInstance().elementSearchTask.lastScrollTime >= before);
    }
}
