/*
 * Starts TrackerService the way the app requests it and checks that the started service is wired
 * up. Its commonReceiver must be registered for each of the five actions, its scan thread must be
 * alive with the shared uncaught-exception handler, one overlay view with the download text must
 * be in the window manager, and the phone-state listener must be registered. onDestroy must then
 * end the scan thread and unregister the receiver for every action.
 */
package org.pelnevel.trafficmonitor.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.view.View;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.pelnevel.trafficmonitor.R;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Service start: the started TrackerService has joined its parts (receiver, scan thread with the
 * crash handler, live strip, phone-state listener); its destruction ends the scan and the receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceStartTest {
    /**
     * The actions commonReceiver must answer while the service runs, and must drop after
     * onDestroy.
     */
    private static final String[] ACTIONS = {ConnectivityManager.CONNECTIVITY_ACTION, Intent.ACTION_SCREEN_OFF,
            Intent.ACTION_POWER_CONNECTED, Intent.ACTION_POWER_DISCONNECTED, TrackerService.RATING_ACTION};

    @Test
    public void startedServiceJoinsItsPartsAndDestroyEndsThem() throws Exception {
        Application app = SystemHost.app();
        TrackerService service = SystemHost.startRequestedService();
        // The started service publishes itself in the static instance field.
        assertSame(service, TrackerService.instance);
        for (String action : ACTIONS) {
            assertTrue(action, shadowOf(app).getReceiversForIntent(new Intent(action)).contains(service.commonReceiver));
        }
        assertTrue(service.scanThread.isAlive());
        assertTrue(TrackerService.TrackerUncaughtExceptionHandler instanceof ServiceUncaughtExceptionHandler);
        // The handler is static, so every scan thread the service starts shares it.
        assertSame(TrackerService.TrackerUncaughtExceptionHandler, service.scanThread.getUncaughtExceptionHandler());
        // The live strip is the only view the service adds to the window manager.
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
        assertEquals(1, views.size());
        assertNotNull(views.get(0).findViewById(R.id.downText));
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        assertTrue(shadowOf(tm).getListener() instanceof TelephonyLogic.MyPhoneStateListener);
        // No critical operation stays open: not the failed /proc read at start, nor a throttled one.
        assertTrue(shadowOf(service).isForegroundStopped());
        // A refresh right after start is expected to be throttled, and must not leave the service
        // in the foreground.
        InterfaceStats.refreshStats(false);
        assertTrue(shadowOf(service).isForegroundStopped());

        // onDestroy is called directly. The join gives the scan thread up to 10 s to finish before
        // it is checked.
        service.onDestroy();
        service.scanThread.join(10000);
        assertFalse(service.scanThread.isAlive());
        for (String action : ACTIONS) {
            assertFalse(action, shadowOf(app).getReceiversForIntent(new Intent(action)).contains(service.commonReceiver));
        }
    }
}
