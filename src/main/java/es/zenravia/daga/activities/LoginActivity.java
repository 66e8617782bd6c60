package es.zenravia.daga.activities;

import android.view.View;

import es.zenravia.daga.activities.base.BaseFlavorLoginActivity;

public class LoginActivity extends BaseFlavorLoginActivity {

    /**
     * This flavour offers the Sentinel login, so its link stays visible.
     */
    @Override
    protected void initGUI() {
        super.initGUI();
        llSentinel.setVisibility(View.VISIBLE);
    }
}
