/*
 * Stand-in for DBFlow 4's From (com.raizlabs.android.dbflow.sql.language.From).
 */
package com.raizlabs.android.dbflow.sql.language;

public class From<TModel> {

    private final Class<TModel> table;

    From(Class<TModel> table) {
        this.table = table;
    }

    public Where<TModel> where(SQLOperator condition) {
        return new Where<TModel>(table).and(condition);
    }
}
