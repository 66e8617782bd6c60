/*
 * Stand-in for DBFlow 4's SQLOperator (com.raizlabs.android.dbflow.sql.language.SQLOperator): one
 * condition of a WHERE clause.
 */
package com.raizlabs.android.dbflow.sql.language;

public interface SQLOperator {

    /**
     * The condition as SQL with one '?' for its value.
     */
    String sql();

    /**
     * The value bound to the '?', as SQLite compares it (booleans as 1 / 0).
     */
    String value();
}
