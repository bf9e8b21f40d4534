package org.pelnevel.trafficmonitor.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.SystemClock;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Does the system's part around the app under Robolectric: creates and starts the service the app
 * asked for and lets its binds reach it, runs the main looper, and lets the phone's time pass while
 * it moves traffic over its mobile network. DeviceClock keeps the device clock with real time and
 * the counters with the clock. The busy link that the probes measure is played by the probe
 * stand-in.
 */
final class SystemHost {
    private static final long STEP_MS = 2;

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Creates and starts the service whose start the app requested, as Android would, and lets the
     * app's binds reach it.
     */
    static TrackerService startRequestedService() {
        Intent intent = shadowOf(app()).getNextStartedService();
        TrackerService service = Robolectric.buildService(TrackerService.class, intent).create()
                .startCommand(0, 1).get();
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service.onBind(intent));
        return service;
    }

    /**
     * Lets deviceMillis of device time pass while the phone moves the given bytes per second over
     * its mobile interface, running the main looper as it goes. Then the phone is idle again.
     */
    static void traffic(long deviceMillis, long downBytesPerSecond, long upBytesPerSecond) throws InterruptedException {
        DeviceClock.run();
        DeviceClock.rates(downBytesPerSecond, upBytesPerSecond);
        long end = SystemClock.elapsedRealtime() + deviceMillis;
        while (SystemClock.elapsedRealtime() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(STEP_MS);
        }
        DeviceClock.rates(0, 0);
    }

    /**
     * Runs the main looper and the clock until the condition holds, for at most the given real ms.
     */
    static boolean await(Callable<Boolean> condition, long realMillis) throws Exception {
        long end = System.currentTimeMillis() + realMillis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            traffic(STEP_MS, 0, 0);
        }
        return true;
    }

    /**
     * The first session the app has stored for upload, once there is one.
     */
    static JSONObject firstStoredSession() throws Exception {
        File waiting = new File(app().getFilesDir(), "trafficmonitorWaitingJsons.txt");
        if (!await(() -> waiting.length() > 0, 30000)) {
            throw new AssertionError("no session stored");
        }
        return new JSONObject(Files.readAllLines(waiting.toPath()).get(0));
    }

    /**
     * The phone gets a GPS fix here now.
     */
    static void locate(double lat, double lon) {
        android.location.Location l = new android.location.Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(10);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
    }
}
