package org.pelnevel.trafficmonitor.service;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;

import org.robolectric.shadows.ShadowSettings;

/**
 * The device as the app finds it when its process starts: the user has granted what the manifest
 * asks for and the overlay, the battery is full and a SIM is in. Then TrafficMonitorApplication
 * starts as Android starts it.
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
}
