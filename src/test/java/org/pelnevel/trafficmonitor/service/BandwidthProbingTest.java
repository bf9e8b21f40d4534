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
 * J4: while mobile traffic flows the service probes the probe server; at scan stop it appends one
 * location-tagged download record and tells the bound host's listener about it.
 */
@RunWith(RobolectricTestRunner.class)
public class BandwidthProbingTest {
    @Test
    public void trafficIsProbedStoredAndReportedToTheListener() throws Exception {
        try (ProbeServer probe = new ProbeServer(4500).start()) {
            Context app = SystemHost.app();
            SystemHost.startRequestedService();
            SystemHost.locate(60.1699, 24.9384);
            List<long[]> down = new CopyOnWriteArrayList<>();
            TrafficMonitorServiceHandler.startTracker(app, new MeasurementListener.Stub() {
                @Override
                public void onDownloadMeasurement(long ts, long rate, double acc) {
                    down.add(new long[] {ts, rate});
                }

                @Override
                public void onUploadMeasurement(long ts, long rate, double acc) {
                }
            }, null);
            TrafficMonitorServiceHandler.bind(app);

            SystemHost.traffic(18000, 1_250_000, 50_000);
            assertTrue("no download measurement", SystemHost.await(() -> !down.isEmpty(), 30000));

            assertTrue(probe.probesSent.get() > 0);
            File stats = new File(app.getFilesDir(), "LocationDownStats_v1.bin");
            assertEquals(52, stats.length());
            LocationMeasurement m = new LocationMeasurement();
            try (DataInputStream in = new DataInputStream(new FileInputStream(stats))) {
                m.readFromDataInputStream(in);
            }
            assertTrue(m.bytes > 0 && m.duration >= 20000);
            assertEquals(60.1699, m.lat, 0.01);
            assertEquals(24.9384, m.lon, 0.01);
            assertEquals(1, down.size());
            assertEquals(m.timestamp, down.get(0)[0]);
            assertEquals(Util.getBPS(m.bytes, m.duration), down.get(0)[1]);
        }
    }
}
