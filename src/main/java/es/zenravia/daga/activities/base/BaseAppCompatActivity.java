/*
 * Abstract base that adds nothing to BaseFlavorAppCompatActivity; onCreate only delegates.
 */
package es.zenravia.daga.activities.base;

import android.os.Bundle;

public abstract class BaseAppCompatActivity extends BaseFlavorAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
