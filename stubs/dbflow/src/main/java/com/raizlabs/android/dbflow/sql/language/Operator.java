/*
 * Stand-in for DBFlow 4's Operator (com.raizlabs.android.dbflow.sql.language.Operator): a
 * "column = value" condition, built by Property.eq. The value is bound as an argument.
 */
package com.raizlabs.android.dbflow.sql.language;

public class Operator<T> implements SQLOperator {

    private final String columnName;
    private final T value;

    private Operator(String columnName, T value) {
        this.columnName = columnName;
        this.value = value;
    }

    public static <T> Operator<T> op(String columnName, T value) {
        return new Operator<T>(columnName, value);
    }

    @Override
    public String sql() {
        return columnName + " = ?";
    }

    @Override
    public String value() {
        if (value instanceof Boolean) {
            return ((Boolean) value) ? "1" : "0";
        }
        return String.valueOf(value);
    }
}
