/*
 * Feeds a TrafficSampler cumulative byte and packet totals after advancing Robolectric's clock,
 * then checks the returned sample, the listener, the current, maximum and averaged speeds, and
 * reSync. The sampler keeps the previous totals, so each feed's figures are differences from the
 * feed before.
 */
package org.pelnevel.trafficmonitor.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/** TrafficSampler turning counter totals into bit rates over the monotonic clock. */
@RunWith(RobolectricTestRunner.class)
public class TrafficSamplerTest {

    /**
     * Advancing the shadow clock first makes each sample's duration exactly millis, reported in
     * microseconds (500 ms becomes 500000).
     */
    private static TrafficSample feedAfter(TrafficSampler s, long millis, long bytes, long packets) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
        return s.feed(bytes, packets);
    }

    @Test
    public void feedRatesAverageAndResync() {
        TrafficSampler s = new TrafficSampler(1000, 10, "down");
        List<TrafficSample> heard = new ArrayList<>();
        s.addListener(heard::add);

        // Against the constructor's starting totals of 1000 bytes and 10 packets: 125000 bytes and
        // 100 packets in 0.5 s give 2e6 bit/s, 1250 bytes per packet and 200 packets per second.
        TrafficSample a = feedAfter(s, 500, 126000, 110);
        assertSame(a, heard.get(0));
        assertEquals(125000, a.bytes);
        assertEquals(500000, a.duration);
        assertEquals(2e6, s.currentSpeed, 1e-6);
        assertEquals(1250, s.getLastSampleAvgPacketSize());
        assertEquals(200.0, s.getLastPPS(), 1e-9);

        // 25000 bytes in 0.5 s give 4e5 bit/s while maxSpeed keeps 2e6; both samples together are
        // 150000 bytes in 1 s.
        feedAfter(s, 500, 151000, 160);
        assertEquals(4e5, s.currentSpeed, 1e-6);
        assertEquals(2e6, s.maxSpeed, 1e-6);
        assertEquals(8 * 150000 / 1.0, s.getSpeedAverage(0), 1e-6);

        // The last second, 250..1250 ms, leaves out the first sample.
        feedAfter(s, 250, 163500, 170);
        // Only the second and third samples count: 25000 + 12500 = 37500 bytes over 0.75 s.
        assertEquals(8 * 37500 / 0.75, s.getSpeedAverage(0), 1e-6);

        // After reSync the baseline is 10000000 bytes and maxSpeed is 0, so the next feed of 1000
        // bytes in 1 s gives 8000 bit/s, which becomes the new maximum.
        s.reSync(10000000, 0);
        assertEquals(0.0, s.maxSpeed, 0);
        TrafficSample d = feedAfter(s, 1000, 10001000, 0);
        assertEquals(1000, d.bytes);
        assertEquals(1000000, d.duration);
        assertEquals(8000.0, s.maxSpeed, 1e-9);
    }
}
