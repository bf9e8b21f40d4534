package org.pelnevel.trafficmonitor.service;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;

import java.util.Collections;

import org.robolectric.shadows.ShadowSettings;

/**
 * The device as the app finds it when its process starts: the user has granted what the manifest
 * asks for and the overlay, the battery is full and a SIM is in. Then TrafficMonitorApplication
 * starts as Android starts it. A service it starts is listed as running at once, as Android lists
 * it; SystemHost creates it.
 */
public class HostApplication extends TrafficMonitorApplication {
    @Override
    public void onCreate() {
        shadowOf(this).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        ShadowSettings.setCanDrawOverlays(true);
        sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 100).putExtra(BatteryManager.EXTRA_SCALE, 100));
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        shadowOf(tm).setSimOperator("24405");
        shadowOf(tm).setNetworkOperator("24405");
        super.onCreate();
    }

    @Override
    public ComponentName startService(Intent service) {
        ComponentName name = super.startService(service);
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = service.getComponent();
        shadowOf((ActivityManager) getSystemService(ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
        return name;
    }
}
