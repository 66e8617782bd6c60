package es.zenravia.daga;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Waits, in real time (10 s at most), for what the app does on its worker threads, running the
 * main looper's tasks between two looks.
 */
public final class Waits {

    private Waits() {
    }

    /** Runs the looper's due tasks without moving its clock on. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        waitFor(condition, Duration.ZERO);
    }

    /** Moves the looper's clock on 100 ms at each round as well, so that delayed tasks run. */
    public static void waitForAdvancingClock(Callable<Boolean> condition) throws Exception {
        waitFor(condition, Duration.ofMillis(100));
    }

    private static void waitFor(Callable<Boolean> condition, Duration step) throws Exception {
        for (int i = 0; i < 200; i++) {
            if (condition.call()) return;
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(step);
        }
        throw new AssertionError("Condition not reached");
    }
}
