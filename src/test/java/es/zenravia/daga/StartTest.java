/*
 * Checks a cold start with no stored user. The launcher intent must resolve to the splash screen,
 * which starts nothing while it is only set up. Once its delayed step and the app's handler-thread
 * work have run, it starts the login screen, and that screen shows its mail field, password field
 * and login button.
 */
package es.zenravia.daga;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import es.zenravia.daga.activities.LoginActivity;
import es.zenravia.daga.activities.base.BaseFlavorSplashActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void withNoStoredUserTheLauncherLeadsToTheLogin() {
        DagaApplication app = DagaApplication.getInstance();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(BaseFlavorSplashActivity.class.getName(), launch.getComponent().getClassName());

        Robolectric.buildActivity(BaseFlavorSplashActivity.class, launch).setup();
        // peek leaves the queue untouched, so the later getNextStartedActivity still finds the
        // intent that the splash starts after its delay.
        assertNull(shadowOf(app).peekNextStartedActivity());
        // Moves the main looper's clock on 1100 ms so that the splash's delayed step runs; the
        // app's own handler thread is then drained so that the work it was given has finished
        // before the started intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        shadowOf(app.getHandlerThread().getLooper()).idle();

        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertEquals(View.VISIBLE, login.findViewById(R.id.edtUserMail).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.edtPassword).getVisibility());
        assertNotNull(login.findViewById(R.id.llLogIn));
    }
}
