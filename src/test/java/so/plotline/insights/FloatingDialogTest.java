/*
 * Starts a BackendServer from the stub data and a Robolectric Activity, then initializes Plotline
 * against that server and waits until widgets are stored. The test marks the user as a test user,
 * adds a refresh listener, shows the floating dialog and drags its button with a down and a move
 * touch. It checks that the window moves by the finger's offset and the position is saved, then
 * clicks cancel. The dialog must close, the test-user flag must clear, the listener must run once
 * and the server must see a session clear. tearDown logs out and stops the server.
 */
package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static so.plotline.insights.PlotlineEngineTest.await;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import plotline.backend.BackendServer;
import so.plotline.insights.Helpers.Refreshable;
import so.plotline.insights.Helpers.WeakCallbackList;
import so.plotline.insights.Modal.FloatingDialog;

/** The draggable test-user button: it moves with the finger and its cancel ends the test session. */
@RunWith(RobolectricTestRunner.class)
public class FloatingDialogTest {
    private BackendServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // Drops the previous test's Plotline so init builds a fresh instance.
        Plotline.instance = null;
        server = new BackendServer(0, new File("stubs/plotline/backend/plotline-backend.json"));
        server.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Plotline.init(activity, "demo-key", "user-1", server.endpoint());
        // Stored widgets also notify the refreshers: let that happen first.
        await("widgets", () -> !Plotline.getInstance().getWidgetsData().isEmpty());
    }

    @After
    public void tearDown() {
        Plotline.logout(activity);
        server.stop();
    }

    private static MotionEvent touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with no meta state; x and y are the event's own
        // coordinates.
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    @Test
    public void buttonDragsAndCancelEndsTheTestSession() throws Exception {
        Plotline.getInstance().setIsTestUser(true);
        AtomicInteger refreshed = new AtomicInteger();
        // Held in a local because the list keeps only a weak reference; without a strong one the
        // listener could be collected before the cancel.
        Refreshable refreshable = refreshed::incrementAndGet;
        WeakCallbackList.getInstance().addListener(new java.lang.ref.WeakReference<>(refreshable));

        FloatingDialog dialog = FloatingDialog.show(activity);
        dialog.show();
        assertTrue(FloatingDialog.isVisible());
        View button = dialog.findViewById(R.id.plotlinefloatingbutton_capture_button);

        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        int x0 = params.x;
        int y0 = params.y;
        dialog.onTouch(button, touch(MotionEvent.ACTION_DOWN, 100, 100));
        // From (100, 100) to (130, 150): the finger moves 30 right and 50 down, and the window
        // must move the same.
        dialog.onTouch(button, touch(MotionEvent.ACTION_MOVE, 130, 150));
        params = dialog.getWindow().getAttributes();
        assertEquals(x0 + 30, params.x);
        assertEquals(y0 + 50, params.y);
        // The saved position is where the window is, so a later dialog comes back to it.
        assertEquals(params.x, (int) FloatingDialog.lastX);
        assertEquals(params.y, (int) FloatingDialog.lastY);

        dialog.findViewById(R.id.plotlinefloatingbutton_cancel_button).performClick();
        // Runs what the click posted to the main thread before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(Plotline.getInstance().getIsTestUser());
        // The listener was added after setUp's wait, so this counts only the cancel's refresh.
        assertEquals(1, refreshed.get());
        // The clear request can arrive after the click returns, so it is polled.
        await("session cleared", () -> !server.requests("/v1/session/clear").isEmpty());
    }
}
