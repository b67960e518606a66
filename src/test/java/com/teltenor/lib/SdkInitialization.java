package com.teltenor.lib;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

/**
 * For the ad SDK's tests: DamManager.initialize (after DamManager.start), waited for on the main looper.
 */
public final class SdkInitialization {

    private SdkInitialization() {
    }

    /** What initialize called back with, or null if it did not within the rounds given (20 ms each). */
    public static Boolean await(int rounds) throws InterruptedException {
        final Boolean[] initialized = new Boolean[1];
        DamManager.initialize(new DamManager.Callback() {
            @Override
            public void initialized(boolean result) {
                initialized[0] = result;
            }
        });
        for (int i = 0; i < rounds && initialized[0] == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return initialized[0];
    }
}
