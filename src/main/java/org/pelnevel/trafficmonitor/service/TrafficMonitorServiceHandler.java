/*
 * Serves as a static front end for a tracking service that runs as a separate Android service,
 * reached over a binder interface. Start requests go through startTracker, and binding goes
 * through BackgroundServiceConnection. All other calls, including the activity notifications
 * forwarded by HostApplicationListener, are posted as tasks to one background HandlerThread. There
 * each task calls getApi, which starts and binds the service if needed and blocks until
 * onServiceConnected arrives on the main thread. Results come back through ResultListener
 * callbacks on that background thread. Shared static state is the connection, the optional
 * measurement listener and the last download and upload totals.
 */
package org.pelnevel.trafficmonitor.service;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.util.List;

/**
 * This class is the main entry point to TrafficMonitorService, and also handles binding the service into the host process.
 */
public class TrafficMonitorServiceHandler {

    /**
     * Created once by the first startTracker(Application) call and reused on later calls.
     */
    private static HostApplicationListener myListener;

    /**
     * Written by the location query tasks on the background thread and read from any thread, hence
     * volatile; both stay 0 until such a query succeeds.
     */
    private static volatile long totalRx;
    private static volatile long totalTx;

    /**
     * Single connection shared by every call, so the service is bound at most once while connected
     * stays true.
     */
    private static BackgroundServiceConnection serviceConn = new BackgroundServiceConnection();
    /**
     * Set by the three-argument startTracker; its hashCode serves as the id under which it is
     * registered with the service and later removed.
     */
    private static MeasurementListener mlistenerInstance;

    /**
     * Scale factor applied by toKbps and getBPS to raw rates.
     */
    public final static double  APPLICATION_TPUT_CONVERSION_FACTOR = 0.97;


    /**
     * Every posted task runs in order on this one thread, so a task blocked in getApi delays all
     * later tasks, and nothing blocks the caller or the main thread where connection callbacks
     * arrive.
     */
    private static HandlerThread serviceAPIThread = new HandlerThread("serviceAPIHandler");
    private static Handler serviceAPIHandler;
    /**
     * Passed as the radius argument to every location query and average in this class.
     */
    public static final int LOCATIONRADIUS = 200;

    static {
        // The thread is started at class load so that its looper exists before the Handler is
        // built on it.
        serviceAPIThread.start();
        serviceAPIHandler = new Handler(serviceAPIThread.getLooper());
    }


    public static long getTotalRx() {
        return totalRx;
    }

    public static long getTotalTx() {
        return totalTx;
    }

