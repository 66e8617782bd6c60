/*
 * Stand-in for DBFlow 4's FlowManager (com.raizlabs.android.dbflow.config.FlowManager). DBFlow finds
 * a model's adapter through the generated database holder; here the adapter is the hand-written
 * class named like the generated one, <Model>_Table, next to the model.
 */
package com.raizlabs.android.dbflow.config;

import com.raizlabs.android.dbflow.structure.ModelAdapter;

public class FlowManager {

    @SuppressWarnings("unchecked")
    public static <TModel> ModelAdapter<TModel> getModelAdapter(Class<TModel> modelClass) {
        try {
            return (ModelAdapter<TModel>) Class.forName(modelClass.getName() + "_Table").newInstance();
        } catch (Exception e) {
            throw new IllegalArgumentException("No adapter " + modelClass.getName() + "_Table", e);
        }
    }
}
