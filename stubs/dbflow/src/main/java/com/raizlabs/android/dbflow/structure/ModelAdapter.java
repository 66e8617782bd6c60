/*
 * Stand-in for DBFlow 4's ModelAdapter (com.raizlabs.android.dbflow.structure.ModelAdapter), which
 * dbflow-processor generates as <Model>_Table. DBFlow is not served here; the app's _Table classes
 * are written by hand against this. Only the members the stand-in's queries and saves use.
 */
package com.raizlabs.android.dbflow.structure;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public abstract class ModelAdapter<TModel> {

    public abstract String getTableName();

    /**
     * Run before every query and save, so it must leave an existing table alone
     * (CREATE TABLE IF NOT EXISTS).
     */
    public abstract String getCreationQuery();

    /**
     * The SQLite database the table lives in (in DBFlow, the model's @Database).
     */
    public abstract SQLiteDatabase getWritableDatabase();

    public abstract TModel newInstance();

    public abstract void loadFromCursor(Cursor cursor, TModel model);

    /**
     * Every column except the auto-incrementing id.
     */
    public abstract void bindToInsertValues(ContentValues values, TModel model);

    public abstract Number getAutoIncrementingId(TModel model);

    public abstract void updateAutoIncrement(TModel model, Number id);

    public abstract String getAutoIncrementingColumnName();

    public SQLiteDatabase getTableDatabase() {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL(getCreationQuery());
        return db;
    }

    /**
     * Inserts a model without an id (and gives it the new one) or updates the row with its id.
     */
    public boolean save(TModel model) {
        SQLiteDatabase db = getTableDatabase();
        ContentValues values = new ContentValues();
        bindToInsertValues(values, model);
        long id = getAutoIncrementingId(model).longValue();
        if (id > 0) {
            return db.update(getTableName(), values, getAutoIncrementingColumnName() + " = ?",
                    new String[]{String.valueOf(id)}) > 0;
        }
        id = db.insert(getTableName(), null, values);
        if (id < 0) {
            return false;
        }
        updateAutoIncrement(model, id);
        return true;
    }
}
