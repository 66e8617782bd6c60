/*
 * Stand-in for DBFlow 4's Select (com.raizlabs.android.dbflow.sql.language.Select): all columns.
 */
package com.raizlabs.android.dbflow.sql.language;

public class Select {

    Select() {
    }

    public <TModel> From<TModel> from(Class<TModel> table) {
        return new From<TModel>(table);
    }
}