    /**
     * Bind the API service to current context
     * @param ctx
     */
    public static void bind(final Context ctx) {
        // The bind is posted because getApi may wait for the connection.
        serviceAPIHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    serviceConn.getApi(ctx);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Unbind API service from current context
     * @param ctx
     */
    public static void unbind(final Context ctx) {
        serviceAPIHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Unbinding only when connected avoids calling unbindService for a binding
                    // that was never made; any exception is logged and ignored.
                    if (serviceConn.connected) {
                        ctx.unbindService(serviceConn);
                        serviceConn.connected = false;
                    }
                } catch (Exception e) {
                    Log.d("Unbind", e.toString());
                }
            }
        });
    }

    /**
     * Starts the service with the default intent, and only if that succeeds does it register the
     * lifecycle listener, so a failed start leaves no callbacks installed.
     */
    @TargetApi(14)
    /**
     * Begin network usage tracking. This should be called from the Application class.
     * onCreate method of the main application class is a good place for this!
     *
     * Requires target api version set to 14 (4.0) or higher.
     *
     * @param app The calling application instance
     * @return If successful in begin tracking
     */
    public static boolean startTracker(Application app) {
        Context ctx = app.getApplicationContext();
        if (!startTracker(ctx, getServiceIntent(ctx))) {
            return false;
        }
        if (myListener == null) {
            myListener = new HostApplicationListener(ctx);
        }
        app.registerActivityLifecycleCallbacks(myListener);
        return true;
    }


    /**
     * Begin network usage tracking by starting the tracker service.
     *
     * @param ctx
     * @param i Service intent, or null for the default one
     * @return If the service is running after the start request
     */
    public static boolean startTracker(final Context ctx, Intent i) {
        // If the service is not allowed to run, nothing is started and the method returns false.
        if (TrackerService.isAllowedToRun(ctx)) {
            // A null intent falls back to the default one, which names TrackerService in the
            // caller's own package.
            final Intent intent = i == null? getServiceIntent(ctx):i;
            try {
                // Ensure persistent tracking service
                ctx.startService(intent);
                // Success is judged by scanning the running services, not by the startService
                // return value; any exception also yields false.
                return isMyServiceRunning(ctx);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public static boolean startTracker(Context ctx, MeasurementListener mlh, Intent i) {
        // Stored before starting so that onServiceConnected can register it with the service.
        mlistenerInstance = mlh;
        return startTracker(ctx, i);
    }

    public static Intent getServiceIntent(Context ctx) {
        Intent intent = new Intent();
        intent.setClassName(ctx.getPackageName(), TrackerService.class.getName());
        return intent;
    }

    public static boolean isMyServiceRunning(Context ctx) {
        try {
            ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            // Integer.MAX_VALUE asks for every running service, and classes are matched by fully
            // qualified name; errors such as a missing system service give false.
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (TrackerService.class.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    public static void stopTracker(Context ctx) {
        // The listener is removed first, only when a binding already exists, so getApi returns
        // without waiting here; then the service is stopped.
        if (mlistenerInstance != null && serviceConn.connected) {
            try {
                serviceConn.getApi(ctx).removeMeasurementListener(mlistenerInstance.hashCode());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        ctx.stopService(getServiceIntent(ctx));
    }

    private static int toKbps(double measurementBps) {
        // Example: 102400 bps gives 0.97 × 102400 / 1024 = 97, with the fraction truncated by the
        // int cast.
        return  (int)(APPLICATION_TPUT_CONVERSION_FACTOR * measurementBps / 1024);
    }

    private static long getBPS(long bytes, long bwTime) {
        // bwTime is divided by 1,000,000 to give seconds. For example, 1000 bytes over 1,000,000
        // gives 8000 bits per second, scaled to 7760.
        return (long)( APPLICATION_TPUT_CONVERSION_FACTOR * (8 * bytes)/ (bwTime / 1000000.0));
    }

    public static class BackgroundServiceConnection implements ServiceConnection {

        private TrackerServiceApi api;

        private volatile boolean connected;

        private Object lock = new Object();

        /**
         * Called by Android on the main thread. The listener is registered before connected is set
         * and waiters are woken, so a woken getApi caller sees a service that already has the
         * listener.
         */
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i("TrafficMonitor", "Service connection created " + name);
            api = TrackerServiceApi.Stub.asInterface(service);
            try {
                if (mlistenerInstance != null) {
                    api.addMeasurementListener(mlistenerInstance, mlistenerInstance.hashCode());
                }
            } catch (RemoteException e) {
                Log.e("ServiceConn", "Failed to add listener", e);
            }
            connected = true;
            synchronized (lock) {
                lock.notifyAll();
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            Log.i("ServiceConn", "Service connection closed " + name);
            // Only the flag is cleared, so the next getApi call binds again.
            connected = false;
        }

        public void removeListener(int hash) {
            try {
                // Any failure, including a call made before the first connection, is logged rather
                // than thrown.
                api.removeMeasurementListener(hash);
            } catch (Exception e) {
                Log.e("ServiceConn", "Failed to unbind service", e);
            }
        }

        /**
         * Block until service is bound
         * @return TrackerServiceApi
         */
        public TrackerServiceApi getApi(Context ctx) throws RemoteException {
            // Binding uses flags 0, without BIND_AUTO_CREATE, so it connects only to a service
            // that is already started. That is why the service is started first, and why the call
            // fails at once when it can't be started.
            if (!connected) {
                // Service not running and cannot be started: a DeadObjectException tells the
                // caller the binding is impossible.
                if (!isMyServiceRunning(ctx) && !startTracker(ctx, null)) {
                    throw new DeadObjectException();
                }
                ctx.bindService(getServiceIntent(ctx), serviceConn, 0);
            }
            try {
                // An interrupted wait is printed and api is returned as it stands.
                waitUntilConnected();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return api;
        }

        public void waitUntilConnected() throws InterruptedException {
            synchronized (lock) {
                // The flag is checked under the same lock that onServiceConnected uses to notify,
                // so a connection that arrives just before the wait is not missed.
                if (!connected)
                    lock.wait();
            }
        }
    };


    public static String getPrivacyURL(Context ctx) {
        // The client id from Util is appended as the id query parameter.
        return "https://www.privacy-info.example/privacy/?id="  + Util.getClientId(ctx);
    };


    static void notifyActivityStart(final Context ctx, final Activity act) {
        serviceAPIHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Only the activity's class name is sent to the service.
                    serviceConn.getApi(ctx).onHostActivityStart(act.getClass().getName());
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    static void notifyActivityStop(final Context ctx, final Activity act, final boolean unbind) {
        serviceAPIHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    serviceConn.getApi(ctx).onHostActivityStop(act.getClass().getName());
                    if (unbind) {
                        // unbind posts a further task, so the unbinding runs after this
                        // notification has been delivered.
                        unbind(ctx);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public static void getLocationDownMeasurements(final Context ctx, final Double curlat, final Double curlon, final long timestamp, final ResultListener<List<LocationMeasurement>> listener) {
        serviceAPIHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    TrackerServiceApi s = serviceConn.getApi(ctx);
                    // Each down query also refreshes the cached download total returned by
                    // getTotalRx.
                    totalRx = s.getTotalDownloadVolume();
                    // With both coordinates given, only measurements within LOCATIONRADIUS of that
                    // point are returned; if either is null, all measurements since the timestamp
                    // are returned. On a RemoteException the listener is never called.
                    if (curlat != null && curlon != null) {
                        listener.onResult(s.getDownLocationMeasurements(curlat, curlon, LOCATIONRADIUS, timestamp));
                    } else {
                        listener.onResult(s.getAllDownLocationMeasurements(timestamp));
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    public static void getLocationUpMeasurements(final Context ctx, final Double curlat, final Double curlon, final long timestamp, final ResultListener<List <LocationMeasurement>> listener) {
        serviceAPIHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    TrackerServiceApi s = serviceConn.getApi(ctx);
                    // Each up query also refreshes the cached upload total returned by getTotalTx.
                    totalTx = s.getTotalUploadVolume();
                    if (curlat != null && curlon != null) {
                        listener.onResult(s.getUpLocationMeasurements(curlat, curlon, LOCATIONRADIUS, timestamp));
                    } else {
                        listener.onResult(s.getAllUpLocationMeasurements(timestamp));
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    public static void getLocationDownAverage(final Context ctx, final double curlat, final double curlon, final long fromTimestamp, final ResultListener<Long> listener) {
        serviceAPIHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    TrackerServiceApi s = serviceConn.getApi(ctx);
                    // The service's average is cast to long, so any fraction is truncated.
                    listener.onResult((long)s.getLocationDownAverage(curlat, curlon, LOCATIONRADIUS, fromTimestamp));
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public static void getLocationUpAverage(final Context ctx, final double curlat, final double curlon, final long fromTimestamp, final ResultListener<Long> listener) {
        serviceAPIHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    TrackerServiceApi s = serviceConn.getApi(ctx);
                    listener.onResult((long)s.getLocationUpAverage(curlat, curlon, LOCATIONRADIUS, fromTimestamp));
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    public static void insertTestMeasurements(final Context ctx, final int num, final long from) {
        serviceAPIHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    TrackerServiceApi s = serviceConn.getApi(ctx);
                    // Existing data is purged first, so afterwards the store holds only the
                    // generated test measurements.
                    s.purgeMeasurementData();
                    s.insertTestMeasurements(num, from);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public static void purgeMeasurementData(final Context ctx) {
        serviceAPIHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    TrackerServiceApi s = serviceConn.getApi(ctx);
                    s.purgeMeasurementData();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * onResult is invoked on the background service API thread, not the caller's thread.
     */
    public static interface ResultListener<T> {
        public void onResult(T t);
    }
}
