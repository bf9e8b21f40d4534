package org.pelnevel.trafficmonitor.service;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.PowerManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class contains information to help manage power saving aspects of the applications functions.
 */
final class PowerSave {
    /**
     * State constants are ordered by how much work they allow. The checks below compare them with
     * < and >, so the numeric order matters.
     */
    private static int POWER_STATE_AUTO         = 0;
    private static int POWER_STATE_NOOP         = 1;
    private static int POWER_STATE_LOW          = 2;
    private static int POWER_STATE_MEDIUM       = 3;
    static           int POWER_STATE_HIGH       = 4;
    /**
     * The configured mode, where 0 means automatic. _POWER_STATE holds the effective state that
     * every check reads.
     */
    private static           int     POWER_STATE        = POWER_STATE_AUTO;
    static volatile boolean wifiConnected                  = false;
    static volatile boolean cellConnected                  = false;
    static volatile boolean powerConnected                 = false;
    private static   int               _POWER_STATE                       = POWER_STATE_HIGH;
    private static           Context           ctx                                = null;
    private static PowerManager powerManager;
    private static           double            batteryLevel                       = 1;
    private static           long              lastBatteryUpdate                  = 0L;
    /**
     * The battery is re-read at most every 600000 ms (10 minutes). batteryLevel stays 1 until the
     * first read.
     */
    private static           long              batteryUpdateInterval              = 600000L;

    /**
     * After initialization the appropriate power save mode is set.
     *
     * @param mode    Numerical selection of the mode, 0 for automatic selection.
     */
    static void initialize(Context context, int mode) {
        // Must run before isScreenOn or any battery read, because those use these fields.
        ctx = context;
        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        POWER_STATE = mode;
        if (mode == 0) {
            updateAutoState();
        } else {
            // A fixed mode is used as the state itself, so it must be one of 1 to 4.
            _POWER_STATE = mode;
        }
    }
    static boolean isScreenOn() {
        return powerManager.isScreenOn();
    }

    /**
     *
     * @return The decision whether to allow GPS based localization or not.
     */
    static boolean isGpsAllowed() {
        return _POWER_STATE == POWER_STATE_HIGH || powerConnected;
    }

    /**
     *
     * @return The decision whether to allow network based localization or not.
     */
    static boolean isNetworkLocationAllowed() {
        // True in MEDIUM and HIGH. Charging allows it in any state.
        return _POWER_STATE > POWER_STATE_LOW || powerConnected;
    }

    static boolean isMainDataVolumeCollectionAllowed() {
        // True in LOW, MEDIUM and HIGH, or when charging.
        return _POWER_STATE >= POWER_STATE_LOW || powerConnected;
    }

    /**
     *
     * @return The time interval. Only 1/4 of time interval will be used when the phone is charging
     * using a power adapter
     */
    static long getMainDataVolumeCollectionInterval() {
        // 900000 ms is 15 minutes, a quarter of the one hour used on battery.
        return powerConnected ? 900000L : 60L * 60L * 1000L;
    }

    static boolean isAppDataVolumeCollectionAllowed() {
        // True only in HIGH, or when charging.
        return _POWER_STATE > POWER_STATE_MEDIUM || powerConnected;
    }

    /**
     *
     * @return The time interval. Only 1/2 of time interval will be used when the phone is charging
     * using a power adapter
     */
    static long getAppDataVolumeCollectionInterval() {
        // Without either source the interval is 24 hours, charging or not. Otherwise it is 3 hours
        // when charging and 6 on battery.
        if (!TrackerService.networkStatsSupport && !TrackerService.procUidSupport) {
            return 24 * 3600 * 1000;
        } else {
            return powerConnected ? 3 * 3600 * 1000 : 6 * 3600 * 1000;
        }
    }

    /**
     *
     * @return The decision whether to allow result reporting or not.
     */
    static boolean isResultReportingAllowed() {
        return _POWER_STATE > POWER_STATE_LOW || powerConnected;
    }

    /**
     * Provides automatic power mode selection based on battery level.
     */
    static void updateAutoState() {
        if (POWER_STATE == POWER_STATE_AUTO) {
            updateBatteryLevel();
            // An unreadable level (-1) falls back to MEDIUM rather than stopping work.
            if (batteryLevel == -1) {
                _POWER_STATE = POWER_STATE_MEDIUM;
            } else {
                // Example: a level of 45 out of 100 gives 0.45, which is below 0.70, so the state
                // is MEDIUM.
                if (batteryLevel < 0.10) {
                    _POWER_STATE = POWER_STATE_NOOP;
                } else if (batteryLevel < 0.35) {
                    _POWER_STATE = POWER_STATE_LOW;
                } else if (batteryLevel < 0.70) {
                    _POWER_STATE = POWER_STATE_MEDIUM;
                } else {
                    _POWER_STATE = POWER_STATE_HIGH;
                }
            }
        }
    }

    /**
     * Updates the battery level based on Intent.ACTION_BATTERY_CHANGED and the parameters
     * "level" and "scale", at most once per update interval.
     */
    private static void updateBatteryLevel() {
        // lastBatteryUpdate starts at 0, so the first call reads the battery as soon as the clock
        // value reaches the interval.
        if (lastBatteryUpdate + batteryUpdateInterval <= Time.getWallclockMonotonicTimeMillis()) {
            lastBatteryUpdate = Time.getWallclockMonotonicTimeMillis();
            // A null receiver only returns the last sticky battery broadcast, and nothing stays
            // registered.
            Intent batteryIntent = ctx.registerReceiver(null,
                    new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int rawlevel = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            // Held as a double so the division below is not integer division, which would give 0
            // for any partial charge.
            double scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

            double level = -1;
            if (rawlevel >= 0 && scale > 0) {
                level = rawlevel / scale;
            }
            batteryLevel = level;
        }
    }

    /**
     *
     * @return The decision whether the service should skip its work to save power.
     */
    static boolean isNoOp() {
        // Charging overrides NOOP, so work resumes as soon as power is connected.
        return _POWER_STATE == POWER_STATE_NOOP && !powerConnected;
    }

    static long getGoodEstimationDurationThreshold() {
        if (_POWER_STATE == POWER_STATE_HIGH || powerConnected) {
            return 20 * 1000;
        }
        // LOW and NOOP fall through to 80 seconds.
        return _POWER_STATE == POWER_STATE_MEDIUM ? 40 * 1000 : 80 * 1000;
    }

    static long getGoodLocationTimeInterval() {
        // Returns 120 000 000 when HIGH or charging, otherwise 60 000 000.
        return _POWER_STATE == POWER_STATE_HIGH || powerConnected ?
                120 * 1000 * 1000 :
                60 * 1000 * 1000;
    }

    /**
     * This method is used to generate test application JSON report about the power save options.
     *
     * @return JSON specific to test application reporting.
     * @throws JSONException
     */
    public static JSONObject toJson() throws JSONException {
        JSONObject j = new JSONObject();
        updateBatteryLevel();
        j.put("powerSaveMode", POWER_STATE);
        // The effective state is reported only in automatic mode. In a fixed mode it equals the
        // mode.
        if (POWER_STATE == 0) {
            j.put("powerState", _POWER_STATE);
        }
        // Reported as a percentage, so an unknown level shows as -100.
        j.put("batteryLevel", batteryLevel * 100);
        return j;
    }
}
