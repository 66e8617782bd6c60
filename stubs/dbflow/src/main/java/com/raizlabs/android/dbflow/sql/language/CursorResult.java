/*
 * Stand-in for DBFlow 4's CursorResult (com.raizlabs.android.dbflow.sql.language.CursorResult):
 * the rows of a query, turned into models by the table's adapter.
 */
package com.raizlabs.android.dbflow.sql.language;

import android.database.Cursor;

import com.raizlabs.android.dbflow.structure.ModelAdapter;

import java.util.ArrayList;
import java.util.List;

public class CursorResult<TModel> {

    private final ModelAdapter<TModel> adapter;
    private final Cursor cursor;

    CursorResult(ModelAdapter<TModel> adapter, Cursor cursor) {
        this.adapter = adapter;
        this.cursor = cursor;
    }

    /**
     * Every row as a model; the cursor is closed.
     */
    public List<TModel> toListClose() {
        List<TModel> list = new ArrayList<TModel>();
        try {
            while (cursor.moveToNext()) {
                TModel model = adapter.newInstance();
                adapter.loadFromCursor(cursor, model);
                list.add(model);
            }
        } finally {
            cursor.close();
        }
        return list;
    }
}
