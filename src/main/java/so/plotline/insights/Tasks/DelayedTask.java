/*
 * Waits on an AsyncTask background thread, then runs the runnable from onPostExecute on the main
 * thread. Each task adds itself to a shared set when constructed, and cancelAll() empties that
 * set. A task runs its runnable only if it can still remove itself from the set when its delay
 * ends.
 */
package so.plotline.insights.Tasks;

import android.os.AsyncTask;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Runs a runnable on the main thread after a delay in seconds (a study's "delay"), unless
 * {@link #cancelAll()} stopped it first.
 */
public class DelayedTask extends AsyncTask<Void, Void, Boolean> {
    private static final Set<DelayedTask> pending = Collections.synchronizedSet(new HashSet<>());
    private final Runnable runnable;
    private final Integer delaySeconds;

    public DelayedTask(Runnable runnable, Integer delaySeconds) {
        this.runnable = runnable;
        this.delaySeconds = delaySeconds;
        pending.add(this);
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        try {
            // A null or non-positive delay skips the sleep. The long multiply keeps large values
            // from overflowing; 3, for example, becomes 3000 ms.
            if (delaySeconds != null && delaySeconds > 0) Thread.sleep(delaySeconds * 1000L);
        } catch (InterruptedException e) {
            return false;
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean done) {
        // After cancelAll(), remove() returns false, so a cancelled task does nothing. An
        // interrupted sleep gives done false and also skips the run.
        if (pending.remove(this) && done) runnable.run();
    }

    public static void cancelAll() {
        pending.clear();
    }
}
