package org.pelnevel.trafficmonitor.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.telephony.TelephonyManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import stubs.CollectionServer;

/**
 * A survey goes out with the first location fix, the client, device and operator; an unsent
 * one stays in unsent-survey.json until sendResults(null) delivers it. Without a network or a fix
 * it still goes out, and the reporter lets go of its location listener and thread.
 */
@RunWith(RobolectricTestRunner.class)
public class SurveyUploadTest {
    private static final String URL = "https://localhost:8443/survey";
    private static final String BRAND = "S\u00e4\u00e4ti\u00f6";

    @Test
    public void surveyIsSentAndAnUnsentOneRetried() throws Exception {
        Context app = SystemHost.app();
        SystemHost.startRequestedService();
        // Network location is on, as on most phones (Robolectric starts with it off).
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        File dir = Files.createTempDirectory("collection").toFile();
        File unsent = app.getFileStreamPath("unsent-survey.json");
        String first = UUID.randomUUID().toString(), second = UUID.randomUUID().toString();
        try (CollectionServer server = new CollectionServer(8443, dir).start()) {
            rate(app, first);
            assertTrue(SystemHost.await(() -> find(server, first) != null && unsent.length() == 0, 30000));
            JSONObject s = find(server, first);
            assertEquals(Util.getClientId(app), s.getJSONObject("client").getString("installationId"));
            assertEquals(BRAND, s.getJSONObject("client").getString("brand"));
            assertTrue(s.getJSONObject("device").has("model"));
            assertEquals("244", s.getJSONObject("operator").getJSONObject("subscriber").getString("mcc"));
            assertEquals("05", s.getJSONObject("operator").getJSONObject("network").getString("mnc"));
            assertEquals(60.17, s.getJSONObject("location").getDouble("latitude"), 0.01);
            assertTrue(SystemHost.await(() -> Util.getCounter(app, "surveyRating") == 1, 10000));
        }

        rate(app, second); // nobody listens on 8443 now
        // The counter moves once the post has been tried, whether or not it got through.
        assertTrue(SystemHost.await(() -> Util.getCounter(app, "surveyRating") == 2, 30000));
        assertTrue(new String(Files.readAllBytes(unsent.toPath())).contains(second));

        try (CollectionServer server = new CollectionServer(8443, dir).start()) {
            new SurveyReporter(app, URL, "brand", "key", "license").sendResults(null);
            assertTrue(SystemHost.await(() -> find(server, second) != null && unsent.length() == 0, 30000));
        }
    }

    @Test
    public void withoutAFixOrANetworkEachSurveyStillGoesOutAndLetsGo() throws Exception {
        Context app = SystemHost.app();
        SystemHost.startRequestedService();
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setNetworkOperator(""); // not registered to a network
        File dir = Files.createTempDirectory("collection").toFile();
        try (CollectionServer server = new CollectionServer(8443, dir).start()) {
            // Network location off, as Robolectric starts: the survey goes out at once.
            new SurveyReporter(app, URL, BRAND, "key", "license").sendResults(ratings("no-network"));
            assertTrue(SystemHost.await(() -> find(server, "no-network") != null, 30000));
            assertTrue(SystemHost.await(() -> surveyListeners(app) == 0, 10000));

            // Both providers on and no fix: two surveys from one reporter go out after a minute.
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                    .setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
            SurveyReporter reporter = new SurveyReporter(app, URL, BRAND, "key", "license");
            reporter.sendResults(ratings("no-fix-1"));
            reporter.sendResults(ratings("no-fix-2"));
            assertTrue(SystemHost.await(() -> surveyListeners(app) == 2, 10000));
            // A second at a time, so that a minute passes for both, whenever each began to wait.
            assertTrue(SystemHost.await(() -> {
                ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
                return find(server, "no-fix-1") != null && find(server, "no-fix-2") != null;
            }, 30000));
            assertFalse(find(server, "no-fix-1").has("location"));

            reporter.sendResults(null); // nothing unsent: the retry ends its thread
            assertTrue(SystemHost.await(() -> Thread.getAllStackTraces().keySet().stream()
                    .noneMatch(t -> t.getName().equals("pelnevel360")), 10000));
        }
    }

    /** Sends one rating with the marker as its package once the reporter asks for a fix. */
    private static void rate(Context app, String marker) throws Exception {
        new SurveyReporter(app, URL, BRAND, "key", "license").sendResults(ratings(marker));
        assertTrue(SystemHost.await(() -> surveyListeners(app) > 0, 10000));
        SystemHost.locate(60.1699, 24.9384);
    }

    private static JSONArray ratings(String marker) throws Exception {
        return new JSONArray().put(new JSONObject().put("rating", 4).put("pkgName", marker));
    }

    /** How many survey reporters wait for a GPS fix. */
    private static int surveyListeners(Context app) {
        int n = 0;
        for (LocationListener l : shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .getLocationUpdateListeners(LocationManager.GPS_PROVIDER)) {
            if (l.getClass().getName().startsWith(SurveyReporter.class.getName())) {
                n++;
            }
        }
        return n;
    }

    private static JSONObject find(CollectionServer server, String marker) throws Exception {
        for (String s : server.surveys.toArray(new String[0])) {
            if (s.contains(marker)) {
                return new JSONObject(s);
            }
        }
        return null;
    }
}
