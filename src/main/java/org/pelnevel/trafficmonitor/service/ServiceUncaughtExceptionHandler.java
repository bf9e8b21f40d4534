/*
 * Handles a crash on a thread by saving its stack trace as a session through the reporter, then
 * scheduling TrackerService to restart with a "crashed" extra after ten seconds, and then ending
 * the process.
 */
package org.pelnevel.trafficmonitor.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

import org.json.JSONException;
import org.json.JSONObject;

final class ServiceUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
    private Context myCtx;
    private Reporter myResearchReporter;

    ServiceUncaughtExceptionHandler(Context myctx, Reporter myResearchReporter) {
        myCtx = myctx;
        this.myResearchReporter = myResearchReporter;
    }

    /**
     * Prints the full trace, causes included, into a string so it can travel as one JSON field.
     */
    static JSONObject getStackTraceAsJSON(Throwable e) {
        Writer stackTrace = new StringWriter();
        PrintWriter pwtrace = new PrintWriter(stackTrace);
        e.printStackTrace(pwtrace);
        JSONObject j = new JSONObject();
        try {
            j.put("stacktrace", stackTrace.toString());
            Log.i("stacktrace", stackTrace.toString());
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        return j;
    }

    public final void uncaughtException(Thread t, Throwable e) {
        // storeSession appends to the waiting file synchronously and only queues any sending, so
        // the trace is on disk before the exit below.
        myResearchReporter.storeSession(getStackTraceAsJSON(e));

        Intent serviceRestartIntent =
                new Intent(myCtx, TrackerService.class);
        serviceRestartIntent.putExtra("crashed", true);
        PendingIntent myService = PendingIntent.getService(myCtx,
                1, serviceRestartIntent, 0);
        AlarmManager alarmMgr = (AlarmManager) myCtx.getSystemService(Context.ALARM_SERVICE);
        // An RTC alarm does not wake the device, so the restart fires at the first wake after the
        // ten seconds.
        alarmMgr.set(AlarmManager.RTC, System.currentTimeMillis() + 10000, myService);
        e.printStackTrace();

        // Exit status 2 ends the process, so only the alarm brings the service back.
        System.exit(2);

    }
}
