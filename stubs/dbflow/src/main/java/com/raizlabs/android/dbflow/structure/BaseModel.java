/*
 * Stand-in for DBFlow 4's BaseModel (com.raizlabs.android.dbflow.structure.BaseModel): a model that
 * saves itself through its hand-written <Model>_Table adapter. Only save() is used by the app.
 */
package com.raizlabs.android.dbflow.structure;

import com.raizlabs.android.dbflow.config.FlowManager;

public class BaseModel {

    @SuppressWarnings("unchecked")
    public boolean save() {
        return FlowManager.getModelAdapter((Class<BaseModel>) getClass()).save(this);
    }
}
