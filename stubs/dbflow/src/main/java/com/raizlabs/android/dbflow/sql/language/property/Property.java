/*
 * Stand-in for DBFlow 4's Property (com.raizlabs.android.dbflow.sql.language.property.Property): a
 * column of a table, declared in the model's <Model>_Table. Only eq() is used by the app.
 */
package com.raizlabs.android.dbflow.sql.language.property;

import com.raizlabs.android.dbflow.sql.language.Operator;

public class Property<T> {

    private final String columnName;

    /**
     * table: the model the column belongs to (queries name their table in from()).
     */
    public Property(Class<?> table, String columnName) {
        this.columnName = columnName;
    }

    public Operator<T> eq(T value) {
        return Operator.op(columnName, value);
    }
}
