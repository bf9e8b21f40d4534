/*
 * Pins the rules under the service's parts, one test per area, on a Robolectric application. The
 * tests cover the client id and the privacy URL built from it, the formatting and rate helpers in
 * Util, PowerSave's battery-driven state, DataVolumeTracker's restart folding, and the telephony
 * JSON. Static state such as the cached client id and PowerSave's last battery read is reset
 * through the reflective set helper before each step that must re-read it.
 */
package org.pelnevel.trafficmonitor.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTrafficStats;

/**
 * The privacy link and the rules under the service's parts: Util, PowerSave, DataVolumeTracker
 * and the telephony JSON.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void privacyUrlCarriesTheStoredClientId() throws Exception {
        set(Util.class, "clientId", null);
        // The cached id was cleared just before, so this call has to load or create the id. The
        // second call must return the same URL, and its suffix must match the first line of the id
        // file.
        String url = TrafficMonitorServiceHandler.getPrivacyURL(app);
        assertEquals(url, TrafficMonitorServiceHandler.getPrivacyURL(app));
        String stored = Files.readAllLines(new File(app.getFilesDir(), "trafficMonitorClientId").toPath()).get(0);
        assertTrue(url.endsWith("?id=" + stored));
    }

    @Test
    public void clientIdComesFromFileThenPrefsThenNew() throws Exception {
        // The id is given only in the preferences, under "UUID", so the first lookup must take it
        // from there and write it to the id file.
        SharedPreferences sp = app.getSharedPreferences("trafficmonitor", 0);
        sp.edit().putString("UUID", "from-prefs").commit();
        set(Util.class, "clientId", null);
        assertEquals("from-prefs", Util.getClientId(app));
        sp.edit().putString("UUID", "changed").commit();
        set(Util.class, "clientId", null);
        // The preferences now hold a different value, but the file written by the previous lookup
        // wins, so "from-prefs" comes back.
        assertEquals("from-prefs", Util.getClientId(app));
        // Opening the file with mode 0 truncates it. The next lookup must then mint a new id
        // rather than reuse "changed", which would fail UUID.fromString.
        app.openFileOutput("trafficMonitorClientId", 0).close();
        set(Util.class, "clientId", null);
        String fresh = Util.getClientId(app);
        assertEquals(fresh, UUID.fromString(fresh).toString());
    }

    @Test
    public void utilHelpers() {
        assertEquals("0b", Util.formatSpeed(0));
        // 1536 / 1024 = 1.5, so the value is shown in Kb with one decimal.
        assertEquals("1.5Kb", Util.formatSpeed(1536));
        assertEquals("0.5b", Util.formatSpeed(0.5));
        // The bytes are summed as unsigned values: 1 + 255 = 256.
        assertEquals(256, Util.checksum(new byte[] {1, (byte) 0xFF}));
        // Bytes become bits per second over a duration in microseconds: 1,250,000 B × 8 ×
        // 1,000,000 / 2,000,000 µs = 5,000,000 bit/s. A zero duration gives 0 instead.
        assertEquals(5_000_000, Util.getBPS(1_250_000, 2_000_000));
        assertEquals(0, Util.getBPS(1_250_000, 0));
        // IPv4 loses its last octet, and IPv6 is returned unchanged.
        assertEquals("10.0.2", Util.obscureIP("10.0.2.15"));
        assertEquals("::1", Util.obscureIP("::1"));
    }

    @Test
    public void batteryLevelSetsTheStateAtMostEveryTenMinutes() throws Exception {
        PowerSave.powerConnected = false;
        // level %, state, good estimation duration; -1 is unreadable
        int[][] cases = {{9, 1, 80000}, {10, 2, 80000}, {35, 3, 40000}, {70, 4, 20000}, {-1, 3, 40000}};
        for (int[] c : cases) {
            battery(c[0]);
            set(PowerSave.class, "lastBatteryUpdate", 0L);
            PowerSave.initialize(app, 0);
            assertEquals(c[1], PowerSave.toJson().getInt("powerState"));
            assertEquals(c[2], PowerSave.getGoodEstimationDurationThreshold());
        }
        battery(5);
        // This is less than ten minutes after the last read, so the 70% state is kept and the 5%
        // reading is ignored.
        PowerSave.updateAutoState();
        assertFalse(PowerSave.isNoOp());
        // Once ten minutes have passed, the 5% level is read and the state drops to no-op, which
        // also stops main data volume collection.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
        PowerSave.updateAutoState();
        assertTrue(PowerSave.isNoOp());
        assertFalse(PowerSave.isMainDataVolumeCollectionAllowed());
        // Connected power overrides the battery state: collection is allowed, with a 20,000
        // threshold and a 900,000 ms (15 min) interval.
        PowerSave.powerConnected = true;
        assertFalse(PowerSave.isNoOp());
        assertTrue(PowerSave.isMainDataVolumeCollectionAllowed());
        assertEquals(20000, PowerSave.getGoodEstimationDurationThreshold());
        assertEquals(900000, PowerSave.getMainDataVolumeCollectionInterval());
        PowerSave.powerConnected = false;
        // After initialize with 4, updateAutoState leaves the state active despite the 5% reading,
        // and toJson leaves out powerState.
        PowerSave.initialize(app, 4);
        PowerSave.updateAutoState();
        assertFalse(PowerSave.isNoOp());
        assertFalse(PowerSave.toJson().has("powerState"));
    }

    @Test
    public void dataVolumeFoldsRestartsAndReportsOnlyNewUpdates() throws Exception {
        AccessibilityEvents.isEnabled = true; // criticalOperationStart then needs no running service
        PowerSave.powerConnected = false;
        // The fixed power state keeps collection allowed whatever the battery is.
        PowerSave.initialize(app, 4);
        DataVolumeTracker dv = new DataVolumeTracker(app);
        assertNull(dv.toJson());
        // The first reading of 1000 B / 10 packets becomes the total, and toJson then reports it
        // once. A second toJson is null because nothing new has arrived.
        assertEquals(1000, update(dv, 1000, 10));
        JSONObject j = (JSONObject) dv.toJson();
        assertEquals(1000, j.getJSONObject("totalUsage").getJSONObject("total").getJSONObject("download").getLong("bytes"));
        assertFalse(j.has("appUsage"));
        assertNull(dv.toJson());
        // 300 B / 3 packets are both lower than 1000 / 10, so the earlier 1000 becomes the base:
        // 1000 + 300 = 1300.
        assertEquals(1300, update(dv, 300, 3)); // both lower: a restart, folded into the base
        // Bytes fell but packets rose (3 to 5), so the base stays 1000 and the total becomes 1000
        // + 200.
        assertEquals(1200, update(dv, 200, 5)); // packets not lower: no restart
        assertEquals(1200, update(dv, -1, -1)); // unsupported reading ignored
        ShadowTrafficStats.setTotalRxBytes(400);
        // getTotalRxBytes reads the live counter over the base without an update: 1000 + 400.
        assertEquals(1400, dv.getTotalRxBytes());
        assertNotNull(dv.toJson());
        // The flag is static, so it is restored for the tests that follow.
        AccessibilityEvents.isEnabled = false;
    }

    @Test
    public void telephonyJson() throws Exception {
        // The sixth argument at Integer.MAX_VALUE leaves arfcn out. The null fields are still
        // written, as JSON null.
        JSONObject n = new Network(1, null, null, null, null, Integer.MAX_VALUE, null).toJson();
        for (String key : new String[] {"type", "cellId", "areaCode"}) {
            assertTrue(n.has(key) && n.isNull(key));
        }
        assertFalse(n.has("arfcn"));
        assertEquals("{\"subscriber\":{\"mcc\":\"244\",\"mnc\":\"05\"}}",
                new Operator("244", "05", null, "244", null).toJson().toString());
        // With no subscriber pair, nothing is written, even though both network values are given.
        assertEquals("{}", new Operator(null, null, null, "244", "05").toJson().toString());
    }

    private void battery(int level) {
        // Scale 100 makes the level a percentage. The broadcast is sticky, so PowerSave reads it
        // without a receiver.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    private static long update(DataVolumeTracker dv, int bytes, int packets) {
        ShadowTrafficStats.setTotalRxBytes(bytes);
        ShadowTrafficStats.setTotalRxPackets(packets);
        // An hour passes before each update, so the tracker's own interval never skips the
        // reading.
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        dv.updateMainStats();
        return dv.getTotalRxBytes();
    }

    /**
     * Writes a private static field, which is why the target is null. Non-static fields cannot be
     * set this way.
     */
    private static void set(Class<?> c, String field, Object value) throws Exception {
        java.lang.reflect.Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }
}
