/*
 * Maps DBMeasurement rows by hand: the creation statement, reading a row from a cursor, the values
 * for an insert and the autoincrement id, with every write going to the database that the
 * application's manager opens.
 */
package es.zenravia.daga.utils.models.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.raizlabs.android.dbflow.sql.language.property.Property;
import com.raizlabs.android.dbflow.structure.ModelAdapter;

import es.zenravia.daga.DagaApplication;

/**
 * Table of DBMeasurement (written by hand: DBFlow's processor would generate it). The table lives
 * in the app's database and is created there on first use.
 */
public final class DBMeasurement_Table extends ModelAdapter<DBMeasurement> {

    /**
     * Typed column references for where-clauses on the owning user and the pending flag.
     */
    public static final Property<String> userToken = new Property<String>(DBMeasurement.class, "userToken");
    public static final Property<Boolean> isPending = new Property<Boolean>(DBMeasurement.class, "isPending");

    @Override
    public String getTableName() {
        return "DBMeasurement";
    }

    @Override
    public String getCreationQuery() {
        // SQLite has no boolean type, so isPending is stored as INTEGER 1 or 0.
        return "CREATE TABLE IF NOT EXISTS DBMeasurement (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "userToken TEXT, date INTEGER, data TEXT, isPending INTEGER)";
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        return DagaApplication.getInstance().getDbManager().getWritableDatabase();
    }

    @Override
    public DBMeasurement newInstance() {
        return new DBMeasurement();
    }

    @Override
    public void loadFromCursor(Cursor cursor, DBMeasurement model) {
        // getColumnIndexOrThrow fails with IllegalArgumentException when a column is absent from
        // the query.
        model.setId(cursor.getLong(cursor.getColumnIndexOrThrow("id")));
        model.setUserToken(cursor.getString(cursor.getColumnIndexOrThrow("userToken")));
        model.setDate(cursor.getLong(cursor.getColumnIndexOrThrow("date")));
        model.setData(cursor.getString(cursor.getColumnIndexOrThrow("data")));
        // Any nonzero value reads as pending.
        model.setPending(cursor.getInt(cursor.getColumnIndexOrThrow("isPending")) != 0);
    }

    @Override
    public void bindToInsertValues(ContentValues values, DBMeasurement model) {
        // id is left out so AUTOINCREMENT assigns it; updateAutoIncrement then copies the new row
        // id back into the model.
        values.put("userToken", model.getUserToken());
        values.put("date", model.getDate());
        values.put("data", model.getData());
        values.put("isPending", model.isPending() ? 1 : 0);
    }

    @Override
    public Number getAutoIncrementingId(DBMeasurement model) {
        // A model never saved still has id 0.
        return model.getId();
    }

    @Override
    public void updateAutoIncrement(DBMeasurement model, Number id) {
        model.setId(id.longValue());
    }

    @Override
    public String getAutoIncrementingColumnName() {
        return "id";
    }
}
