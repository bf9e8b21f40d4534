package org.pelnevel.trafficmonitor.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * J14 host activity notices: a started host activity is named in the next session as
 * "hostActivity"; its stop, the last one, unbinds the API.
 */
@RunWith(RobolectricTestRunner.class)
public class HostActivityTest {
    @Test
    public void startedActivityLandsInSessionAndLastStopUnbinds() throws Exception {
        Application app = SystemHost.app();
        TrackerService service = SystemHost.startRequestedService();
        service.optBandwidthStatistics = false;
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        assertTrue(SystemHost.await(() -> !shadowOf(app).getBoundServiceConnections().isEmpty(), 10000));

        SystemHost.traffic(4000, 100_000, 10_000);
        File waiting = new File(app.getFilesDir(), "trafficmonitorWaitingJsons.txt");
        assertTrue(SystemHost.await(() -> waiting.length() > 0, 30000));
        String stored = new String(Files.readAllBytes(waiting.toPath()), StandardCharsets.UTF_8).trim().split("\n")[0];
        assertEquals(Activity.class.getName(), new JSONObject(stored).getString("hostActivity"));

        activity.stop();
        assertTrue(SystemHost.await(() -> !shadowOf(app).getUnboundServiceConnections().isEmpty(), 10000));
    }
}
