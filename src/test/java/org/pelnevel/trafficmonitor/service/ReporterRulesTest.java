package org.pelnevel.trafficmonitor.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.CollectionServer;

/**
 * Reporter rules: failed batches are kept and resent, other 4xx replies count as delivered,
 * a blacklisting 403 stops collection (and the service without bandwidth statistics), a session
 * stored during a send is kept for the next, and a send is due six hours after the last one.
 */
@RunWith(RobolectricTestRunner.class)
public class ReporterRulesTest {
    private static final String URL = "https://localhost:8443/sessions";

    @Test
    public void failuresAreKeptOther4xxDeliveredBlacklistObeyed() throws Exception {
        Context app = SystemHost.app();
        TrackerService service = SystemHost.startRequestedService();
        File failed = app.getFileStreamPath("rulesFailedJsons.txt");
        File dir = Files.createTempDirectory("collection").toFile();
        lastSend(app, "rules", 0); // not due, so storeSession only stores
        Reporter r = new Reporter(app, new ResultPackager(app), URL, "rules");
        String marker = UUID.randomUUID().toString();
        r.storeSession(new JSONObject().put("marker", marker));

        assertEquals(1, r.sendNotSentResults(1)); // nobody listens on 8443 yet
        assertTrue(new String(Files.readAllBytes(failed.toPath())).contains(marker));
        assertEquals(0, app.getFileStreamPath("rulesWaitingJsons.txt").length());

        try (CollectionServer server = new CollectionServer(8443, dir).start()) {
            assertEquals(0, r.sendNotSentResults(1));
            assertTrue(server.batches.stream().anyMatch(b -> b.contains(marker)));
            assertFalse(failed.exists());

            Files.write(failed.toPath(), "not json\n\n".getBytes()); // the server answers 400
            assertEquals(0, r.sendNotSentResults(1));
            assertFalse(failed.exists());
        }

        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        try (CollectionServer blocking = new CollectionServer(port, dir).start()) {
            blocking.blacklist = true; // on a port of its own, so other apps' uploads are spared
            Reporter b = new Reporter(app, r.packager, "https://localhost:" + port + "/sessions", "rules");
            b.storeSession(new JSONObject().put("marker", marker));
            assertEquals(0, b.sendNotSentResults(1));
            assertFalse(failed.exists());
            assertTrue(TrackerService.dontCollect);
            assertTrue(TrackerService.SP.getBoolean("dontCollect", false));
            assertFalse(TrackerService.SP.contains("dontRun"));
            assertFalse(shadowOf(service).isStoppedBySelf());

            service.optBandwidthStatistics = false;
            b.storeSession(new JSONObject().put("marker", marker));
            assertEquals(0, b.sendNotSentResults(1));
            assertTrue(shadowOf(service).isStoppedBySelf());
            assertFalse(service.scanThread.scan);
            assertFalse(TrackerService.isAllowedToRun(app));
        }
    }

    @Test
    public void aSessionStoredWhileASendIsUnderWayWaitsForTheNext() throws Exception {
        Context app = SystemHost.app();
        SystemHost.startRequestedService();
        lastSend(app, "late", 0); // not due, so storeSession only stores
        Files.write(app.getFileStreamPath("lateFailedJsons.txt").toPath(), "{}\n\n".getBytes());
        try (ServerSocket server = new ServerSocket(0)) {
            Reporter r = new Reporter(app, new ResultPackager(app), "https://localhost:" + server.getLocalPort() + "/sessions", "late");
            // The session comes in while the earlier failed result is being posted, after the
            // waiting sessions have been read; then that post fails.
            new Thread(() -> {
                try (Socket post = server.accept()) {
                    r.storeSession(new JSONObject().put("marker", "late"));
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }).start();
            assertEquals(1, r.sendNotSentResults(1));
        }
        assertTrue(new String(Files.readAllBytes(app.getFileStreamPath("lateWaitingJsons.txt").toPath())).contains("late"));
    }

    @Test
    public void reportingIsDueSixHoursAfterTheLastSend() {
        Context app = SystemHost.app();
        Reporter r = new Reporter(app, new ResultPackager(app), URL, "due");
        long hour = 3600_000L;
        PowerSave.wifiConnected = true;
        PowerSave.powerConnected = true;
        lastSend(app, "due", 6 * hour - 60_000);
        assertFalse(r.processReporting());
        lastSend(app, "due", 6 * hour);
        assertTrue(r.processReporting());
        PowerSave.wifiConnected = false;
        PowerSave.powerConnected = false;
        lastSend(app, "due", 16 * hour);
        assertFalse(r.processReporting()); // on mobile data it waits longer
        lastSend(app, "due", 16 * hour + 60_000);
        assertTrue(r.processReporting());
    }

    /** Sets the named reporter's last send to the given ms ago. */
    private static void lastSend(Context app, String name, long ago) {
        app.getSharedPreferences(name + "Reporter", 0).edit()
                .putLong("lastSend", Time.getWallclockMonotonicTimeMillis() - ago).commit();
    }
}
