/*
 * Polls a condition while driving the main looper, for tests whose app work runs on other threads.
 */
package com.appyet.activity;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** For tests: runs the main looper while the app's background work goes on. */
public final class Idle {
    private Idle() {
    }

    /** Runs the main looper until the condition holds; fails after thirty seconds. */
    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // Moves the looper clock 10 ms and runs what falls due, so the condition is always
            // checked after at least one pass.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in 30 s");
            try {
                // Gives background threads real time to go on; the 30 s deadline is also measured
                // in real time.
                Thread.sleep(10);
            } catch (InterruptedException ex) {
                throw new AssertionError(ex);
            }
        }
    }
}
