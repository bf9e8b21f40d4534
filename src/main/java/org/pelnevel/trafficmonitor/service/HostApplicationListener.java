package org.pelnevel.trafficmonitor.service;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

/**
 * Tells the service which of the host's activities is in front. Lifecycle callbacks all arrive on
 * the main thread, so the count of started activities needs no lock; the last stop unbinds.
 */
final class HostApplicationListener implements Application.ActivityLifecycleCallbacks {
    private final Context ctx;
    private int startedActivities = 0;

    HostApplicationListener(Context ctx) {
        this.ctx = ctx;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
        TrafficMonitorServiceHandler.notifyActivityStart(ctx, activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities--;
        TrafficMonitorServiceHandler.notifyActivityStop(ctx, activity, startedActivities == 0);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
