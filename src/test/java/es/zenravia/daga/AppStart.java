/*
 * Runs under Robolectric with native graphics. follow builds each activity the app starts, creates
 * the service it starts and runs the main and handler-thread loopers until no new activity
 * appears. start chains that from the launch intent, fills in and clicks the login form when it is
 * shown, then walks the visible view tree printing texts and draws the decor view into a bitmap
 * saved as PNG.
 */
package es.zenravia.daga;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import es.zenravia.daga.service.BluetoothLeService;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host (README): boots the Application, launches the manifest's launcher
 * activity, lets the splash pass, optionally logs in (-Dapp.login=mail,password), prints the
 * resumed activity with the texts it shows and writes a PNG of the screen (-Dapp.png=path).
 * Not a test: run it with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        DagaApplication app = DagaApplication.getInstance();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = follow(launch);

        // Empty by default, which skips the login.
        String login = System.getProperty("app.login", "");
        // Only tried when the landing screen has the login button, so a start that lands elsewhere
        // skips it.
        if (!login.isEmpty() && activity.findViewById(R.id.llLogIn) != null) {
            // Limit 2 keeps commas in the password; the value must contain a comma, or parts[1]
            // throws.
            String[] parts = login.split(",", 2);
            ((TextView) activity.findViewById(R.id.edtUserMail)).setText(parts[0]);
            ((TextView) activity.findViewById(R.id.edtPassword)).setText(parts[1]);
            activity.findViewById(R.id.llLogIn).performClick();
            // Waits up to 100 rounds of 100 ms of real time, because the login runs off the main
            // thread, idling the main looper so its callbacks can start the next activity.
            for (int i = 0; i < 100 && shadowOf(app).peekNextStartedActivity() == null; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Null means continuing from the activity the login started.
            activity = follow(null);
        }

        System.out.println("Resumed activity: " + activity.getClass().getName());
        printTexts(activity.getWindow().getDecorView(), "  ");

        View root = activity.getWindow().getDecorView();
        // With the configured qualifiers the decor view is 720 by 1280 px (360 by 640 dp at
        // density 2).
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String png = System.getProperty("app.png", "target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png);
    }

    /**
     * Launches the intent (or the next activity the app started) and keeps following the
     * activities the app starts, running the app's clock, until one stays.
     */
    private Activity follow(Intent intent) {
        DagaApplication app = DagaApplication.getInstance();
        Activity activity = null;
        if (intent == null) {
            intent = shadowOf(app).getNextStartedActivity();
        }
        while (intent != null) {
            // setup() drives the activity through create, start, post-create, resume and visible.
            activity = Robolectric.buildActivity(activityClass(intent), intent).setup().get();
            // As the system would, the service the app started is created (the main screen waits for it).
            Intent service = shadowOf(app).getNextStartedService();
            if (service != null) {
                // Whatever the intent names, a BluetoothLeService is built; only one started
                // service is taken per activity.
                Robolectric.buildService(BluetoothLeService.class, service).create().startCommand(0, 1);
            }
            // Up to 50 steps of 100 ms on the main looper's clock, 5 s in all, so splash delays
            // fire; the app's handler thread is drained at each step.
            for (int i = 0; i < 50 && shadowOf(app).peekNextStartedActivity() == null; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                shadowOf(app.getHandlerThread().getLooper()).idle();
            }
            intent = shadowOf(app).getNextStartedActivity();
        }
        // The last activity built, or null if no intent was ever found.
        return activity;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            // Needs an explicit component; a missing class becomes IllegalStateException.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void printTexts(View view, String indent) {
        // A hidden view hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            // Text wins; an empty field shows its hint in brackets.
            if (text != null && text.length() > 0) {
                System.out.println(indent + text);
            } else if (hint != null && hint.length() > 0) {
                System.out.println(indent + "[" + hint + "]");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), indent);
            }
        }
    }
}
