/*
 * Checks that a screen-off broadcast makes the tracker write the current mobile receive and send
 * counters into its "datavolumetracker" preferences. It then checks that the next stored session
 * reports the receive count as both its cellular and its total download bytes. That session must
 * also list this app's package and an installed app whose label is styled text. SystemHost starts
 * the service, runs the traffic and finds the stored session, and DeviceClock supplies the
 * TrafficStats counters the test reads back.
 */
package org.pelnevel.trafficmonitor.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.TrafficStats;
import android.text.SpannedString;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * A screen-off broadcast makes DataVolumeTracker record the counters, and the next stored
 * session reports them under "dataUsage".
 */
@RunWith(RobolectricTestRunner.class)
public class DataVolumeTrackerTest {
    @Test
    public void screenOffRecordsCountersThatTheNextSessionReports() throws Exception {
        Context app = SystemHost.app();
        SystemHost.startRequestedService();
        // The label is a SpannedString, not a String, and the session must still carry it as the
        // plain name "Styled".
        PackageInfo styled = new PackageInfo(); // an app whose label is styled text
        styled.packageName = "org.example.styled";
        styled.applicationInfo = new ApplicationInfo();
        styled.applicationInfo.packageName = styled.packageName;
        styled.applicationInfo.nonLocalizedLabel = new SpannedString("Styled");
        shadowOf(app.getPackageManager()).installPackage(styled);
        // Moves traffic at 100000 bytes a second down and 20000 up, so the mobile counters are
        // above zero before the broadcast.
        SystemHost.traffic(4000, 100_000, 20_000);
        SharedPreferences dv = app.getSharedPreferences("datavolumetracker", 0);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Idling the main looper delivers the broadcast. "lastAppUpdate" appearing is then taken
        // as the sign that the counters have been written, polled for up to 20 s.
        ShadowLooper.idleMainLooper();
        assertTrue(SystemHost.await(() -> dv.contains("lastAppUpdate"), 20000));
        long rx = TrafficStats.getMobileRxBytes();
        // A positive reading keeps the stored value from passing by matching the getLong default
        // of 0.
        assertTrue(rx > 0);
        assertEquals(rx, dv.getLong("cellular_rx_current_bytes", 0));
        assertEquals(TrafficStats.getMobileTxBytes(), dv.getLong("cellular_tx_current_bytes", 0));

        // Cellular and total download bytes can both equal the mobile counter because DeviceClock
        // sets the total counters to the same values as the mobile ones.
        JSONObject usage = SystemHost.firstStoredSession().getJSONObject("dataUsage");
        JSONObject total = usage.getJSONObject("totalUsage");
        assertEquals(rx, total.getJSONObject("cellular").getJSONObject("download").getLong("bytes"));
        assertEquals(rx, total.getJSONObject("total").getJSONObject("download").getLong("bytes"));
        JSONArray apps = usage.getJSONObject("appUsage").getJSONArray("appStats");
        // The app list is searched as JSON text, so entry order and other fields do not matter.
        assertTrue(apps.toString().contains("\"pkgName\":\"" + app.getPackageName() + "\""));
        assertTrue(apps.toString().contains("\"appName\":\"Styled\""));
    }
}
