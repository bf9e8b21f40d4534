package org.pelnevel.trafficmonitor.service;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.pelnevel.trafficmonitor.R;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The start (start.sh, with the stand-ins already running): Robolectric brings the app up from its
 * manifest, whose TrafficMonitorApplication asks for TrackerService; the host starts and binds it as
 * Android would, the phone downloads for a while over its mobile network, and this prints what the
 * app did. Then the phone sends more than it receives for a while, and the upload is measured too.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void run() throws Exception {
        Context app = SystemHost.app();
        SystemHost.startRequestedService();
        // The fix comes before tracking starts, so stored measurements can carry this latitude and
        // longitude.
        SystemHost.locate(60.1699, 24.9384);
        TrafficMonitorServiceHandler.startTracker(app, new MeasurementListener.Stub() {
            @Override
            public void onDownloadMeasurement(long ts, long rate, double acc) {
                System.out.println("listener: download measurement " + rate + " bit/s at " + ts);
            }

            @Override
            public void onUploadMeasurement(long ts, long rate, double acc) {
                System.out.println("listener: upload measurement " + rate + " bit/s at " + ts);
            }
        }, null);
        // Binding works because startRequestedService registered the service's binder for the
        // app's intent.
        TrafficMonitorServiceHandler.bind(app);

        System.out.println("phone: 8 s of mobile traffic, 1250000 B/s down, 50000 B/s up");
        // 1,250,000 B/s is 10,000,000 bit/s, the rate the download listener should report.
        SystemHost.traffic(8000, 1_250_000, 50_000);
        // The live strip is the first view the service added to the window manager.
        View strip = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews().get(0);
        System.out.println("live strip: " + ((TextView) strip.findViewById(R.id.downText)).getText() + " "
                + ((TextView) strip.findViewById(R.id.upText)).getText()
                + (strip.getVisibility() == View.VISIBLE ? " (shown)" : " (hidden)"));
        System.out.println("phone: traffic stops");
        // After 8 s of idle time, the strip's visibility shows whether it hides when traffic
        // stops.
        SystemHost.traffic(8000, 0, 0);
        System.out.println("live strip: " + (strip.getVisibility() == View.VISIBLE ? "shown" : "hidden"));

        // Queries with null bounds and 0, and prints each download record through printRecords.
        TrafficMonitorServiceHandler.getLocationDownMeasurements(app, null, null, 0, printRecords("download", "received"));

        System.out.println("phone: 7 s of mobile traffic, 120000 B/s down, 600000 B/s up");
        // Upload now dominates: 600,000 B/s is 4,800,000 bit/s up, against 960,000 bit/s down.
        SystemHost.traffic(7000, 120_000, 600_000);
        System.out.println("phone: traffic stops");
        SystemHost.traffic(8000, 0, 0);
        TrafficMonitorServiceHandler.getLocationUpMeasurements(app, null, null, 0, printRecords("upload", "sent"));
        // One more idle second before looking for the uploaded sessions.
        SystemHost.traffic(1000, 0, 0);
        Path received = Paths.get(System.getProperty("collection.dir", "target/collection"), "sessions.jsonl");
        SystemHost.await(() -> Files.exists(received), 30000);
        System.out.println("collection stand-in received: "
                + (Files.exists(received) ? Files.readAllLines(received) : "nothing"));
    }

    /**
     * Builds a listener that prints each record of a query. The kind and verb label the direction,
     * and durations print in microseconds.
     */
    private static TrafficMonitorServiceHandler.ResultListener<List<LocationMeasurement>> printRecords(String kind,
            String moved) {
        return new TrafficMonitorServiceHandler.ResultListener<List<LocationMeasurement>>() {
            @Override
            public void onResult(List<LocationMeasurement> list) {
                for (LocationMeasurement m : list) {
                    System.out.println("query: " + kind + " record " + m.bytes + " B in " + m.duration + " us at "
                            + m.lat + "," + m.lon + ", " + m.totalBytes + " B " + moved + " in all");
                }
            }
        };
    }
}
