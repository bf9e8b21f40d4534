/*
 * Calls the service's static crash handler directly while a replacement SecurityManager turns
 * System.exit into a SecurityException that records the status. It then checks three effects: the
 * exit status is 2, the stored session holds the stack trace, and an RTC alarm fires a restart of
 * TrackerService with "crashed" set. The alarm time is checked against the time window around the
 * call.
 */
package org.pelnevel.trafficmonitor.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;

import java.security.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPendingIntent;

/**
 * The service's crash handler stores the stack trace as a session, schedules the restart
 * and exits with status 2.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashHandlingTest {
    @Test
    public void crashStoresTraceSchedulesRestartAndExits() throws Exception {
        TrackerService service = SystemHost.startRequestedService();
        // A one-element array lets the anonymous SecurityManager record the exit status.
        int[] exit = {-1};
        SecurityManager old = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // Permitting every permission lets the test restore the old SecurityManager and run
            // normally.
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                // Throwing stops System.exit from ending the test JVM and unwinds back to the
                // catch below.
                exit[0] = status;
                throw new SecurityException("exit " + status);
            }
        });
        // before and after bracket the crash, so the restart time can be checked as crash time
        // plus 10000 ms.
        long before = System.currentTimeMillis();
        try {
            TrackerService.TrackerUncaughtExceptionHandler.uncaughtException(Thread.currentThread(),
                    new IllegalStateException("boom"));
            // Reached only if the handler returns without calling exit.
            fail("did not exit");
        } catch (SecurityException expected) {
        } finally {
            // Restored in finally so a failure does not leave exits blocked for later tests.
            System.setSecurityManager(old);
        }
        long after = System.currentTimeMillis();
        assertEquals(2, exit[0]);

        String trace = SystemHost.firstStoredSession().getString("stacktrace");
        // The trace starts with the exception's toString, class name then message.
        assertTrue(trace.startsWith("java.lang.IllegalStateException: boom"));

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(service.getSystemService(AlarmManager.class))
                .getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.type);
        assertTrue(alarm.triggerAtTime >= before + 10000 && alarm.triggerAtTime <= after + 10000);
        ShadowPendingIntent restart = shadowOf(alarm.operation);
        // The restart is a service PendingIntent aimed at TrackerService with the "crashed" extra
        // set.
        assertTrue(restart.isServiceIntent());
        Intent intent = restart.getSavedIntent();
        assertEquals(TrackerService.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("crashed", false));
    }
}
