/*
 * Moves a task through one shared single-thread executor and a main-looper Handler; status goes
 * PENDING, RUNNING, FINISHED once per instance.
 */
package app.core.helper;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Work off the main thread: onPreExecute on the caller's (main) thread, doInBackground on the one
 * background thread that all tasks share, one after another in the order they were started, then
 * onPostExecute back on the main thread.
 */
public abstract class BackgroundTask<P, G, R> {
    public enum TaskStatus { PENDING, RUNNING, FINISHED }

    /**
     * Static, so one slow doInBackground delays every task started after it, from any screen.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private volatile TaskStatus status = TaskStatus.PENDING;

    public final TaskStatus getStatus() {
        return status;
    }

    @SafeVarargs
    public final BackgroundTask<P, G, R> execute(final P... params) {
        // Each instance runs once; a second execute throws rather than queuing the work again.
        if (status != TaskStatus.PENDING) {
            throw new IllegalStateException("A task runs once; it is " + status);
        }
        status = TaskStatus.RUNNING;
        onPreExecute();
        // Tied to the main looper rather than the caller's, so onPostExecute reaches the main
        // thread even when execute is called from elsewhere.
        final Handler main = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(() -> {
            final R result = doInBackground(params);
            main.post(() -> {
                onPostExecute(result);
                // Set only after onPostExecute returns, so during that callback getStatus still
                // reports RUNNING.
                status = TaskStatus.FINISHED;
            });
        });
        return this;
    }

    public void onPreExecute() {
    }

    public abstract R doInBackground(P... params);

    public void onProgressUpdate(G... values) {
    }

    public void onPostExecute(R result) {
    }
}
