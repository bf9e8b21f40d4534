package org.pelnevel.trafficmonitor.service;

import android.app.Service;
import android.app.usage.UsageStats;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;
import android.telephony.PhoneStateListener;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.pelnevel.trafficmonitor.R;

/**
 * The background service. It creates and joins the parts, samples the interface counters on its
 * scan thread, probes the bandwidth while traffic flows and turns each burst of traffic into one
 * session document for the Reporter. The host app reaches it through TrackerServiceApi.
 */
public class TrackerService extends Service implements ProbeClient.ProbeListener, TrafficSampler.TrafficSampleListener {
    static final String RATING_ACTION = "org.pelnevel.trafficmonitor.RATING_ACTION";
    private static final String DOWN_STATS = "LocationDownStats_v1.bin";
    private static final String UP_STATS = "LocationUpStats_v1.bin";
    /**
     * Idle scans, about a second each, after which the open session is closed.
     */
    private static final int IDLE_SCANS_TO_STOP = 3;

    static TrackerService instance;
    static SharedPreferences SP;
    static volatile boolean dontCollect = false;
    static Thread.UncaughtExceptionHandler TrackerUncaughtExceptionHandler;
    static boolean reflectionSupport, procUidSupport, usageStatsSupport, networkStatsSupport, TrafficStatsUidSupported;
    private static Handler asyncHandler;

    boolean optShowMonitor, optResearchEnabled, optBandwidthStatistics;
    BroadcastReceiver commonReceiver;
    ScanThread scanThread;

    private Reporter reporter;
    private ProbeClient probeClient;
    private DataVolumeTracker dataVolume;
    private BandwidthStatistics bandwidthStatistics;
    private ConnectivityEvents connectivityEvents;
    private LocationLogic locationLogic;
    private TelephonyLogic telephony;
    private Handler mainHandler;
    private final Session session = new Session();
    private final ArrayList<TrackerInternalListener> listeners = new ArrayList<>();
    private final HashMap<Integer, MeasurementListener> measurementListeners = new HashMap<>();
    private volatile String hostActivity, ipAddress;
    /**
     * Wall-clock start of the open session in ms, 0 while none is open, and its monotonic start in
     * µs, the unit of the location history.
     */
    private volatile long sessionStart = 0, sessionStartMicros, probingStart;

    interface TrackerInternalListener {
        void onStart();
        void onScanIdle();
        void onScreenOff();
        void onScanStop();
        void onScanUpdate(double dspeed, double uspeed, double dest, double uest);
        Object toJson();
        String getJsonKey();
    }

    /**
     * The service may run only with the required permissions, and never after the collection
     * server has blacklisted it.
     */
    static boolean isAllowedToRun(Context ctx) {
        return !ctx.getSharedPreferences("trafficmonitor", 0).getBoolean("dontRun", false)
                && Util.checkRequiredPermissions(ctx);
    }

