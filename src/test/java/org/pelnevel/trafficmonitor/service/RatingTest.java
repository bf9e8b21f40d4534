/*
 * Installs another app, runs traffic, then records one minute of that app's use ending now. It
 * waits up to 30 s for notification 12345 with the rating layout. It fires the rating-4 broadcast,
 * looked up by its request code. The newest waiting record must be that rating, tied to the
 * session start and the other app, with the rating notification gone and survey notification 54321
 * shown. With "surveyRating" at 1, the same broadcast still stores a record but posts no survey.
 */
package org.pelnevel.trafficmonitor.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pelnevel.trafficmonitor.R;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

/**
 * After a session in which another app was used the rating notification asks for 1-5; a
 * button's broadcast is stored as a session and offers the survey while "surveyRating" is 0.
 */
@RunWith(RobolectricTestRunner.class)
public class RatingTest {
    private static final String OTHER = "com.example.browser";

    @Test
    public void ratingIsAskedStoredAndSurveyOfferedOnce() throws Exception {
        Context app = SystemHost.app();
        SystemHost.startRequestedService();
        PackageInfo other = new PackageInfo();
        other.packageName = OTHER;
        other.applicationInfo = new ApplicationInfo();
        shadowOf(app.getPackageManager()).installPackage(other);

        // The traffic gives the service a session to rate.
        SystemHost.traffic(6000, 100_000, 10_000);
        // The other app's use is timed with the same Time clock reading, spanning the minute up to
        // now.
        long used = Time.getWallclockMonotonicTimeMillis();
        shadowOf(app.getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
                UsageStatsBuilder.newBuilder().setPackageName(OTHER).setFirstTimeStamp(used - 60000)
                        .setLastTimeStamp(used).setLastTimeUsed(used).build());
        ShadowNotificationManager nm = shadowOf(app.getSystemService(NotificationManager.class));
        assertTrue(SystemHost.await(() -> nm.getNotification(12345) != null, 30000));
        assertEquals(R.layout.rating_notification, nm.getNotification(12345).bigContentView.getLayoutId());

        long start = SystemHost.firstStoredSession().getLong("start");
        // The request code is the session start plus the rating. FLAG_NO_CREATE returns only an
        // intent that already exists, so a wrong code gives null and send throws.
        PendingIntent four = PendingIntent.getBroadcast(app, (int) start + 4,
                new Intent(TrackerService.RATING_ACTION), PendingIntent.FLAG_NO_CREATE);
        four.send();
        ShadowLooper.idleMainLooper();
        File waiting = new File(app.getFilesDir(), "trafficmonitorWaitingJsons.txt");
        List<String> lines = Files.readAllLines(waiting.toPath());
        // The newest record is the second-to-last line, and the last line is the empty line after
        // it.
        JSONObject rating = new JSONObject(lines.get(lines.size() - 2));
        assertEquals(4, rating.getInt("rating"));
        assertEquals(start, rating.getLong("sessionStart"));
        assertEquals(OTHER, rating.getString("pkgName"));
        assertNull(nm.getNotification(12345));
        Notification survey = nm.getNotification(54321);
        assertEquals(app.getString(R.string.fillsurvey), survey.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The survey notification is cancelled first, so its absence afterwards shows that no new
        // one was posted.
        app.getSystemService(NotificationManager.class).cancel(54321);
        app.getSharedPreferences("counters", 0).edit().putInt("surveyRating", 1).commit();
        four.send();
        ShadowLooper.idleMainLooper();
        // Two more lines are one record and its empty line: the rating is stored again even though
        // no survey follows.
        assertEquals(lines.size() + 2, Files.readAllLines(waiting.toPath()).size());
        assertNull(nm.getNotification(54321));
    }
}
