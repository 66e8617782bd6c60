/*
 * Stand-in for DBFlow 4's AsyncQuery (com.raizlabs.android.dbflow.sql.queriable.AsyncQuery): the
 * query runs on a background thread (DBFlow's transaction queue) and the result callback runs on
 * the main thread, as DBFlow delivers it by default.
 */
package com.raizlabs.android.dbflow.sql.queriable;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.raizlabs.android.dbflow.sql.language.CursorResult;
import com.raizlabs.android.dbflow.sql.language.Where;
import com.raizlabs.android.dbflow.structure.database.transaction.QueryTransaction;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsyncQuery<TModel> {

    private static final ExecutorService QUEUE = Executors.newSingleThreadExecutor();

    private final Where<TModel> where;
    private QueryTransaction.QueryResultCallback<TModel> callback;

    public AsyncQuery(Where<TModel> where) {
        this.where = where;
    }

    public AsyncQuery<TModel> queryResultCallback(QueryTransaction.QueryResultCallback<TModel> callback) {
        this.callback = callback;
        return this;
    }

    public void execute() {
        final Handler main = new Handler(Looper.getMainLooper());
        QUEUE.execute(new Runnable() {
            @Override
            public void run() {
                final CursorResult<TModel> result;
                try {
                    result = where.queryResults();
                } catch (RuntimeException e) {
                    Log.e("AsyncQuery", "Query failed", e);
                    return;
                }
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onQueryResult(new QueryTransaction<TModel>(), result);
                        } else {
                            result.toListClose();
                        }
                    }
                });
            }
        });
    }
}
