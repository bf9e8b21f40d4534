/*
 * Exercises BandwidthStatistics in two ways. The first test writes records directly with
 * saveToDisk and checks the time, radius and average queries against them. The second feeds
 * bandwidth estimates straight into statisticsListener and checks what onScanStop appends. It also
 * checks that onScanStop resets the accumulated byte and duration totals. The records show the
 * constructor order: the fourth argument is bytes, the fifth duration, the last timestamp.
 */
package org.pelnevel.trafficmonitor.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Location;
import android.telephony.TelephonyManager;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.LongStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTrafficStats;

/** BandwidthStatistics' 52-byte record file, its queries and the records onScanStop appends. */
@RunWith(RobolectricTestRunner.class)
public class BandwidthStatisticsTest {
    private static final String DOWN = "LocationDownStats_v1.bin", UP = "LocationUpStats_v1.bin";
    private static final double LAT = 60.17, LON = 24.94;

    /**
     * Reduces query results to their timestamps so order and membership can be compared as plain
     * lists.
     */
    private static List<Long> ts(List<LocationMeasurement> list) {
        return list.stream().map(m -> m.timestamp).collect(Collectors.toList());
    }

    @Test
    public void queriesFilterByTimeAndTile() {
        Context ctx = SystemHost.app();
        // With no DataVolumeTracker, the instance is used only for reading the files.
        BandwidthStatistics bs = new BandwidthStatistics(ctx, null, null, null);
        // An empty store averages to 0.0, while a store whose records all fall outside the query
        // gives NaN (see below).
        assertEquals(0.0, bs.getLocationAverage(DOWN, LAT, LON, 1000, 0), 0);
        assertNull(bs.getLastMeasurement(DOWN));
        // A record with zero bytes is refused: saveToDisk returns false and nothing is written.
        assertFalse(new LocationMeasurement(LAT, LON, 5, 0, 1000000, 13, 1, 50).saveToDisk(ctx, DOWN));

        // ts 100..700; 400 lies 1.1 km north.
        for (int i = 1; i <= 7; i++) {
            // Only i = 4 (timestamp 400) is shifted 0.01° of latitude, about 1.1 km north; all
            // other records sit on the tile centre.
            double lat = i == 4 ? LAT + 0.01 : LAT;
            assertTrue(new LocationMeasurement(lat, LON, i, 1000 * i, 100000 * (8 - i), 13, 7L * i, 100L * i).saveToDisk(ctx, DOWN));
        }
        // With no location, the query keeps timestamps strictly greater than from. For example,
        // from 300 gives 400..700, and from 700 or 1000 gives an empty list.
        for (long from : new long[] {0, 50, 100, 300, 350, 699, 700, 1000}) {
            List<Long> all = LongStream.rangeClosed(1, 7).map(i -> 100 * i).boxed().collect(Collectors.toList());
            all.removeIf(t -> t <= from);
            assertEquals("from " + from, all, ts(bs.getDownLocationMeasurements(null, null, null, from)));
        }

        float[] d = new float[1];
        // The real distance to the shifted record is measured so the radius can sit just above and
        // just below it.
        Location.distanceBetween(LAT, LON, LAT + 0.01, LON, d);
        assertEquals(List.of(500L, 600L, 700L), ts(bs.getDownLocationMeasurements(LAT, LON, 0, 450)));
        // A radius of ceil(d) includes the record at 400, so the radius bound is inclusive;
        // results come back in timestamp order.
        assertEquals(List.of(400L, 500L), ts(bs.getDownLocationMeasurements(LAT, LON, (int) Math.ceil(d[0]), 300).subList(0, 2)));
        // A radius of floor(d) drops 400, leaving 300 then 500 first.
        assertEquals(List.of(300L, 500L), ts(bs.getDownLocationMeasurements(LAT, LON, (int) Math.floor(d[0]), 200).subList(0, 2)));

        // 300, 500, 600, 700 (400 is out of the tile): 21000 B in 1.1 s.
        assertEquals(8 * 21000 / 1.1, bs.getLocationAverage(DOWN, LAT, LON, 100, 299), 1e-6);
        // No record is newer than 700, and this yields NaN rather than the 0.0 of an empty file.
        assertTrue(Double.isNaN(bs.getLocationAverage(DOWN, LAT, LON, 100, 700)));

        // The last measurement is the last record appended, timestamp 700 with 7000 bytes and
        // duration 100000.
        LocationMeasurement last = bs.getLastMeasurement(DOWN);
        assertEquals(700L, last.timestamp);
        assertEquals(7000, last.bytes);
        assertEquals(100000, last.duration);
    }

    @Test
    public void scanStopStoresLongEnoughDirectionsAndResets() {
        Context ctx = SystemHost.app();
        new LocationLogic(ctx);
        SystemHost.locate(LAT, LON);
        // These totals become totalBytes of the stored records: 5000 on the down record, 3000 on
        // the up record.
        ShadowTrafficStats.setTotalRxBytes(5000);
        ShadowTrafficStats.setTotalTxBytes(3000);
        BandwidthStatistics bs = new BandwidthStatistics(ctx, null, null, new DataVolumeTracker(ctx));
        // Estimates are fed directly through the listener, bypassing probing. The arguments are
        // bytes, duration and network type.
        ProbeClient.ProbeListener l = bs.statisticsListener;

        // A duration of 15000 is too short to store. The scan stop also discards it, so it does
        // not add to the next sums (the record below has duration 20000, not 35000).
        l.onDownlinkBWEstimateCalculated(100000, 15000, TelephonyManager.NETWORK_TYPE_HSPAP);
        bs.onScanStop();
        assertNull(bs.getLastMeasurement(DOWN));

        // Two 10000-long estimates sum to a duration of 20000 and 200000 bytes, which is long
        // enough; an upload lasting 19999 is not.
        l.onDownlinkBWEstimateCalculated(100000, 10000, TelephonyManager.NETWORK_TYPE_LTE);
        l.onDownlinkBWEstimateCalculated(100000, 10000, TelephonyManager.NETWORK_TYPE_LTE);
        l.onUplinkBWEstimateCalculated(9000, 19999, TelephonyManager.NETWORK_TYPE_LTE);
        bs.onScanStop();
        LocationMeasurement m = bs.getLastMeasurement(DOWN);
        assertEquals(200000, m.bytes);
        assertEquals(20000, m.duration);
        assertEquals(TelephonyManager.NETWORK_TYPE_LTE, m.netType);
        assertEquals(5000L, m.totalBytes);
        assertEquals(LAT, m.lat, 1e-9);
        assertNull(bs.getLastMeasurement(UP));
        // All four accumulators are zeroed after each scan stop, whether or not a record was
        // written.
        assertEquals(0, bs.downbytes + bs.downduration + bs.upbytes + bs.upduration);

        // A scan stop with nothing accumulated appends nothing; the down file still holds exactly
        // one 52-byte record.
        bs.onScanStop();
        // Exactly 20000 is accepted, so the minimum duration is inclusive.
        l.onUplinkBWEstimateCalculated(9000, 20000, TelephonyManager.NETWORK_TYPE_LTE);
        bs.onScanStop();
        assertEquals(52, new File(ctx.getFilesDir(), DOWN).length());
        m = bs.getLastMeasurement(UP);
        assertEquals(9000, m.bytes);
        assertEquals(3000L, m.totalBytes);
    }
}
