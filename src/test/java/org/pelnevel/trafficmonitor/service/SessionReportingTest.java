/*
 * Runs the whole reporting path against a local CollectionServer on port 8443. The service starts,
 * SystemHost plays a 5 s burst of mobile traffic, and the test waits up to a minute for a batch
 * carrying this client's installation id. That batch must hold the device and exactly one session
 * with sane times, traffic samples and power-save data. Afterwards the waiting file must drain and
 * no failed file may appear.
 */
package org.pelnevel.trafficmonitor.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.CollectionServer;

/**
 * A burst of traffic becomes one session document that is stored, then uploaded in a batch
 * with the device and client, after which the waiting file is empty.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionReportingTest {
    @Test
    public void finishedSessionIsStoredAndUploaded() throws Exception {
        File dir = Files.createTempDirectory("collection").toFile();
        // The server writes into a fresh temporary directory, and try-with-resources closes it
        // when the test ends.
        try (CollectionServer server = new CollectionServer(8443, dir).start()) {
            Context app = SystemHost.app();
            SystemHost.startRequestedService();
            String clientId = Util.getClientId(app);
            // 5 s of device time at 500,000 B/s down and 20,000 B/s up form one session.
            SystemHost.traffic(5000, 500_000, 20_000);
            // A one-element array lets the lambda hand the match back out.
            JSONObject[] mine = new JSONObject[1];
            assertTrue("no batch from this client", SystemHost.await(() -> {
                // The loop works on a copy, because the server adds batches from its own thread.
                for (String b : server.batches.toArray(new String[0])) {
                    JSONObject j = new JSONObject(b);
                    // Only batches whose client installationId equals this client's id are taken.
                    if (clientId.equals(j.getJSONObject("client").optString("installationId"))) {
                        mine[0] = j;
                    }
                }
                return mine[0] != null;
            }, 60000));

            assertNotNull(mine[0].optJSONObject("device"));
            JSONArray sessions = mine[0].getJSONArray("sessions");
            assertEquals(1, sessions.length());
            JSONObject s = sessions.getJSONObject(0);
            assertTrue(s.getLong("end") >= s.getLong("start") && s.getLong("start") > 0);
            assertTrue(s.getJSONArray("trafficSamples").length() > 0);
            assertNotNull(s.optJSONObject("powerSave"));
            File waiting = new File(app.getFilesDir(), "trafficmonitorWaitingJsons.txt");
            // The waiting file empties only once the upload has gone through, and a failed upload
            // would create the failed file.
            assertTrue(SystemHost.await(() -> waiting.length() == 0, 20000));
            assertFalse(new File(app.getFilesDir(), "trafficmonitorFailedJsons.txt").exists());
        }
    }
}
