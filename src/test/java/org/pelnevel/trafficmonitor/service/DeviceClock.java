package org.pelnevel.trafficmonitor.service;

import android.os.SystemClock;

import java.time.Duration;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTrafficStats;

/**
 * The device's clock and mobile counters under the host, as the shadow of SystemClock that
 * robolectric.properties names. Once SystemHost lets the phone run, the elapsed realtime follows
 * real time: every reading first moves it on by the real time since the one before, so two readings
 * on any threads are apart by at least the real time between them, however busy the machine is.
 * Time that a test advances on purpose adds to it; drawn frames wait for the clock instead of moving
 * it on, as on a device. Each move also brings the mobile interface, the phone's only one, on at the
 * rates SystemHost sets: the byte totals grow with the clock and the packet counts follow from them,
 * 1400 bytes a packet.
 */
@Implements(SystemClock.class)
public class DeviceClock extends ShadowPausedSystemClock {
    private static boolean running;
    private static long downBytesPerSecond, upBytesPerSecond;
    private static long lastRealNanos;
    private static double rxBytes, txBytes;

    static synchronized void run() {
        if (!running) {
            running = true;
            ShadowChoreographer.setPaused(true);
            lastRealNanos = System.nanoTime();
        }
    }

    /**
     * Brings the clock and counters up to now, then lets the phone move the given bytes per second.
     */
    static synchronized void rates(long down, long up) {
        follow();
        downBytesPerSecond = down;
        upBytesPerSecond = up;
    }

    @Implementation
    protected static long elapsedRealtime() {
        return elapsedRealtimeNanos() / 1_000_000;
    }

    @Implementation
    protected static long elapsedRealtimeNanos() {
        follow();
        return ShadowPausedSystemClock.elapsedRealtimeNanos();
    }

    private static synchronized void follow() {
        if (!running) {
            return;
        }
        long now = System.nanoTime();
        long passed = now - lastRealNanos;
        lastRealNanos = now;
        ShadowSystemClock.advanceBy(Duration.ofNanos(passed));
        rxBytes += downBytesPerSecond * (passed / 1e9);
        txBytes += upBytesPerSecond * (passed / 1e9);
        ShadowTrafficStats.setMobileRxBytes((int) rxBytes);
        ShadowTrafficStats.setMobileTxBytes((int) txBytes);
        ShadowTrafficStats.setMobileRxPackets((int) (rxBytes / 1400));
        ShadowTrafficStats.setMobileTxPackets((int) (txBytes / 1400));
        ShadowTrafficStats.setTotalRxBytes((int) rxBytes);
        ShadowTrafficStats.setTotalTxBytes((int) txBytes);
        ShadowTrafficStats.setTotalRxPackets((int) (rxBytes / 1400));
        ShadowTrafficStats.setTotalTxPackets((int) (txBytes / 1400));
    }

    @Resetter
    public static synchronized void reset() {
        ShadowPausedSystemClock.reset();
        running = false;
        downBytesPerSecond = upBytesPerSecond = 0;
        rxBytes = txBytes = 0;
    }
}
