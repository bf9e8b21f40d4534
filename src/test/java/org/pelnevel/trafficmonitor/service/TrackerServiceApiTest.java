/*
 * Builds an in-process service that records what it receives in got and returns fixed values,
 * wraps it in a Proxy, and checks that each call's arguments arrive equal and each result comes
 * back equal. Slot 0 of got is filled by addMeasurementListener and slot 1 by
 * getDownLocationMeasurements. The test reads each slot right after the call that fills it, so it
 * relies on the call having reached the service before the Proxy method returns.
 */
package org.pelnevel.trafficmonitor.service;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** TrackerServiceApi's Proxy and Stub carry arguments, listener binders and results through Parcels. */
@RunWith(RobolectricTestRunner.class)
public class TrackerServiceApiTest {
    /**
     * Each slot holds a List.of of the received arguments, so assertEquals compares them element
     * by element; List.of rejects null elements, so a null argument would throw inside the
     * service.
     */
    private final Object[] got = new Object[2];

    private final TrackerServiceApi.Stub service = new TrackerServiceApi.Stub() {
        public void addMeasurementListener(MeasurementListener listener, int hash) {
            got[0] = List.of(listener, hash);
        }
        public void removeMeasurementListener(int hash) { }
        public void onHostActivityStart(String activityName) { }
        public void onHostActivityStop(String activityName) { }
        // 2^40 is beyond int range: if only 32 bits were carried, the value read back would be 0,
        // not 1L << 40.
        public long getTotalDownloadVolume() { return 1L << 40; }
        public long getTotalUploadVolume() { return 0; }
        public List<LocationMeasurement> getDownLocationMeasurements(double lat, double lon, int radius, long from) {
            got[1] = List.of(lat, lon, radius, from);
            // The first element pairs fractional doubles with totalBytes 2^33 and a millisecond
            // timestamp, both beyond int range; of the second element only the last field,
            // timestamp 8, is checked.
            return List.of(new LocationMeasurement(60.5, 24.25, 12.5, 70000, 1000000, 13, 1L << 33, 1700000000123L),
                    new LocationMeasurement(-1, -2, -3, 4, 5, 6, 7, 8));
        }
        public List<LocationMeasurement> getAllDownLocationMeasurements(long from) { return null; }
        public List<LocationMeasurement> getUpLocationMeasurements(double lat, double lon, int radius, long from) { return null; }
        public List<LocationMeasurement> getAllUpLocationMeasurements(long from) { return null; }
        // Summing all four arguments lets one returned double show that each of them arrived; the
        // test's 1.5 + 2.25 + 3 + 4 = 10.75 is exact in binary, hence delta 0.
        public double getLocationDownAverage(double lat, double lon, int radius, long from) { return lat + lon + radius + from; }
        public double getLocationUpAverage(double lat, double lon, int radius, long from) { return 0; }
        public void purgeMeasurementData() { }
        public void insertTestMeasurements(int num, long from) { }
    };

    @Test
    public void proxyCallsArriveAndReturnIntact() throws Exception {
        // Calls made through the Proxy take its marshalling path instead of calling the anonymous
        // service directly.
        TrackerServiceApi api = new TrackerServiceApi.Stub.Proxy(service);
        MeasurementListener listener = new MeasurementListener.Stub() {
            public void onDownloadMeasurement(long ts, long rate, double acc) { }
            public void onUploadMeasurement(long ts, long rate, double acc) { }
        };
        api.addMeasurementListener(listener, 4242);
        // The anonymous listener keeps Object.equals, which is identity, so this passes only if
        // the service received this very listener object.
        assertEquals(List.of(listener, 4242), got[0]);

        List<LocationMeasurement> list = api.getDownLocationMeasurements(60.1, 24.9, 1000, 1699999999999L);
        // List.equals compares boxes with equals, so radius must arrive as Integer 1000 and from
        // as Long; Integer and Long never compare equal even for the same number.
        assertEquals(List.of(60.1, 24.9, 1000, 1699999999999L), got[1]);
        assertEquals(2, list.size());
        LocationMeasurement m = list.get(0);
        // Delta 0 requires exact doubles; 60.5, 24.25 and 12.5 are exactly representable, so any
        // loss in transport would fail these checks.
        assertEquals(60.5, m.lat, 0);
        assertEquals(24.25, m.lon, 0);
        assertEquals(12.5, m.acc, 0);
        assertEquals(70000, m.bytes);
        assertEquals(1000000, m.duration);
        assertEquals(13, m.netType);
        assertEquals(1L << 33, m.totalBytes);
        assertEquals(1700000000123L, m.timestamp);
        assertEquals(8L, list.get(1).timestamp);

        assertEquals(1.5 + 2.25 + 3 + 4, api.getLocationDownAverage(1.5, 2.25, 3, 4), 0);
        assertEquals(1L << 40, api.getTotalDownloadVolume());
    }
}
