/*
 * Adds nothing to AsyncTask; the app's tasks, such as TaskSendEmail, extend it.
 */
package es.zenravia.daga.task.base;

import android.os.AsyncTask;

public abstract class FewlapsAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
