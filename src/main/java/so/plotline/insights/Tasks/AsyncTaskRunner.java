/*
 * Submits a parameterless AsyncTask to the shared AsyncTask thread pool through New Relic's
 * instrumentation wrapper, catching and logging any failure so that it never reaches the caller.
 */
package so.plotline.insights.Tasks;

import android.os.AsyncTask;

import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.util.concurrent.Executor;

import so.plotline.insights.Helpers.DebugHelper;

@Instrumented
public class AsyncTaskRunner {
    public static <Result> void executeTask(final AsyncTask<Void, Void, Result> task) {
        try {
            // Run on the shared AsyncTask thread pool
            Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;
            Void[] params = new Void[0];
            if (task == null) {
                // A null task fails here and the failure is logged below
                task.executeOnExecutor(executor, params);
                return;
            }
            // executeOnExecutor throws IllegalStateException for a task that is already running or
            // finished; that lands in the Exception branch below.
            AsyncTaskInstrumentation.executeOnExecutor(task, executor, params);

        } catch (Exception e) {
            DebugHelper.log("Task submission failed:" + e);
        } catch (Throwable t) {
            DebugHelper.logException(t);
        }
    }
}
