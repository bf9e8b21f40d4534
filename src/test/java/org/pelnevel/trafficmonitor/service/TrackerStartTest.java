/*
 * Checks how tracking starts and stops on the application from SystemHost.app(). The first test
 * shows a TrackerService start already requested and a bind once an activity starts. The second
 * blocks starting with the "dontRun" flag in the "trafficmonitor" preferences and with a denied
 * fine-location permission. The third makes an API call while the service can neither run nor bind
 * and requires the API thread to stay free. The last checks stopTracker. Each test inspects
 * Robolectric's shadow of the app for started, stopped and bound services.
 */
package org.pelnevel.trafficmonitor.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Start tracking: the app's start asks for TrackerService and watches the host's activities;
 * the rules that keep the service from running (an API call then fails at once), stopTracker.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackerStartTest {
    /**
     * The first test finds a service start already recorded on this app without starting one
     * itself, so obtaining the app is what runs its start.
     */
    private final Application app = SystemHost.app();
    private final ComponentName tracker = new ComponentName(app, TrackerService.class);

    @Test
    public void appStartRequestsServiceAndRegistersActivityListener() throws Exception {
        // peekNextStartedService, unlike getNextStartedService, leaves the recorded intent in
        // place for later checks.
        assertEquals(TrafficMonitorServiceHandler.getServiceIntent(app).getComponent(),
                shadowOf(app).peekNextStartedService().getComponent());
        assertEquals(tracker, TrafficMonitorServiceHandler.getServiceIntent(app).getComponent());
        assertTrue(TrafficMonitorServiceHandler.isMyServiceRunning(app));
        SystemHost.startRequestedService();
        // setup drives the activity through create, start and resume, firing the lifecycle
        // callbacks the app registered; the bind happens on another thread, hence the polling wait
        // of up to 10 s.
        Robolectric.buildActivity(Activity.class).setup();
        // The registered listener's start notice makes the API thread bind the service.
        assertTrue("no activity listener registered at app start", SystemHost.await(
                () -> !shadowOf(app).getBoundServiceConnections().isEmpty(), 10000));
    }

    @Test
    public void blacklistedOrWithoutFineLocationNothingStarts() {
        // Starts recorded by the app's start are cleared first, so the final assertNull shows that
        // neither startTracker call added one.
        shadowOf(app).clearStartedServices();
        // commit writes synchronously, so isAllowedToRun on the next line already reads the new
        // value.
        app.getSharedPreferences("trafficmonitor", 0).edit().putBoolean("dontRun", true).commit();
        assertFalse(TrackerService.isAllowedToRun(app));
        assertFalse(TrafficMonitorServiceHandler.startTracker(app));
        // The flag is cleared before the permission is denied, so the second pair of false results
        // comes from the permission alone.
        app.getSharedPreferences("trafficmonitor", 0).edit().putBoolean("dontRun", false).commit();
        assertTrue(TrackerService.isAllowedToRun(app));
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertFalse(TrackerService.isAllowedToRun(app));
        assertFalse(TrafficMonitorServiceHandler.startTracker(app));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void anApiCallWhileTheServiceMayNotRunLeavesTheApiThreadFree() throws Exception {
        TrafficMonitorServiceHandler.unbind(app); // as when the host's last activity stops
        // The service has stopped and may not start again; Android connects no bind to it then.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.emptyList());
        // Robolectric then refuses binds to TrackerService, so a bind attempt never connects.
        shadowOf(app).declareComponentUnbindable(tracker);
        app.getSharedPreferences("trafficmonitor", 0).edit().putBoolean("dontRun", true).commit();
        // The test does not wait on this call itself; it waits only for the API thread to run
        // later work.
        TrafficMonitorServiceHandler.purgeMeasurementData(app);
        AtomicBoolean next = new AtomicBoolean();
        // A marker task posted to the serviceAPIHandler thread runs only after the work queued
        // before it has returned, so a wait for a bind that never connects leaves next false until
        // the timeout; if no such thread exists, nothing is posted and the wait fails.
        for (Looper l : ShadowLooper.getAllLoopers()) {
            if (l.getThread().getName().equals("serviceAPIHandler")) {
                new Handler(l).post(() -> next.set(true));
            }
        }
        assertTrue("the API thread is stuck", SystemHost.await(next::get, 5000));
    }

    @Test
    public void stopTrackerStopsTheService() {
        TrafficMonitorServiceHandler.stopTracker(app);
        // getNextStoppedService returns the intent recorded by stopService, so this passes only if
        // stopTracker stopped the TrackerService component.
        assertEquals(tracker, shadowOf(app).getNextStoppedService().getComponent());
    }
}
