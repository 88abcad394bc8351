/*
 * Registered as activity lifecycle callbacks, it keeps a weak reference to the activity that is
 * currently resumed. It passes resume and pause on to listeners that are also held weakly, so it
 * keeps neither activities nor listeners alive. Callers read the resumed activity or its visible
 * fragments to decide where to show content. The static helpers cancel pending triggers, dismiss a
 * shown study and show the test-user button.
 */
package so.plotline.insights;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Modal.FloatingDialog;
import so.plotline.insights.Tasks.DelayedTask;

/**
 * Follows the host's activities: which one is resumed (where steps and studies are shown), and the
 * views' resume and pause callbacks.
 */
public class ActivityCallback implements Application.ActivityLifecycleCallbacks {
    /**
     * Starts empty, so getResumedActivity returns null until an activity resumes or
     * onActivityShown is called.
     */
    private WeakReference<Activity> resumed = new WeakReference<>(null);
    /**
     * Removal compares the WeakReference objects, not the Runnable inside, so callers must pass
     * the same reference they added.
     */
    private final List<WeakReference<Runnable>> resumeCallbacks = new ArrayList<>();
    private final List<WeakReference<Runnable>> pauseCallbacks = new ArrayList<>();

    public Activity getResumedActivity() {
        return resumed.get();
    }

    /** The visible fragments of the resumed activity (none for a plain Activity). */
    public List<Fragment> getCurrentFragments() {
        List<Fragment> visible = new ArrayList<>();
        Activity activity = resumed.get();
        if (activity instanceof FragmentActivity) {
            // Only the support manager's top-level fragments are checked; nested child fragments
            // are not included.
            for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                if (f.isVisible()) visible.add(f);
            }
        }
        return visible;
    }

    /** An activity already on screen when the callback was registered (init, notifyActivityShown). */
    public void onActivityShown(Activity activity) {
        resumed = new WeakReference<>(activity);
    }

    public void addResumeCallback(WeakReference<Runnable> callback) {
        resumeCallbacks.add(callback);
    }

    public void removeResumeCallback(WeakReference<Runnable> callback) {
        resumeCallbacks.remove(callback);
    }

    public void addPauseCallback(WeakReference<Runnable> callback) {
        pauseCallbacks.add(callback);
    }

    public void removePauseCallback(WeakReference<Runnable> callback) {
        pauseCallbacks.remove(callback);
    }

    private static void run(List<WeakReference<Runnable>> callbacks) {
        // Iterates over a copy so a callback may add or remove listeners while it runs; cleared
        // references are skipped but stay in the list.
        for (WeakReference<Runnable> ref : new ArrayList<>(callbacks)) {
            Runnable r = ref.get();
            if (r != null) r.run();
        }
    }

    /** Stops what is waiting to be shown: delayed studies and the running flow. */
    public static void stopTriggerTasks() {
        DelayedTask.cancelAll();
        Plotline.getInstance().getFlowStore().stop();
    }

    public static void dismissActiveStudy() {
        try {
            PlotlineGlobals.StudyController controller = PlotlineGlobals.getInstance().studyController;
            if (controller.hasStudy()) {
                controller.dismiss(null, null, null, null, null, false, true);
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /** A test user gets the floating test-session button on the activity on screen. */
    static void showTestUserButton(Activity activity) {
        if (activity == null || !Plotline.getInstance().getIsTestUser()) return;
        // Avoids a second button when one is already showing on this same activity.
        if (FloatingDialog.isVisible() && FloatingDialog.activity == activity) return;
        try {
            FloatingDialog.show(activity).show();
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        resumed = new WeakReference<>(activity);
        run(resumeCallbacks);
        showTestUserButton(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Pause listeners run before the reference is cleared, so they can still read the paused
        // activity as the resumed one.
        run(pauseCallbacks);
        // The reference is cleared only when it points to this activity, so a pause that arrives
        // after another activity resumed does not wipe the newer one.
        if (resumed.get() == activity) resumed = new WeakReference<>(null);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
