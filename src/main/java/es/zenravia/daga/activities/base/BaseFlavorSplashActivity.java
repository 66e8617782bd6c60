/*
 * Shows the splash layout and deletes the databases LifeVitDatabase_0 to LifeVitDatabase_23. After
 * _splashTime milliseconds it opens MainActivity when DagaApplication already has user data,
 * otherwise LoginActivity, and then finishes itself.
 */
package es.zenravia.daga.activities.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.R;
import es.zenravia.daga.activities.LoginActivity;
import es.zenravia.daga.activities.MainActivity;

public class BaseFlavorSplashActivity extends Activity {

    /**
     * Delay in milliseconds, 1000 by default, read when launchActivity posts the runnable.
     */
    protected int _splashTime = 1000;
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        //Borramos las BBDD antiguas (LifeVitDatabase_0 .. LifeVitDatabase_23)
        for (int i = 0; i < 24; i++) {
            try {
                // File.delete returns false for a missing file, so databases that never existed
                // are skipped without error.
                getDatabasePath("LifeVitDatabase_" + i).delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        launchActivity();
    }

    protected void launchActivity(){
        // The runnable runs on the application's handler thread, not the main thread; onDestroy
        // clears this same handler.
        handler = new Handler(DagaApplication.getInstance().getHandlerThread().getLooper());
        handler.postDelayed(new Runnable() {
            public void run() {
                if(DagaApplication.getInstance().getUserData() != null) {
                    startActivity(new Intent(BaseFlavorSplashActivity.this, MainActivity.class));
                } else {
                    startActivity(new Intent(BaseFlavorSplashActivity.this, LoginActivity.class));
                }
                finish();
            }
        },_splashTime);
    }

    @Override
    protected void onDestroy() {
        // Leaving the splash before the delay drops the pending launch.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
