/*
 * Stand-in for DBFlow 4's Where (com.raizlabs.android.dbflow.sql.language.Where): conditions joined
 * with AND, their values bound as selection arguments.
 */
package com.raizlabs.android.dbflow.sql.language;

import android.database.Cursor;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.queriable.AsyncQuery;
import com.raizlabs.android.dbflow.structure.ModelAdapter;

import java.util.ArrayList;
import java.util.List;

public class Where<TModel> {

    private final Class<TModel> table;
    private final List<SQLOperator> conditions = new ArrayList<SQLOperator>();

    Where(Class<TModel> table) {
        this.table = table;
    }

    public Where<TModel> and(SQLOperator condition) {
        conditions.add(condition);
        return this;
    }

    public AsyncQuery<TModel> async() {
        return new AsyncQuery<TModel>(this);
    }

    /**
     * Runs the query on the calling thread; the result owns the cursor.
     */
    public CursorResult<TModel> queryResults() {
        ModelAdapter<TModel> adapter = FlowManager.getModelAdapter(table);
        StringBuilder selection = new StringBuilder();
        String[] args = new String[conditions.size()];
        for (int i = 0; i < conditions.size(); i++) {
            if (i > 0) {
                selection.append(" AND ");
            }
            selection.append(conditions.get(i).sql());
            args[i] = conditions.get(i).value();
        }
        Cursor cursor = adapter.getTableDatabase().query(adapter.getTableName(), null,
                selection.toString(), args, null, null, null);
        cursor.getCount(); // SQLite reads the rows here, on the calling thread
        return new CursorResult<TModel>(adapter, cursor);
    }
}
