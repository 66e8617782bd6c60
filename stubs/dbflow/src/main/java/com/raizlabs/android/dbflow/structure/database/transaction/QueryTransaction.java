/*
 * Stand-in for DBFlow 4's QueryTransaction
 * (com.raizlabs.android.dbflow.structure.database.transaction.QueryTransaction): only its result
 * callback interface is used by the app.
 */
package com.raizlabs.android.dbflow.structure.database.transaction;

import com.raizlabs.android.dbflow.sql.language.CursorResult;

public class QueryTransaction<TResult> {

    public interface QueryResultCallback<TResult> {
        void onQueryResult(QueryTransaction<TResult> transaction, CursorResult<TResult> tResult);
    }
}
