package com.lorrovex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

import java.util.function.BooleanSupplier;

/** Runs the main looper until a condition holds: DbManager answers from its own thread. */
final class Wait {
    /**
     * Gives up after 10 s of real time. Between polls it idles the main looper, and the 20 ms
     * sleep lets the other thread progress. A condition that already holds returns at once.
     */
    static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // Runs what was posted after the condition turned true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * SystemClock.sleep that waits for real too. BitmapsManager.lockBitmaps waits for the store thread with it on
     * the main thread; the fake clock alone would run the lock out at once and move the clock by seconds.
     */
    @Implements(value = SystemClock.class, isInAndroidSdk = false)
    public static class RealSleep extends ShadowPausedSystemClock {
        @Implementation
        protected static void sleep(long millis) {
            // Moves the fake clock first, then sleeps for real. An interrupt ends the sleep early
            // and leaves the flag set.
            ShadowPausedSystemClock.sleep(millis);
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
