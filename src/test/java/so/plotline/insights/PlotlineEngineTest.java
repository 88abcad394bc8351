/*
 * Drives the SDK's public API end to end against a local BackendServer that answers from a JSON
 * file. It covers init and feature flags, identify, metric and batched events, campaign triggers
 * that show flows, journeys, decision flows, page and element tracking, coachmarks, widgets, the
 * test-user button, logout and fallback to stored config. Replies arrive off the main thread and
 * post UI work, so most checks poll through await, which runs the main looper between tries.
 * server.requests(path) returns the recorded request bodies, which show what the SDK sent.
 */
package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import plotline.backend.BackendServer;
import so.plotline.insights.FlowViews.BottomSheetViews.BottomSheetFlowDialog;
import so.plotline.insights.FlowViews.CoachmarkViews.CoachmarkView;
import so.plotline.insights.FlowViews.ModalView.FlowModalDialog;

/** The SDK's public API against the backend stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class PlotlineEngineTest {
    private BackendServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // Clears the singleton so each test starts before any init.
        Plotline.instance = null;
        // 0 as the port, with responses read from the JSON file; tests reach it through
        // server.endpoint().
        server = new BackendServer(0, new File("stubs/plotline/backend/plotline-backend.json"));
        server.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Dismisses whatever study a test left active, before logout clears the identity.
        ActivityCallback.dismissActiveStudy();
        Plotline.logout(activity);
        // serverDownFallsBackToStoredConfig stops the server itself and sets it to null.
        if (server != null) server.stop();
    }

    /**
     * Tries up to 250 times, 20 ms apart, so about 5 s of sleeping in all. The main looper is run
     * before each check so posted UI work can make the condition true. PlotlineControlsTest
     * imports it statically.
     */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    private void init() throws InterruptedException {
        Plotline.init(activity, "demo-key", "user-1", server.endpoint());
        // Init counts as done only when both the config and the feature flags have loaded; tests
        // that read flags need both.
        await("init", () -> Plotline.getInstance().getInitialized() && Plotline.getInstance().getIsFeatureFlagsLoaded());
    }

    /**
     * Depth-first search for a TextView, including buttons, whose text equals the argument
     * exactly. It returns the first match, or null.
     */
    static View findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static boolean hasText(View view, String text) {
        return findText(view, text) != null;
    }

    @Test
    public void initLoadsConfigAndFeatureFlags() throws Exception {
        AtomicInteger loaded = new AtomicInteger();
        // Registered before init, so it must fire exactly once when the flags load.
        Plotline.whenFeatureFlagsLoaded(loaded::incrementAndGet);
        init();
        assertEquals(1, loaded.get());
        assertEquals("ALL", Plotline.getInstance().getMetricEventsType());
        assertTrue(Plotline.getInstance().getFlowStore().flowsById.containsKey("flow-welcome"));
        // flow-welcome is listed after init, but no steps are held for it yet.
        assertTrue(Plotline.getInstance().getFlowStore().flowsById.get("flow-welcome").steps.isEmpty());
        assertTrue(Plotline.isFeatureEnabled("new_checkout"));
        assertEquals("B", Plotline.getFeatureFlag("new_checkout"));
        assertEquals("green", new JSONObject(Plotline.getFeatureFlagPayload("new_checkout")).getString("color"));
        assertFalse(Plotline.isFeatureEnabled("old_banner"));
        assertEquals("user-1", server.requests("/v1/init").get(0).getString("userId"));
        // A listener set after loading runs at once.
        Plotline.setOnFeatureFlagsLoadedListener(loaded::incrementAndGet);
        // A listener set after loading is called right away, taking the count from 1 to 2.
        await("listener", () -> loaded.get() == 2);
    }

    @Test
    public void wrongApiKeyLeavesSdkUninitialized() throws Exception {
        Plotline.init(activity, "bad-key", "user-1", server.endpoint());
        // Waits until the refused init request has reached the server. The sleep and idle then let
        // the reply be handled before the assert.
        await("init request", () -> !server.requests("/v1/init").isEmpty());
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Plotline.getInstance().getInitialized());
        // Events tracked meanwhile wait for init.
        Plotline.track("Purchase");
        // Without init, a tracked event stays in the pre-init queue, which then holds exactly one
        // entry.
        assertEquals(1, Plotline.getInstance().getPreInitEvents().size());
    }

    @Test
    public void identifyBeforeAndAfterInitSendsAttributes() throws Exception {
        Plotline.identify(new JSONObject().put("plan", "basic"));
        init();
        // Attributes identified before init are still sent once init has finished.
        await("pre-init attributes", () -> "basic".equals(server.attributes().optString("plan")));
        Plotline.identify(new JSONObject().put("city", "Pune"));
        await("attributes", () -> "Pune".equals(server.attributes().optString("city")));
    }

    @Test
    public void trackSendsMetricsAndUploadsStoredEventsInABatch() throws Exception {
        init();
        Plotline.track("Purchase", new JSONObject().put("amount", 20));
        Plotline.track("Screen Viewed");
        // "Purchase" is a metric event, sent at once; the other is stored for the batch.
        await("metric", () -> !server.requests("/v1/metrics").isEmpty());
        // The metric event is the first and only entry of the first metrics request.
        assertEquals("Purchase", server.requests("/v1/metrics").get(0).getJSONArray("events").getJSONObject(0).getString("eventName"));
        // The flush runs on the uploader's thread after the store.
        Plotline.getInstance().getEventsBatchUploader().flushAsync();
        await("batch", () -> !server.requests("/v1/events").isEmpty());
        JSONObject batched = server.requests("/v1/events").get(0).getJSONArray("events").getJSONObject(0);
        assertEquals("Screen Viewed", batched.getString("eventName"));
        // Batched events carry a timestamp, since they are sent later than they happened.
        assertTrue(batched.has("timestamp"));
    }

    @Test
    public void eventWithMatchingCampaignShowsItsFlow() throws Exception {
        init();
        // An amount of 150 meets the campaign's filter, which the 50 in
        // eventWithoutCampaignOrFailingFilterShowsNothing does not.
        Plotline.track("Purchase", new JSONObject().put("amount", 150));
        await("flow shown", () -> ShadowDialog.getLatestDialog() instanceof FlowModalDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(hasText(dialog.getWindow().getDecorView(), "Thanks for your big order!"));
        JSONObject trigger = server.requests("/v1/campaigns/trigger").get(0);
        assertEquals("Purchase", trigger.getString("eventName"));
        // The trigger request names the event and the matching campaign's id.
        assertEquals("flow-welcome", trigger.getJSONArray("campaigns").getJSONObject(0).getString("id"));
        assertTrue(Plotline.isPlotlineVisible());
        await("show reported", () -> !server.requests("/v1/flows/event").isEmpty());
        // Showing the flow is reported first, with type "show".
        assertEquals("show", server.requests("/v1/flows/event").get(0).getString("type"));
        // The step's END button is reported as a click and ends the flow.
        findText(dialog.getWindow().getDecorView(), "OK").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(Plotline.isPlotlineVisible());
        // The click is the second flow event, and its value is "ok".
        await("click reported", () -> server.requests("/v1/flows/event").size() == 2);
        assertEquals("ok", server.requests("/v1/flows/event").get(1).getString("value"));
    }

    @Test
    public void journeyHandsOutItsNextFlowOnItsEvent() throws Exception {
        init();
        Plotline.track("Signed Up");
        // Signing up enters journey j1 and holds flow-j1 as pending, without showing it.
        await("journey entered", () -> "flow-j1".equals(Plotline.getInstance().getFlowStore().pendingFlowId));
        assertEquals("j1", Plotline.getInstance().getJourneyStore().currentJourneyId);
        Plotline.track("Checkout Started");
        await("journey flow shown", () -> ShadowDialog.getLatestDialog() instanceof FlowModalDialog);
        assertTrue(hasText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Welcome to checkout"));
        // Once its event shows the pending flow, the pending id is cleared.
        assertNull(Plotline.getInstance().getFlowStore().pendingFlowId);
    }

    @Test
    public void decisionFlowIsReportedYesOnceItsConditionEventsAreTracked() throws Exception {
        init();
        Plotline.track("Subscribed");
        Plotline.track("Trial Started");
        // The two events queue the decision flow; it is not reported until evaluated.
        await("decision queued", () -> !Plotline.getInstance().getDecisionTask().flows.isEmpty());
        // The periodic run, done at once (off the main thread: it reads the event counts).
        java.util.concurrent.Executors.newSingleThreadExecutor().submit(() -> Plotline.getInstance().getDecisionTask().evaluateFlows()).get();
        await("decision reported", () -> server.responses().length() == 1);
        JSONObject decision = server.responses().getJSONObject(0);
        assertEquals("trial-converted", decision.getString("reportKey"));
        assertEquals("yes", decision.getString("value"));
        // A reported decision flow is removed from the queue.
        assertTrue(Plotline.getInstance().getDecisionTask().flows.isEmpty());
    }

    @Test
    public void eventWithoutCampaignOrFailingFilterShowsNothing() throws Exception {
        init();
        // amount 50 does not make "Big Purchase"; "Cart Viewed" needs the plan attribute to be vip.
        Plotline.identify(new JSONObject().put("plan", "basic"));
        Plotline.track("Purchase", new JSONObject().put("amount", 50));
        Plotline.track("Cart Viewed");
        // Waits for the metrics request, then 300 ms more, so that a trigger request would have
        // had time to appear.
        await("metric", () -> !server.requests("/v1/metrics").isEmpty());
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(server.requests("/v1/campaigns/trigger").isEmpty());
        assertNull(ShadowDialog.getLatestDialog());

        // With plan set to vip, the same Cart Viewed event passes its filter and shows a bottom
        // sheet.
        Plotline.identify(new JSONObject().put("plan", "vip"));
        Plotline.track("Cart Viewed");
        await("vip flow", () -> ShadowDialog.getLatestDialog() instanceof BottomSheetFlowDialog);
    }

    @Test
    public void trackPageFindsTheElementAndShowsItsFlow() throws Exception {
        android.widget.Button buy = new android.widget.Button(activity);
        buy.setText("Buy");
        // The page flow's element is found through this tag.
        buy.setTag("buy_button");
        activity.setContentView(buy);
        init();
        Plotline.trackPage("Home", activity);
        await("page flow shown", () -> ShadowDialog.getLatestDialog() instanceof FlowModalDialog);
        assertTrue(hasText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Tap Buy to order"));
        // The trigger request names the page flow's campaign.
        assertEquals("flow-page", server.requests("/v1/campaigns/trigger").get(0).getJSONArray("campaigns").getJSONObject(0).getString("id"));
    }

    @Test
    public void coachmarkStepShowsAtItsAnchorAndATapEndsIt() throws Exception {
        android.widget.Button cart = new android.widget.Button(activity);
        cart.setTag("cart_button");
        activity.setContentView(cart, new ViewGroup.LayoutParams(200, 100));
        init();
        Plotline.track("Help Opened");
        // Help Opened makes a coachmark step current, but it only appears once a page is tracked.
        await("coachmark step", () -> Plotline.getInstance().getFlowStore().getCurrentStep() != null);
        Plotline.trackPage("Shop", activity);
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // The coachmark is added on top of the decor view, as its last child.
        await("coachmark shown", () -> decor.getChildAt(decor.getChildCount() - 1) instanceof CoachmarkView);
        CoachmarkView coachmark = (CoachmarkView) decor.getChildAt(decor.getChildCount() - 1);
        assertEquals(200, coachmark.builder.getAnchorRect().width());
        // Moves the looper clock 100 ms forward so delayed layout work runs before positions are
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        // The title and body stand below the anchor, which is at the top.
        assertEquals(coachmark.builder.getAnchorRect().bottom, ((View) findText(coachmark, "Your cart").getParent()).getTop());
        assertTrue(hasText(coachmark, "Tap to see what you picked"));
        assertTrue(Plotline.isPlotlineVisible());
        await("show reported", () -> !server.requests("/v1/flows/event").isEmpty());
        // The show report names the coachmark's item id.
        assertEquals("cart-tip-1", server.requests("/v1/flows/event").get(0).getString("itemId"));
        coachmark.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A tap removes the coachmark from the decor view and clears the current step.
        assertNull(coachmark.getParent());
        assertFalse(Plotline.isPlotlineVisible());
        assertNull(Plotline.getInstance().getFlowStore().getCurrentStep());
    }

    @Test
    public void trackedEventUpdatesTheShownWidget() throws Exception {
        PlotlineWidget widget = new PlotlineWidget(activity, "home_banner");
        activity.setContentView(widget);
        init();
        // The widget fills itself after init, with no event tracked.
        await("widget shown", () -> hasText(widget, "Hello from the widget"));
        Plotline.track("Purchase", new JSONObject().put("amount", 20));
        // A tracked Purchase replaces the widget's content.
        await("widget updated", () -> hasText(widget, "Thanks for your order"));
    }

    @Test
    public void testUserGetsTheTestSessionButtonOnEachActivity() throws Exception {
        init();
        assertNull(ShadowDialog.getLatestDialog());
        Plotline.getInstance().setIsTestUser(true);
        Activity next = Robolectric.buildActivity(Activity.class).setup().get();
        // After becoming a test user, each new activity gets the floating test-session dialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof so.plotline.insights.Modal.FloatingDialog);
        assertSame(next, so.plotline.insights.Modal.FloatingDialog.activity);
        // Clears the dialog's static instance so later tests do not find it.
        so.plotline.insights.Modal.FloatingDialog.instance = null;
    }

    @Test
    public void logoutStopsTasksAndClearsIdentity() throws Exception {
        init();
        assertNotNull(Plotline.getInstance().getEventsBatchUploader());
        Plotline.logout(activity);
        assertFalse(Plotline.getInstance().getInitialized());
        // Logout shuts down both the uploader's executor and the decision scheduler.
        assertTrue(Plotline.getInstance().getEventsBatchUploader().executor.isShutdown());
        assertTrue(Plotline.getInstance().getDecisionTask().scheduler.isShutdown());
        assertEquals("", Plotline.getInstance().getIdentityManager().getUserId());
        Plotline.track("Purchase", new JSONObject().put("amount", 150));
        // After logout, events wait for init again instead of being sent.
        assertEquals(1, Plotline.getInstance().getPreInitEvents().size());
    }

    @Test
    public void serverDownFallsBackToStoredConfig() throws Exception {
        init();
        server.stop();
        server = null;
        // Resets both flags so await can only pass through a new init.
        Plotline.getInstance().setInitialized(false);
        Plotline.getInstance().setIsFeatureFlagsLoaded(false);
        // Init without an endpoint, while no server is running, must still finish from the config
        // stored by the first init.
        Plotline.init(activity, "demo-key", "user-1");
        await("init from stored config", () -> Plotline.getInstance().getInitialized() && Plotline.getInstance().getIsFeatureFlagsLoaded());
        assertTrue(Plotline.isFeatureEnabled("new_checkout"));
    }
}
