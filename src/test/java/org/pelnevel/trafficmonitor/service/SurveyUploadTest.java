package org.pelnevel.trafficmonitor.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.CollectionServer;

/**
 * J13: a survey goes out with the first location fix, the client, device and operator; an unsent
 * one stays in unsent-survey.json until sendResults(null) delivers it.
 */
@RunWith(RobolectricTestRunner.class)
public class SurveyUploadTest {
    private static final String URL = "https://localhost:8443/survey";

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

    /** Sends one rating with the marker as its package once the reporter asks for a fix. */
    private static void rate(Context app, String marker) throws Exception {
        JSONArray ratings = new JSONArray().put(new JSONObject().put("rating", 4).put("pkgName", marker));
        new SurveyReporter(app, URL, "brand", "key", "license").sendResults(ratings);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        assertTrue(SystemHost.await(() -> {
            for (LocationListener l : shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER)) {
                if (l.getClass().getName().startsWith(SurveyReporter.class.getName())) {
                    return true;
                }
            }
            return false;
        }, 10000));
        SystemHost.locate(60.1699, 24.9384);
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