    static void runAsync(Runnable r, long delayMillis) {
        synchronized (TrackerService.class) {
            if (asyncHandler == null) {
                HandlerThread thread = new HandlerThread("trafficmonitorAsync");
                thread.setUncaughtExceptionHandler(TrackerUncaughtExceptionHandler);
                thread.start();
                asyncHandler = new Handler(thread.getLooper());
            }
        }
        asyncHandler.postDelayed(r, delayMillis);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        mainHandler = new Handler(getMainLooper());
        SP = getSharedPreferences("trafficmonitor", 0);
        dontCollect = SP.getBoolean("dontCollect", false);
        Bundle meta = Util.getManifestMetaData(this);
        if (meta == null) {
            meta = new Bundle();
        }
        optShowMonitor = meta.getBoolean("showMonitor", true);
        optResearchEnabled = meta.getBoolean("researchEnabled", true);
        optBandwidthStatistics = meta.getBoolean("bandwidthStatistics", true);
        ResultPackager.licenseKey = meta.getString("licenseKey");
        ResultPackager.brand = meta.getString("brand");

        PowerSave.initialize(this, meta.getInt("powerSaveMode", 0));
        InterfaceStats.initialize(this);
        reflectionSupport = InterfaceStats.reflectionSupport;
        procUidSupport = InterfaceStats.procUidSupport;
        usageStatsSupport = Util.isUsageStatsUsable(this);
        networkStatsSupport = Util.isNetworkStatsUsable(this);
        TrafficStatsUidSupported = TrafficStats.getUidRxBytes(InterfaceStats.myUid) != TrafficStats.UNSUPPORTED;

        reporter = new Reporter(this, new ResultPackager(this), meta.getString("reportUrl"), "trafficmonitor");
        reporter.apiKey = meta.getString("apiKey");
        TrackerUncaughtExceptionHandler = new ServiceUncaughtExceptionHandler(this, reporter);
        probeClient = new ProbeClient(this, meta.getString("probeServer"));
        probeClient.addListener(this);
        dataVolume = new DataVolumeTracker(this);
        bandwidthStatistics = new BandwidthStatistics(this, probeClient, reporter, dataVolume);
        connectivityEvents = new ConnectivityEvents(this);
        listeners.add(dataVolume);
        listeners.add(bandwidthStatistics);
        listeners.add(connectivityEvents);
        if (optShowMonitor && Util.isSystemAlertPermissionGranted(this)) {
            listeners.add(new LiveStrip(this));
        }
        locationLogic = new LocationLogic(this);
        locationLogic.requestPassiveLocation();
        telephony = new TelephonyLogic(this);
        telephony.resultSession = session;
        telephony.psl = telephony.new MyPhoneStateListener();
        TelephonyLogic.tele.listen(telephony.psl, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS
                | PhoneStateListener.LISTEN_CELL_LOCATION | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE
                | PhoneStateListener.LISTEN_CELL_INFO);
        for (TrackerInternalListener l : listeners) {
            l.onStart();
        }

        commonReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                    ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                    NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    NetworkInfo cell = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                    PowerSave.wifiConnected = wifi != null && wifi.isConnected();
                    PowerSave.cellConnected = cell != null && cell.isConnected();
                    connectivityEvents.connectivityChange(intent, wifi, cell);
                    telephony.reportNetworkInformation();
                } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                    for (TrackerInternalListener l : listeners) {
                        l.onScreenOff();
                    }
                } else if (Intent.ACTION_POWER_CONNECTED.equals(action)
                        || Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
                    PowerSave.powerConnected = Intent.ACTION_POWER_CONNECTED.equals(action);
                    PowerSave.updateAutoState();
                } else if (RATING_ACTION.equals(action)) {
                    storeRating(intent);
                }
            }
        };
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        filter.addAction(RATING_ACTION);
        registerReceiver(commonReceiver, filter);

        scanThread = new ScanThread();
        scanThread.setUncaughtExceptionHandler(TrackerUncaughtExceptionHandler);
        scanThread.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return api;
    }

    @Override
    public void onDestroy() {
        scanThread.scan = false;
        scanThread.interrupt();
        try {
            unregisterReceiver(commonReceiver);
        } catch (IllegalArgumentException alreadyUnregistered) {
            // Reporter unregisters it itself when the server blacklists this client.
        }
        TelephonyLogic.tele.listen(telephony.psl, PhoneStateListener.LISTEN_NONE);
        bandwidthStatistics.onShutdown();
        super.onDestroy();
    }

    /**
     * A rating from the notification's buttons is stored as a session of its own. The survey is
     * offered until one has been sent.
     */
    private void storeRating(Intent intent) {
        try {
            JSONObject rating = new JSONObject();
            rating.put("rating", intent.getIntExtra("rating", 0));
            rating.put("sessionStart", intent.getLongExtra("sessionStart", 0));
            rating.put("pkgName", intent.getStringExtra("pkgName"));
            reporter.storeSession(rating);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Util.closeRatingNotification();
        if (Util.getCounter(this, "surveyRating") == 0) {
            Util.notifySurvey(getString(R.string.fillsurvey));
        }
    }

    private void openSession() {
        sessionStart = Time.getWallclockMonotonicTimeMillis();
        sessionStartMicros = Time.getMonotonicTimeMicros();
        probingStart = Time.getMonotonicTimeMillis();
        probeClient.topDownlinkSpeed = 0;
        probeClient.topUplinkSpeed = 0;
        telephony.reportOperator();
        telephony.reportNetworkInformation();
        // Location requests need a looper, which the scan thread has not.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                locationLogic.requestSingleActiveLocation();
            }
        });
    }

    /**
     * Probes the busier direction until the estimate has had its time.
     */
    private void probe(double dspeed, double uspeed) {
        if (!optBandwidthStatistics
                || Time.getMonotonicTimeMillis() - probingStart > PowerSave.getGoodEstimationDurationThreshold()) {
            stopProbing();
        } else if (dspeed >= uspeed) {
            if (probeClient.state == 5) {
                probeClient.stopUplinkProbing();
            }
            if (probeClient.state == 2 || probeClient.state == 3) {
                probeClient.keepAlive(false);
            } else {
                probeClient.startDownlinkProbing(probeClient.currentInterval, 1);
            }
        } else if (probeClient.state != 5) {
            probeClient.startUplinkProbing(probeClient.currentUplinkProbingInterval, 0);
        }
    }

    private void stopProbing() {
        if (probeClient.state == 2 || probeClient.state == 3) {
            probeClient.stopDownlinkProbing();
        } else if (probeClient.state == 5) {
            probeClient.stopUplinkProbing();
        }
    }

    private void closeSession() {
        stopProbing();
        for (TrackerInternalListener l : listeners) {
            l.onScanStop();
        }
        notifyMeasurement(true, bandwidthStatistics.getLastMeasurement(DOWN_STATS));
        notifyMeasurement(false, bandwidthStatistics.getLastMeasurement(UP_STATS));
        if (!dontCollect && optResearchEnabled) {
            reporter.storeSession(sessionToJson());
            UsageStats used = Util.getUsedAppAt(this, sessionStart);
            if (used != null) {
                Util.showRatingNotification(getString(R.string.rateyourexperience), used.getPackageName(), sessionStart);
            }
        } else {
            reporter.processReporting();
        }
        sessionStart = 0;
    }

    /**
     * Only a record stored during the session that just ended is reported.
     */
    private void notifyMeasurement(boolean down, LocationMeasurement lm) {
        if (lm == null || lm.timestamp < sessionStart) {
            return;
        }
        long bps = Util.getBPS(lm.bytes, lm.duration);
        synchronized (measurementListeners) {
            for (MeasurementListener l : measurementListeners.values()) {
                try {
                    if (down) {
                        l.onDownloadMeasurement(lm.timestamp, bps, lm.acc);
                    } else {
                        l.onUploadMeasurement(lm.timestamp, bps, lm.acc);
                    }
                } catch (RemoteException e) {
                    Log.w("TrackerService", "Measurement listener is gone", e);
                }
            }
        }
    }

    private JSONObject sessionToJson() {
        try {
            for (android.location.Location l : LocationLogic.getLocationsByTime(sessionStartMicros)) {
                session.addResult("locations", new Location(l.getTime(), l.getProvider(), l.getLongitude(),
                        l.getLatitude(), l.getSpeed(), l.getAccuracy()));
            }
            JSONObject j = session.toJson();
            j.put("start", sessionStart);
            j.put("end", Time.getWallclockMonotonicTimeMillis());
            // A null key or value leaves the part out.
            for (TrackerInternalListener l : listeners) {
                if (l.getJsonKey() != null) {
                    j.put(l.getJsonKey(), l.toJson());
                }
            }
            j.put("powerSave", PowerSave.toJson());
            j.put("hostActivity", hostActivity);
            j.put("ip", ipAddress);
            return j;
        } catch (JSONException e) {
            return ServiceUncaughtExceptionHandler.getStackTraceAsJSON(e);
        }
    }

    /**
     * Samples the counters of the connected interface about once a second while the screen is on.
     */
    final class ScanThread extends Thread {
        volatile boolean scan = true;

        @Override
        public void run() {
            TrafficSampler down = new TrafficSampler(InterfaceStats.getRxBytes(), InterfaceStats.getRxPackets(), "down");
            TrafficSampler up = new TrafficSampler(InterfaceStats.getTxBytes(), InterfaceStats.getTxPackets(), "up");
            down.addListener(TrackerService.this);
            up.addListener(TrackerService.this);
            int idleScans = 0;
            while (scan) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    break;
                }
                if (PowerSave.isNoOp() || !PowerSave.isScreenOn()) {
                    continue;
                }
                int mode = PowerSave.wifiConnected ? 1 : 2;
                if (mode != InterfaceStats.MODE) {
                    InterfaceStats.MODE = mode;
                    down.reSync(InterfaceStats.getRxBytes(), InterfaceStats.getRxPackets());
                    up.reSync(InterfaceStats.getTxBytes(), InterfaceStats.getTxPackets());
                    continue;
                }
                down.feed(InterfaceStats.getRxBytes(), InterfaceStats.getRxPackets());
                up.feed(InterfaceStats.getTxBytes(), InterfaceStats.getTxPackets());
                if (down.currentSpeed > 0 || up.currentSpeed > 0) {
                    idleScans = 0;
                    if (sessionStart == 0) {
                        openSession();
                    }
                    probe(down.currentSpeed, up.currentSpeed);
                    for (TrackerInternalListener l : listeners) {
                        l.onScanUpdate(down.currentSpeed, up.currentSpeed, probeClient.topDownlinkSpeed,
                                probeClient.topUplinkSpeed);
                    }
                } else {
                    for (TrackerInternalListener l : listeners) {
                        l.onScanIdle();
                    }
                    if (sessionStart != 0 && ++idleScans >= IDLE_SCANS_TO_STOP) {
                        closeSession();
                    }
                }
            }
        }
    }

    @Override
    public void onTrafficSample(TrafficSample t) {
        // Idle samples between sessions are left out.
        if (sessionStart != 0 || t.bytes > 0) {
            session.addResult("trafficSamples", t);
        }
    }

    @Override
    public void onProbeReceived(ProbeClient.Probe probe) {
        session.addResult("probes", probe);
    }

    @Override
    public void onEchoReceived(ProbeClient.Echo echo) {
        session.addResult("echoes", echo);
    }

    @Override
    public void onEchoSent(ProbeClient.Echo echo) {
    }

    @Override
    public void onUplinkBWEstimateCalculated(long byteSpan, long rcvIat, int sentNetworkType) {
    }

    @Override
    public void onDownlinkBWEstimateCalculated(long byteSpan, long rcvIat, int networkType) {
    }

    @Override
    public void onInfoUpdate(String ipaddr, long clientUtcTimestamp) {
        ipAddress = Util.obscureIP(ipaddr);
    }

    private final TrackerServiceApi.Stub api = new TrackerServiceApi.Stub() {
        @Override
        public void addMeasurementListener(MeasurementListener listener, int hash) {
            synchronized (measurementListeners) {
                measurementListeners.put(hash, listener);
            }
        }

        @Override
        public void removeMeasurementListener(int hash) {
            synchronized (measurementListeners) {
                measurementListeners.remove(hash);
            }
        }

        @Override
        public void onHostActivityStart(String activityName) {
            hostActivity = activityName;
        }

        @Override
        public void onHostActivityStop(String activityName) {
            if (activityName.equals(hostActivity)) {
                hostActivity = null;
            }
        }

        @Override
        public long getTotalDownloadVolume() {
            return dataVolume.getTotalRxBytes();
        }

        @Override
        public long getTotalUploadVolume() {
            return dataVolume.getTotalTxBytes();
        }

        @Override
        public List<LocationMeasurement> getDownLocationMeasurements(double lat, double lon, int radius, long from) {
            return bandwidthStatistics.getDownLocationMeasurements(lat, lon, radius, from);
        }

        @Override
        public List<LocationMeasurement> getAllDownLocationMeasurements(long from) {
            return bandwidthStatistics.getDownLocationMeasurements(null, null, null, from);
        }

        @Override
        public List<LocationMeasurement> getUpLocationMeasurements(double lat, double lon, int radius, long from) {
            return bandwidthStatistics.getUpLocationMeasurements(lat, lon, radius, from);
        }

        @Override
        public List<LocationMeasurement> getAllUpLocationMeasurements(long from) {
            return bandwidthStatistics.getUpLocationMeasurements(null, null, null, from);
        }

        @Override
        public double getLocationDownAverage(double lat, double lon, int radius, long from) {
            return bandwidthStatistics.getLocationAverage(DOWN_STATS, lat, lon, radius, from);
        }

        @Override
        public double getLocationUpAverage(double lat, double lon, int radius, long from) {
            return bandwidthStatistics.getLocationAverage(UP_STATS, lat, lon, radius, from);
        }

        @Override
        public void purgeMeasurementData() {
            synchronized (bandwidthStatistics) {
                deleteFile(DOWN_STATS);
                deleteFile(UP_STATS);
            }
        }

        /**
         * Timestamps go up a second a record from just after from, so the file stays in time order.
         */
        @Override
        public void insertTestMeasurements(int num, long from) {
            synchronized (bandwidthStatistics) {
                for (int i = 1; i <= num; i++) {
                    long ts = from + i * 1000L;
                    BandwidthStatistics.getTestMeasurement(BandwidthStatistics.dlMaxBps, ts, dataVolume.getTotalRxBytes())
                            .saveToDisk(TrackerService.this, DOWN_STATS);
                    BandwidthStatistics.getTestMeasurement(BandwidthStatistics.ulMaxBps, ts, dataVolume.getTotalTxBytes())
                            .saveToDisk(TrackerService.this, UP_STATS);
                }
            }
        }
    };
}
