/*
 * Stand-in for DBFlow 4's query entry point (com.raizlabs.android.dbflow.sql.language.SQLite):
 * SQLite.select().from(Model.class).where(..).and(..) builds a SELECT * run on the model's table.
 */
package com.raizlabs.android.dbflow.sql.language;

public class SQLite {

    public static Select select() {
        return new Select();
    }
}
