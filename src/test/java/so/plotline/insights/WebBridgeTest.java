/*
 * Exercises, under Robolectric, the JavaScript bridge that Plotline.setWebView attaches to a
 * WebView, and the registry of Compose coordinates. Each test starts from a freshly initialised
 * SDK that talks to a local BackendServer loaded from the JSON data file, with a WebView as the
 * activity's content. To play the page, a test calls the SDK's position callback, reads the
 * request id from the last script loaded into the WebView, and then answers by calling the
 * registered PlotlineNative object directly with that id. The main looper is idled between these
 * steps so that queued work runs before results are read.
 */
package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static so.plotline.insights.PlotlineEngineTest.await;

import android.app.Activity;
import android.graphics.RectF;
import android.os.Looper;
import android.webkit.WebView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import plotline.backend.BackendServer;
import so.plotline.insights.FlowViews.DimensUtils;
import so.plotline.insights.FlowViews.ElementSearchObject;
import so.plotline.insights.FlowViews.PlotlineInternal;
import so.plotline.insights.Helpers.PlotlineWebBridge;
import so.plotline.insights.Models.ViewPosition;

/** Plotline.setWebView installs the bridge; elements of the page are found through its JS calls. */
@RunWith(RobolectricTestRunner.class)
public class WebBridgeTest {
    private BackendServer server;
    private Activity activity;
    private WebView web;
    private PlotlineWebBridge.JsBridge page;

    @Before
    public void setUp() throws Exception {
        // Both singletons are cleared so that init and setWebView build them from scratch rather
        // than reusing an earlier test's.
        Plotline.instance = null;
        PlotlineWebBridge.instance = null;
        // Port 0 lets the OS pick a free port, and endpoint() later reports the port actually
        // bound.
        server = new BackendServer(0, new File("stubs/plotline/backend/plotline-backend.json"));
        server.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Plotline.init(activity, "demo-key", "user-1", server.endpoint());
        // The bridge is set up only after init has finished, so the test blocks until
        // getInitialized() turns true.
        await("init", () -> Plotline.getInstance().getInitialized());
        web = new WebView(activity);
        activity.setContentView(web);
        Plotline.setWebView(web, activity);
        // Robolectric's shadow returns the object registered on the WebView under this name; the
        // tests call it to act as the page's script.
        page = (PlotlineWebBridge.JsBridge) shadowOf(web).getJavascriptInterface("PlotlineNative");
        // Makes the SDK's current page the page the bridge recorded for this WebView.
        Plotline.getInstance().setCurrentPage(PlotlineWebBridge.getInstance().currentPage);
    }

    @After
    public void tearDown() {
        PlotlineWebBridge.instance = null;
        Plotline.logout(activity);
        server.stop();
    }

    /** The id the injected script answers with. */
    private String lastRequestId(String call) {
        // The script is loaded through queued work, so the looper must run before the last loaded
        // URL is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Matches the call name, an opening parenthesis, digits with or without quotes, then a
        // comma, so "viewPosition('7', ..." gives "7". The call name is put into the pattern
        // unescaped.
        Matcher m = Pattern.compile(call + "\\('?(\\d+)'?, ").matcher(shadowOf(web).getLastLoadedUrl());
        assertTrue(m.find());
        return m.group(1);
    }

