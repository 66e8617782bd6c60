/*
 * Runs the task on AsyncTask's thread pool, in parallel rather than queued serially.
 */
package es.zenravia.daga.utils;

import android.os.AsyncTask;

public class TaskHelper {

    @SafeVarargs
    public static <P> void execute(AsyncTask<P, ?, ?> task, P... params) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
