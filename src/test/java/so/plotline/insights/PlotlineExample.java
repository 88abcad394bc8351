/*
 * Runs the SDK end to end against a local backend server under Robolectric and prints what
 * happened instead of asserting it. The server is started from the stub data file, and the SDK is
 * initialised from a real activity with the server's endpoint. Each later step waits through
 * waitFor until the SDK's asynchronous work shows up on the main looper. At the end it prints the
 * server's request log and the texts of the latest dialog, and the server is stopped in a finally
 * block even if a step throws.
 */
package so.plotline.insights;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import plotline.backend.BackendServer;

/**
 * THE SDK EXAMPLE: the host app's part, under Robolectric. Starts the backend stand-in, inits the
 * SDK from an activity, identifies the user, tracks an event that a campaign of the data file
 * triggers, and prints the request log and what the SDK showed.
 * Run: mvn -B test -Dtest=PlotlineExample
 */
@RunWith(RobolectricTestRunner.class)
public class PlotlineExample {
    @Test
    public void run() throws Exception {
        BackendServer server = new BackendServer(0, new File("stubs/plotline/backend/plotline-backend.json"));
        server.start();
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            // init gets server.endpoint(), so every request the SDK makes reaches this server and
            // appears in requestLog below.
            Plotline.init(activity, "demo-key", "user-1", server.endpoint());
            Plotline.identify(new JSONObject().put("name", "Asha").put("plan", "vip"));
            // The callback only prints, so its line has no fixed place in the output relative to
            // the request log.
            Plotline.whenFeatureFlagsLoaded(() ->
                    System.out.println("Feature flag new_checkout: " + Plotline.isFeatureEnabled("new_checkout")
                            + " variant " + Plotline.getFeatureFlag("new_checkout")));
            // track is called only after getInitialized turns true.
            waitFor(() -> Plotline.getInstance().getInitialized());
            Plotline.track("Purchase", new JSONObject().put("amount", 150));
            // waitFor never throws, so if no dialog appears within the wait the run still
            // continues and prints "nothing".
            waitFor(() -> ShadowDialog.getLatestDialog() != null);

            System.out.println("Requests the SDK made:");
            for (String line : server.requestLog()) System.out.println("  " + line);
            Dialog shown = ShadowDialog.getLatestDialog();
            System.out.println("Shown: " + (shown == null ? "nothing" : shown.getClass().getSimpleName()
                    + " with texts " + texts(shown.getWindow().getDecorView(), new StringBuilder())));
        } finally {
            server.stop();
        }
    }

    /**
     * Polls up to 250 times, sleeping 20 ms and then running the tasks queued on the main looper
     * each round, so it gives up silently after about 5 seconds. The idle call is what lets work
     * posted to the main thread, such as showing a dialog, run during the wait.
     */
    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Depth-first walk that appends each TextView's text in brackets in tree order, threading one
     * builder through the recursion; a layout holding a title and a button gives
     * "[title][button]", since Button is a TextView.
     */
    private static StringBuilder texts(View view, StringBuilder out) {
        if (view instanceof TextView) out.append('[').append(((TextView) view).getText()).append(']');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }
}
