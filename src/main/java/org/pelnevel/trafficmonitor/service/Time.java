package org.pelnevel.trafficmonitor.service;

import android.annotation.TargetApi;
import android.location.Location;
import android.os.Build;
import android.os.SystemClock;

/**
 * Provides monotonic timestamps in microseconds. Wall-clock estimates are derived from one paired
 * reading of the monotonic and wall clocks.
 */
final class Time {
    private static long initialMonotonicTimeInMillis;
    private static long initialWallclockTimeInMillis;

    /**
     * elapsedRealtimeNanos exists only from API 17. Below that, elapsedRealtime in milliseconds
     * gives the microsecond timestamps, so they count sleep as the location times do.
     */
    private static boolean nanoSupport = Build.VERSION.SDK_INT >= 17;
    private static boolean init = false;

    public static long getMonotonicTimeMillis() {
        return SystemClock.elapsedRealtime();
    }

    static void initialize() {
        initialMonotonicTimeInMillis = SystemClock.elapsedRealtime();
        initialWallclockTimeInMillis = System.currentTimeMillis();
        // wall clock is trusted only when it is past the start of 1971
        init = initialWallclockTimeInMillis > 31536000000l;
    }

    @TargetApi(17)
    public static long getMonotonicTimeMicros() {
        return nanoSupport ? SystemClock.elapsedRealtimeNanos() / 1000 : SystemClock.elapsedRealtime() * 1000;
    }

    // Wall clock time, unrelated to the monotonic clock
    public static long getWallclockTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * Estimates wall clock time from the monotonic time elapsed since initialization.
     */
    public static long getWallclockMonotonicTimeMillis() {
        // Re-reads both clocks on every call until the wall clock has passed the threshold.
        if(!init) {
            initialize();
        }

        return initialWallclockTimeInMillis
                + (SystemClock.elapsedRealtime() - initialMonotonicTimeInMillis);
    }

    /**
     * Gets monotonic timestamp in microseconds for a location measurement
     */
    @TargetApi(17)
    public static long getLocationMonotonicMicros(Location location) {
        if(nanoSupport) {
            return location.getElapsedRealtimeNanos() / 1000;
        }
        else {
            // convert the wall clock fix time to the monotonic clock
            long locationTime = location.getTime();
            if(!init) {
                initialize();
            }
            // Shifts the fix time by the wall-to-monotonic offset, then converts ms to µs. For
            // example, a monotonic start of 5000 and a fix 2000 ms after the wall start gives
            // 7000000.
            return (initialMonotonicTimeInMillis + locationTime - initialWallclockTimeInMillis)*1000;
        }
    }

}
