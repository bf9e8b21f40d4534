package org.pelnevel.trafficmonitor.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Queries through the bound API: all records since a time, records within LOCATIONRADIUS of a
 * point, their average speed, the total volume.
 */
@RunWith(RobolectricTestRunner.class)
public class MeasurementQueriesTest {
    private static final Application APP = SystemHost.app();
    private static final long T = 1_000_000L;

    @Test
    public void queriesAnswerFromTheStoredRecords() throws Exception {
        SystemHost.startRequestedService();
        SystemHost.traffic(2000, 50_000, 5_000);
        TrafficMonitorServiceHandler.insertTestMeasurements(APP, 20, T);
        assertEquals(0, TrafficMonitorServiceHandler.getTotalRx());
        List<LocationMeasurement> all = result(l -> TrafficMonitorServiceHandler.getLocationDownMeasurements(APP, null, null, T, l));
        assertEquals(20, all.size());
        assertTrue("total " + all.get(0).totalBytes, all.get(0).totalBytes >= 100_000);
        assertEquals(all.get(0).totalBytes, TrafficMonitorServiceHandler.getTotalRx());
        // Records come one a second after T: the newer half of them.
        assertEquals(10, MeasurementQueriesTest.<List<LocationMeasurement>>result(l -> TrafficMonitorServiceHandler.getLocationDownMeasurements(APP, null, null, T + 10_500, l)).size());

        LocationMeasurement r = all.get(7);
        List<LocationMeasurement> near = result(l -> TrafficMonitorServiceHandler.getLocationDownMeasurements(APP, r.lat, r.lon, T, l));
        assertEquals(within200m(r, all, null), near.size());
        assertEquals(within200m(r, near, null), near.size());
        long[] sums = new long[2];
        within200m(r, all, sums);
        assertEquals((long) (8 * sums[0] / (sums[1] / 1e6)),
                (long) MeasurementQueriesTest.<Long>result(l -> TrafficMonitorServiceHandler.getLocationDownAverage(APP, r.lat, r.lon, T, l)));

        List<LocationMeasurement> ups = result(l -> TrafficMonitorServiceHandler.getLocationUpMeasurements(APP, null, null, T, l));
        assertEquals(20, ups.size());
        LocationMeasurement u = ups.get(12);
        sums = new long[2];
        within200m(u, ups, sums);
        assertEquals((long) (8 * sums[0] / (sums[1] / 1e6)),
                (long) MeasurementQueriesTest.<Long>result(l -> TrafficMonitorServiceHandler.getLocationUpAverage(APP, u.lat, u.lon, T, l)));
    }

    /**
     * How many of the records lie within 200 m of r, adding their bytes and durations into sums.
     */
    private static int within200m(LocationMeasurement r, List<LocationMeasurement> records, long[] sums) {
        int n = 0;
        float[] distance = new float[1];
        for (LocationMeasurement m : records) {
            android.location.Location.distanceBetween(r.lat, r.lon, m.lat, m.lon, distance);
            if (distance[0] <= 200) {
                n++;
                if (sums != null) {
                    sums[0] += m.bytes;
                    sums[1] += m.duration;
                }
            }
        }
        return n;
    }

    /**
     * Makes the call with a listener and runs the main looper (which delivers the bind) until the
     * API thread hands over the result.
     */
    static <T> T result(Consumer<TrafficMonitorServiceHandler.ResultListener<T>> call) throws Exception {
        BlockingQueue<T> results = new LinkedBlockingQueue<>();
        call.accept(results::add);
        SystemHost.await(() -> !results.isEmpty(), 30000);
        return results.poll();
    }
}