    @Test
    public void elementOfThePageIsFoundThroughTheBridge() throws Exception {
        assertTrue(PlotlineWebBridge.isActiveOnCurrentPage());
        List<ViewPosition> found = new ArrayList<>();
        PlotlineInternal.getInstance().getPositionCallback()
                .getViewPosition(activity, "shop.example", "buy", null, found::add);
        String id = lastRequestId("viewPosition");
        String js = shadowOf(web).getLastLoadedUrl();
        assertTrue(js.contains("document.getElementById('buy')"));
        // The page reports the element's box as JSON; the id ties the answer to the request it
        // answers.
        page.viewPosition(id, "{\"x\":10,\"y\":20,\"width\":100,\"height\":40}");
        shadowOf(Looper.getMainLooper()).idle();
        float d = DimensUtils.dpToPx(1);
        // The test expects each value to be scaled by one dp in pixels and truncated to an int,
        // with right and bottom built from the truncated parts. For example, with d = 1.5 this
        // gives left 15, top 30, right 15 + 150 = 165 and bottom 30 + 60 = 90.
        RectF expected = new RectF((int) (10 * d), (int) (20 * d), (int) (10 * d) + (int) (100 * d), (int) (20 * d) + (int) (40 * d));
        assertEquals(expected, found.get(0).bounds);

        // An element the page does not show is reported as not found.
        PlotlineInternal.getInstance().getPositionCallback()
                .getViewPosition(activity, "shop.example", "gone", null, found::add);
        // An empty answer stands for "no such element", and the callback is expected to receive
        // null.
        page.viewPosition(lastRequestId("viewPosition"), "");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(found.get(1));

        // A presence check adds what the page reports.
        ElementSearchObject search = new ElementSearchObject("flow-1", "a:shop", "shop.example", "buy", null, null);
        List<List<ElementSearchObject>> present = new ArrayList<>();
        List<ElementSearchObject> asked = new ArrayList<>();
        asked.add(search);
        PlotlineInternal.getInstance().getPositionCallback().areViewsPresent(activity, asked, present::add);
        // The page answers with an array holding the same search object, which the callback is
        // expected to pass back as found.
        page.areViewsPresentJS(lastRequestId("areViewsPresentJS"), "[" + search.toJSON() + "]");
        assertEquals("buy", present.get(0).get(0).clientElementId);
    }

    @Test
    public void requestsThePageNeverAnsweredDoNotBlockLaterOnes() throws Exception {
        List<ViewPosition> found = new ArrayList<>();
        // The page navigates away before it answers eleven requests.
        for (int i = 0; i < 11; i++) {
            PlotlineInternal.getInstance().getPositionCallback()
                    .getViewPosition(activity, "shop.example", "buy", null, found::add);
        }
        // This advances the looper clock ten seconds with none of the eleven requests answered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        PlotlineInternal.getInstance().getPositionCallback()
                .getViewPosition(activity, "shop.example", "pay", null, found::add);
        String id = lastRequestId("viewPosition");
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("document.getElementById('pay')"));
        page.viewPosition(id, "");
        shadowOf(Looper.getMainLooper()).idle();
        // Only the answered "pay" request reached the callback, so the eleven unanswered ones
        // produced no entries, not even null.
        assertEquals(1, found.size());
    }

    @Test
    public void pageCallsReachTheSdk() throws Exception {
        page.identify("{\"plan\":\"web\"}");
        await("attributes", () -> "web".equals(server.attributes().optString("plan")));
        // A body that is not JSON must be absorbed without throwing.
        page.identify("not json");
        assertEquals(Plotline.getInstance().getStudyShown(), page.isPlotlineVisible());
        // Detaching makes the bridge inactive.
        Plotline.setWebView(null);
        assertTrue(!PlotlineWebBridge.isActiveOnCurrentPage());
    }

    @Test
    public void composeCoordinatesAreFoundUntilRemoved() throws Exception {
        Plotline.getInstance().setCurrentPage("a:Compose");
        RectF rect = new RectF(10, 20, 110, 60);
        Plotline.addComposeCoordinates("pay", rect);
        Plotline.addComposeWidget("banner");
        assertTrue(Plotline.getInstance().getComposeWidgets().contains("banner"));
        // Coordinates still moving (updated within 500 ms) are not used yet.
        Thread.sleep(600);
        List<ViewPosition> found = new ArrayList<>();
        PlotlineInternal.getInstance().getPositionCallback().getViewPosition(activity, "", "pay", null, found::add);
        // Compose bounds come back exactly as given, with no dp scaling, unlike the web path.
        assertEquals(rect, found.get(0).bounds);

        Plotline.removeComposeCoordinates("pay");
        PlotlineInternal.getInstance().getPositionCallback().getViewPosition(activity, "", "pay", null, found::add);
        assertNull(found.get(1));
        // While Plotline is disabled, coordinates are not taken.
        Plotline.setShouldDisablePlotline(true);
        Plotline.addComposeCoordinates("pay", rect);
        Plotline.setShouldDisablePlotline(false);
        // Coordinates added while disabled stay absent even after Plotline is enabled again.
        assertTrue(Plotline.getInstance().getComposeCoordinates().isEmpty());
    }
}
