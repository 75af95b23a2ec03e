package ru.yandex.speechkit;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs Robolectric's paused main looper, where listener events are posted, while the library and
 * the stand-ins work on their own threads. The clock that instrumented code reads moves only with
 * the looper, so waits are counted in sleeps, and each step moves that clock on as far as it slept.
 */
public final class MainLooper {
    /**
     * 1000 steps of 10 ms give the roughly ten-second limit.
     */
    private static final int STEP_MS = 10;
    private static final int MAX_STEPS = 1000;

    private MainLooper() {
    }

    static void idleFor(long ms) throws InterruptedException {
        // Whole steps only: 25 ms runs 2 steps, and under 10 ms runs none.
        for (long i = 0; i < ms / STEP_MS; i++) {
            step();
        }
    }

    /**
     * Runs the looper until the condition holds; fails after about ten seconds.
     */
    public static void idleUntil(Object what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            // The condition is checked before every step, so the test fails once 1000 steps have
            // not made it true.
            if (i == MAX_STEPS) {
                fail("Timed out waiting for " + what);
            }
            step();
        }
    }

    private static void step() throws InterruptedException {
        // The looper clock moves first, then real time, so threads get as long as the clock
        // advanced.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
        Thread.sleep(STEP_MS);
    }
}
