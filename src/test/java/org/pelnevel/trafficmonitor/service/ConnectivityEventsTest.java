/*
 * Sends connectivity broadcasts through a shadowed ConnectivityManager and checks PowerSave's
 * static wifi and cell flags after each one. A traffic burst then produces a stored session, and
 * its "connectivityEvents" array must hold one entry per actual state change. Those events must be
 * gone afterwards: a new ConnectivityEvents returns an empty array.
 */
package org.pelnevel.trafficmonitor.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.telephony.TelephonyManager;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Connectivity broadcasts set PowerSave's flags and store one event per state change, which
 * the next session drains under "connectivityEvents".
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectivityEventsTest {
    @Test
    public void stateChangesAreFlaggedStoredAndDrainedOnce() throws Exception {
        Context app = SystemHost.app();
        TrackerService service = SystemHost.startRequestedService();
        ShadowConnectivityManager cm = shadowOf(service.getSystemService(ConnectivityManager.class));
        // Wi-Fi connected and mobile down must set wifiConnected and clear cellConnected.
        networks(app, cm, true);
        assertTrue(PowerSave.wifiConnected);
        assertFalse(PowerSave.cellConnected);
        // The mobile state is broadcast twice; the repeat is no change, so only two events (Wi-Fi,
        // then cell) are expected.
        networks(app, cm, false);
        networks(app, cm, false);
        assertFalse(PowerSave.wifiConnected);
        assertTrue(PowerSave.cellConnected);

        // The burst makes the service store a session, which drains the pending connectivity
        // events into it.
        SystemHost.traffic(4000, 100_000, 10_000);
        JSONArray events = SystemHost.firstStoredSession().getJSONArray("connectivityEvents");
        assertEquals(2, events.length());
        String all = events.toString();
        assertTrue(all.contains("\"wifiState\":\"CONNECTED\"") && all.contains("\"cellState\":\"CONNECTED\""));
        // A fresh ConnectivityEvents finds nothing left, showing that draining removed the stored
        // events.
        assertEquals(0, ((JSONArray) new ConnectivityEvents(app).toJson()).length());
    }

    /** The system moves to Wi-Fi (or back to mobile) and broadcasts the change. */
    private static void networks(Context app, ShadowConnectivityManager cm, boolean wifi) {
        // Puts the two network types in opposite states, so exactly one is connected, and marks
        // only that one as connected.
        DetailedState on = DetailedState.CONNECTED, off = DetailedState.DISCONNECTED;
        cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(wifi ? on : off,
                ConnectivityManager.TYPE_WIFI, 0, true, wifi));
        cm.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(wifi ? off : on,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, !wifi));
        // EXTRA_NO_CONNECTIVITY is false because one network is always up in these states.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
        // Idling the main looper delivers the broadcast to registered receivers before the caller
        // asserts.
        ShadowLooper.idleMainLooper();
    }
}
