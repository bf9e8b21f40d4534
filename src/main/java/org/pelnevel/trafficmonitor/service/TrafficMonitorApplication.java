/*
 * Starts the tracker through TrafficMonitorServiceHandler whenever the application process is
 * created.
 */
package org.pelnevel.trafficmonitor.service;

import android.app.Application;

public class TrafficMonitorApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        TrafficMonitorServiceHandler.startTracker(this);
    }
}
