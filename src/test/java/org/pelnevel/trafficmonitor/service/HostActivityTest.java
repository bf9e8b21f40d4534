/*
 * Starts the service with bandwidth statistics off and sets up an activity, then waits until the
 * app has a bound service connection. After traffic runs, the stored session's "hostActivity" must
 * name the activity class. Stopping the activity must then leave an unbound connection.
 */
package org.pelnevel.trafficmonitor.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Host activity notices: a started host activity is named in the next session as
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
        // The bind is not checked at once but polled for up to 10 s.
        assertTrue(SystemHost.await(() -> !shadowOf(app).getBoundServiceConnections().isEmpty(), 10000));

        SystemHost.traffic(4000, 100_000, 10_000);
        assertEquals(Activity.class.getName(), SystemHost.firstStoredSession().getString("hostActivity"));

        activity.stop();
        assertTrue(SystemHost.await(() -> !shadowOf(app).getUnboundServiceConnections().isEmpty(), 10000));
    }
}
