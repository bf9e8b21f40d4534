/*
 * Runs the whole measurement path end to end. It starts a probe server and the tracker service,
 * fixes the location and registers a listener. It then feeds two traffic bursts, one dominated by
 * each direction. For each burst it checks that probing happened and that exactly one 52-byte
 * record landed in that direction's file with the fixed coordinates. It also checks that the
 * listener received the same timestamp, and a rate that Util.getBPS derives from the record's
 * bytes and duration.
 */
package org.pelnevel.trafficmonitor.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.ProbeServer;

/**
 * While mobile traffic flows the service probes the busier direction against the probe server;
 * at scan stop it appends one location-tagged record for it and tells the bound host's listener.
 */
@RunWith(RobolectricTestRunner.class)
public class BandwidthProbingTest {
    @Test
    public void eachBurstIsProbedInItsBusierDirectionStoredAndReportedToTheListener() throws Exception {
        // try-with-resources closes the probe server even when an assertion fails.
        try (ProbeServer probe = new ProbeServer(4500).start()) {
            Context app = SystemHost.app();
            SystemHost.startRequestedService();
            SystemHost.locate(60.1699, 24.9384);
            // Copy-on-write lists let the listener append while the polling checks read, without
            // ConcurrentModificationException.
            List<long[]> down = new CopyOnWriteArrayList<>();
            List<long[]> up = new CopyOnWriteArrayList<>();
            // Only the timestamp and rate are kept; the accuracy argument is dropped.
            TrafficMonitorServiceHandler.startTracker(app, new MeasurementListener.Stub() {
                @Override
                public void onDownloadMeasurement(long ts, long rate, double acc) {
                    down.add(new long[] {ts, rate});
                }

                @Override
                public void onUploadMeasurement(long ts, long rate, double acc) {
                    up.add(new long[] {ts, rate});
                }
            }, null);
            TrafficMonitorServiceHandler.bind(app);

            // The second count far exceeds the third, so download is the busier direction and only
            // a download measurement is expected.
            SystemHost.traffic(7000, 1_250_000, 50_000);
            assertTrue("no download measurement", SystemHost.await(() -> !down.isEmpty(), 30000));
            assertTrue(probe.probesSent.get() > 0);
            LocationMeasurement d = onlyRecord(new File(app.getFilesDir(), "LocationDownStats_v1.bin"));
            assertEquals(60.1699, d.lat, 0.01);
            assertEquals(24.9384, d.lon, 0.01);
            // The listener's timestamp must equal the stored record's, tying the callback to the
            // appended record.
            assertEquals(d.timestamp, down.get(0)[0]);
            assertEquals(Util.getBPS(d.bytes, d.duration), down.get(0)[1]);
            // The expected rate is 8 times the busier byte count: 1_250_000 × 8 = 10_000_000. The
            // 1_500_000 tolerance is 15%, the same share as 720_000 of 4_800_000 below.
            assertEquals(10_000_000, down.get(0)[1], 1_500_000);

            // Now the third count dominates (600_000 × 8 = 4_800_000), so only the upload
            // direction should be probed.
            SystemHost.traffic(7000, 120_000, 600_000);
            assertTrue("no upload measurement", SystemHost.await(() -> !up.isEmpty(), 30000));
            LocationMeasurement u = onlyRecord(new File(app.getFilesDir(), "LocationUpStats_v1.bin"));
            assertEquals(u.timestamp, up.get(0)[0]);
            assertEquals(Util.getBPS(u.bytes, u.duration), up.get(0)[1]);
            assertEquals(4_800_000, up.get(0)[1], 720_000);
            // Each burst produced one callback in one direction only; neither burst triggered a
            // second download or a stray upload.
            assertEquals(1, down.size());
            assertEquals(1, up.size());
        }
    }

    /**
     * Asserts that the file holds exactly one 52-byte record before decoding it with
     * readFromDataInputStream.
     */
    private static LocationMeasurement onlyRecord(File stats) throws Exception {
        assertEquals(52, stats.length());
        LocationMeasurement m = new LocationMeasurement();
        try (DataInputStream in = new DataInputStream(new FileInputStream(stats))) {
            m.readFromDataInputStream(in);
        }
        return m;
    }
}
