/*
 * Keeps cumulative traffic counters for the interfaces and for each installed app in a private
 * preferences store, so the totals survive resets of the system counters, and reports them as
 * JSON. On screen-off, updateMainStats and then updateAppStats run asynchronously, and each one is
 * gated by a PowerSave interval measured from a stored last-update time. Both write through
 * updateCounter, which keeps a base and a current value for each key prefix. toJson emits a
 * section only if its last update is newer than its last report, and building the section stamps a
 * new report time.
 */
package org.pelnevel.trafficmonitor.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.TrafficStats;
import android.os.Build;
import android.util.SparseArray;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class DataVolumeTracker implements TrackerService.TrackerInternalListener {
	private Context ctx;
	/**
	 * Static, so every instance reads and writes the store opened by the most recent constructor
	 * call.
	 */
	private static SharedPreferences dsm;

    DataVolumeTracker(Context ctx) {
        this.ctx = ctx;
		dsm = ctx.getSharedPreferences("datavolumetracker", Context.MODE_PRIVATE);
    }
	
	@Override
	public final void onScreenOff() {
        // Runs with zero delay off the caller's thread; app stats are updated without force, so
        // their own interval check still applies.
        TrackerService.runAsync(new Runnable() {
				@Override
				public final void run() {
					updateMainStats();
					updateAppStats(false);
				}
			}, 0L);
	}
	
	/**
	 * This tracker does nothing on start or scan events; only onScreenOff triggers collection
	 * here.
	 */
	@Override
	public final void onStart() {
		
	}
	@Override
	public final void onScanIdle() {
	
	}
	@Override
	public final void onScanUpdate(double dspeed, double uspeed, double dest, double uest) {
	
	}
	@Override
	public final void onScanStop() {
	
	}
	
	@SuppressLint("ApplySharedPref")
	synchronized final void updateMainStats() {
		// A missing key reads as 0, so the first call passes the check once the monotonic clock
		// exceeds the interval.
		long lastUpdate = dsm.getLong("lastMainUpdate", 0);
		if(PowerSave.isMainDataVolumeCollectionAllowed() && (lastUpdate + PowerSave.getMainDataVolumeCollectionInterval() <= Time.getWallclockMonotonicTimeMillis())) {
			// All six counters and the timestamp go into one editor, committed synchronously
			// inside the critical section so they are stored together.
			Util.criticalOperationStart();
			SharedPreferences.Editor ed = dsm.edit();
			updateCounter(dsm, ed, "cellular_tx", InterfaceStats.getCellularTxBytes(), InterfaceStats.getCellularTxPackets());
			updateCounter(dsm, ed, "cellular_rx", InterfaceStats.getCellularRxBytes(), InterfaceStats.getCellularRxPackets());
			updateCounter(dsm, ed, "wifi_tx", InterfaceStats.getWifiTxBytes(), InterfaceStats.getWifiTxPackets());
			updateCounter(dsm, ed, "wifi_rx", InterfaceStats.getWifiRxBytes(), InterfaceStats.getWifiRxPackets());
			updateCounter(dsm, ed, "total_tx", TrafficStats.getTotalTxBytes(), TrafficStats.getTotalTxPackets());
			updateCounter(dsm, ed, "total_rx", TrafficStats.getTotalRxBytes(), TrafficStats.getTotalRxPackets());
			ed.putLong("lastMainUpdate", Time.getWallclockMonotonicTimeMillis());
			ed.commit();
			Util.criticalOperationStop();
		}
	}
	
	
	/**
	 * Obtained lazily on the first query in getUidDataUsage.
	 */
	private NetworkStatsManager nstatsService;
	
	/**
	 * Wi-Fi usage of one uid summed over every bucket from time 0 to now; ts keeps the latest
	 * bucket end time.
	 */
	static final class DataUsageStats {
		long rxb;
		long txb;
		long rxp;
		long txp;
		long ts; //timestamp
	}
	/**
	 * Cleared at the start of each updateAppStats run, so the four byte and packet getters for one
	 * app share a single NetworkStatsManager query.
	 */
	private SparseArray<DataUsageStats> umap = new SparseArray<DataUsageStats>();
	@TargetApi(23)
	private DataUsageStats getUidDataUsage(int uid) {
		// A cached entry is returned even if it is all zeros, so a failed query is not repeated
		// for that uid within the same run.
		DataUsageStats usage = umap.get(uid);
		if(usage == null) {
			usage = new DataUsageStats();
			if(nstatsService == null)
				nstatsService = ctx.getSystemService(NetworkStatsManager.class);
			NetworkStats nstats = null;
			try {
				// Any exception leaves nstats null, and the uid is cached with zero usage.
				nstats = nstatsService.queryDetailsForUid(ConnectivityManager.TYPE_WIFI, null, 0, Time.getWallclockTimeMillis(), uid);
			} catch(Exception ex) {
			}
			if(nstats != null) {
				NetworkStats.Bucket bucket = new NetworkStats.Bucket();
				while (nstats.hasNextBucket()) {
					if(nstats.getNextBucket(bucket)) {
						usage.rxb += bucket.getRxBytes();
						usage.txb += bucket.getTxBytes();
						usage.rxp += bucket.getRxPackets();
						usage.txp += bucket.getTxPackets();
						if(usage.ts < bucket.getEndTimeStamp())
							usage.ts = bucket.getEndTimeStamp();
					}
				}
				nstats.close();
			}
			umap.put(uid, usage);
		}
		return usage;
	}

	/**
	 * FLAG_SYSTEM together with FLAG_UPDATED_SYSTEM_APP gives true, FLAG_SYSTEM alone gives false,
	 * and no system flag gives true.
	 */
	private static boolean isUsableApp(ApplicationInfo app) {
		if((app.flags & ApplicationInfo.FLAG_SYSTEM) == 0)
			// not a system app 
			return true;
		if((app.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0)
			// updated system app
			return true;
		return false;
	}
	/**
	 * Per-interface values come from InterfaceStats with procUidSupport or for our own uid;
	 * otherwise only the NetworkStatsManager Wi-Fi total is used and cell stays 0. A null iface
	 * sums both only if both are positive and otherwise falls back to TrafficStats: wifi 500 with
	 * cell 0 returns getUidRxBytes(uid), not 500. TYPE_WIFI returns the Wi-Fi value, and any other
	 * iface returns cell.
	 */
	private long getUidRxBytes(int uid, Integer iface) {
		long wifi = 0;
		long cell = 0;
		if(InterfaceStats.procUidSupport || uid == InterfaceStats.myUid) {
			wifi = InterfaceStats.getUidWifiRxBytes(uid, null);
			cell = InterfaceStats.getUidCellularRxBytes(uid, null);
		}
		else if(TrackerService.networkStatsSupport) {
			DataUsageStats d = getUidDataUsage(uid);
			if(d != null)
				wifi = d.rxb;
		}
		if(iface == null) {
			if(wifi > 0 && cell > 0)
				wifi += cell;
			else
				wifi = TrafficStats.getUidRxBytes(uid);
		} else if(iface == ConnectivityManager.TYPE_WIFI) {
			// wifi == wifi
		} else {
			// other == cell
			wifi = cell;
		}
		return wifi;
	}
	/**
	 * Same selection as getUidRxBytes, for transmitted bytes.
	 */
	private long getUidTxBytes(int uid, Integer iface) {
		long wifi = 0;
		long cell = 0;
		if(InterfaceStats.procUidSupport || uid == InterfaceStats.myUid) {
			wifi = InterfaceStats.getUidWifiTxBytes(uid, null);
			cell = InterfaceStats.getUidCellularTxBytes(uid, null);
		} else if(TrackerService.networkStatsSupport) {
			DataUsageStats d = getUidDataUsage(uid);
			if(d != null)
				wifi = d.txb;
		}
		if(iface == null) {
			if(wifi > 0 && cell > 0)
				wifi += cell;
			else
				wifi = TrafficStats.getUidTxBytes(uid);
		} else if(iface == ConnectivityManager.TYPE_WIFI) {
			// wifi == wifi
		} else {
			// other == cell
			wifi = cell;
		}
		return wifi;
	}
	/**
	 * Unlike the byte getters, the NetworkStatsManager path returns the cached Wi-Fi packet count
	 * at once, whatever iface is requested.
	 */
	@TargetApi(12)
	private long getUidRxPackets(int uid, Integer iface) {
		long wifi = 0;
		long cell = 0;
		if(InterfaceStats.procUidSupport || uid == InterfaceStats.myUid) {
			wifi = InterfaceStats.getUidWifiRxPackets(uid, null);
			cell = InterfaceStats.getUidCellularRxPackets(uid, null);
		} else if(TrackerService.networkStatsSupport) {
			DataUsageStats d = getUidDataUsage(uid);
			if(d != null)
				return d.rxp;
		}
		if(iface == null) {
			if(wifi > 0 && cell > 0)
				return wifi + cell;
			else
				return TrafficStats.getUidRxPackets(uid);
		} else if(iface == ConnectivityManager.TYPE_WIFI) {
			return wifi;
		} else {
			return cell;
		}
	}
	/**
	 * Same selection as getUidRxPackets, for transmitted packets.
	 */
	@TargetApi(12)
	private long getUidTxPackets(int uid, Integer iface) {
		long wifi = 0;
		long cell = 0;
		if(InterfaceStats.procUidSupport || uid == InterfaceStats.myUid) {
			wifi = InterfaceStats.getUidWifiTxPackets(uid, null);
			cell = InterfaceStats.getUidCellularTxPackets(uid, null);
		} else if(TrackerService.networkStatsSupport) {
			DataUsageStats d = getUidDataUsage(uid);
			if(d != null)
				return d.txp;
		}
		if(iface == null) {
			if(wifi > 0 && cell > 0)
				return wifi + cell;
			else
				return TrafficStats.getUidTxPackets(uid);
		} else if(iface == ConnectivityManager.TYPE_WIFI) {
			return wifi;
		} else {
			return cell;
		}
	}
	
	/**
	 * Reloaded from the store on every call.
	 */
	private long lastUpdate;
	@SuppressLint({"NewApi", "ApplySharedPref"})
	synchronized final void updateAppStats(boolean force) {
		// API level 12 is required for counting traffic per app
		if(Build.VERSION.SDK_INT >= 12) {
			lastUpdate = dsm.getLong("lastAppUpdate", 0);
			// force skips both the PowerSave permission and the interval check.
			if(force ||
			   (PowerSave.isAppDataVolumeCollectionAllowed() &&
			   ((lastUpdate + PowerSave.getAppDataVolumeCollectionInterval()) <=
				Time.getWallclockMonotonicTimeMillis()))) {
				Util.criticalOperationStart();
				SharedPreferences.Editor ed = dsm.edit();
				// Dropping cached per-uid usage makes each NetworkStatsManager query reflect the
				// totals at this run.
				umap.clear();
				for (ApplicationInfo app : ctx.getPackageManager().
					 getInstalledApplications(0)) {
					if(!isUsableApp(app))
						continue;
					// Wi-Fi counters need any data source, but cellular counters need
					// InterfaceStats data, because the NetworkStatsManager path queries Wi-Fi
					// only.
					boolean ifaceDataAvailable = InterfaceStats.procUidSupport || TrackerService.networkStatsSupport || app.uid == InterfaceStats.myUid;
					if(ifaceDataAvailable) {
						updateCounter(dsm, ed, app.packageName + "_wlan_tx", getUidTxBytes(app.uid, ConnectivityManager.TYPE_WIFI), getUidTxPackets(app.uid, ConnectivityManager.TYPE_WIFI));
						updateCounter(dsm, ed, app.packageName + "_wlan_rx", getUidRxBytes(app.uid, ConnectivityManager.TYPE_WIFI), getUidRxPackets(app.uid, ConnectivityManager.TYPE_WIFI));
					}
					// The literal 2 is not TYPE_WIFI, so each getter takes its cellular branch.
					if(InterfaceStats.procUidSupport || app.uid == InterfaceStats.myUid) {
						// any interface other than wifi counts as cellular
						updateCounter(dsm, ed, app.packageName + "_cell_tx", getUidTxBytes(app.uid, 2), getUidTxPackets(app.uid, 2));
						updateCounter(dsm, ed, app.packageName + "_cell_rx", getUidRxBytes(app.uid, 2), getUidRxPackets(app.uid, 2));
					}
				}
				ed.putLong("lastAppUpdate", Time.getWallclockMonotonicTimeMillis());
				ed.commit();
				Util.criticalOperationStop();
			}
		}
	}

	/**
	 * Readings of 0 or less are ignored. If both the stored current bytes and the stored current
	 * packets exceed the new reading, it is treated as a reset and the old current is folded into
	 * base: with current 1000 bytes and 10 packets and a new reading of 300 and 4, base grows by
	 * 1000 and 10, and the total becomes base plus 300. Only the editor is written; the caller
	 * commits.
	 */
	private static void updateCounter(SharedPreferences prefs, SharedPreferences.Editor ed, String prefix, long bytes, long pkts) {
		if(bytes > 0) {
			long basebytes = prefs.getLong(prefix + "_base_bytes", 0);
			long basepkts = prefs.getLong(prefix + "_base_pkts", 0);
			long currentbytes = prefs.getLong(prefix + "_current_bytes", 0);
			long currentpkts = prefs.getLong(prefix + "_current_pkts", 0);
			if(currentbytes > bytes && currentpkts > pkts) {
				basebytes += currentbytes;
				basepkts += currentpkts;
			}
			currentbytes = bytes;
			currentpkts = pkts;
			ed.putLong(prefix + "_base_bytes", basebytes);
			ed.putLong(prefix + "_base_pkts", basepkts);
			ed.putLong(prefix + "_current_bytes", currentbytes);
			ed.putLong(prefix + "_current_pkts", currentpkts);
		}
	}

	/**
	 * Live total is base plus the larger of the live reading and the stored current, so a reset
	 * not yet folded into base cannot lower it: base 5000, current 800 and live 200 give 5800.
	 */
	final synchronized long getCellularRxBytes() {
		return dsm.getLong("cellular_rx_base_bytes", 0) + Math.max(InterfaceStats.getCellularRxBytes(), dsm.getLong("cellular_rx_current_bytes", 0));
	}
	final synchronized long getCellularTxBytes() {
		return dsm.getLong("cellular_tx_base_bytes", 0) + Math.max(InterfaceStats.getCellularTxBytes(), dsm.getLong("cellular_tx_current_bytes", 0));
	}
	final synchronized long getTotalRxBytes() {
		return dsm.getLong("total_rx_base_bytes", 0) + Math.max(TrafficStats.getTotalRxBytes(), dsm.getLong("total_rx_current_bytes", 0));
	}
	final synchronized long getTotalTxBytes() {
		return dsm.getLong("total_tx_base_bytes", 0) + Math.max(TrafficStats.getTotalTxBytes(), dsm.getLong("total_tx_current_bytes", 0));
	}
	/**
	 * Returns null when base plus current bytes is 0, so a counter that was never recorded appears
	 * as null in the report.
	 */
	private static JSONObject getStatJson(SharedPreferences prefs, String prefix) {
		long basebytes = prefs.getLong(prefix + "_base_bytes", 0);
		long basepkts = prefs.getLong(prefix + "_base_pkts", 0);
		long currentbytes = prefs.getLong(prefix + "_current_bytes", 0);
		long currentpkts = prefs.getLong(prefix + "_current_pkts", 0);
		JSONObject res = null;
		if(basebytes + currentbytes != 0) {
			res = new JSONObject();
			try {
				res.put("bytes", basebytes + currentbytes);
				res.put("pkts", basepkts + currentpkts);
			} catch (JSONException e) {
			}
		}
		return res;
	}
	
	/**
	 * Builds cellular, wlan and total objects, each with download and upload, then stamps
	 * lastMainReport, which holds the section back in toJson until the next updateMainStats.
	 */
	@SuppressLint("ApplySharedPref")
	private synchronized JSONObject mainToJson() {
		Util.criticalOperationStart();
		JSONObject totalUsage = new JSONObject();
		JSONObject cellular = new JSONObject();
		JSONObject wifi = new JSONObject();
		JSONObject total = new JSONObject();
		try {
			totalUsage.put("time", dsm.getLong("lastMainUpdate", 0));
			cellular.put("download", getStatJson(dsm, "cellular_rx"));
			cellular.put("upload", getStatJson(dsm, "cellular_tx"));
			wifi.put("download", getStatJson(dsm, "wifi_rx"));
			wifi.put("upload", getStatJson(dsm, "wifi_tx"));
			total.put("download", getStatJson(dsm, "total_rx"));
			total.put("upload", getStatJson(dsm, "total_tx"));
			totalUsage.put("cellular", cellular);
			totalUsage.put("wlan", wifi);
			totalUsage.put("total", total);
		} catch(JSONException e) {
		}
		SharedPreferences.Editor ed = dsm.edit();
		ed.putLong("lastMainReport", Time.getWallclockMonotonicTimeMillis());
		ed.commit();
		Util.criticalOperationStop();
		return totalUsage;
	}
	
	/**
	 * Lists every usable app, including those without counters, and adds the four interface
	 * entries only when a data source flag is set; it stamps lastAppReport the same way mainToJson
	 * stamps its report time.
	 */
	@SuppressLint("ApplySharedPref")
	private synchronized JSONObject appToJson() {
		PackageManager pm = ctx.getPackageManager();
		Util.criticalOperationStart();
		JSONObject res = new JSONObject();
		JSONArray appStats = new JSONArray();
		try {
			res.put("time", dsm.getLong("lastAppUpdate", 0));
			for(ApplicationInfo app : pm.getInstalledApplications(0)) {
				if(!isUsableApp(app))
					continue;
				JSONObject appJson = new JSONObject();
				appJson.put("pkgName", app.packageName);
				appJson.put("isSystemApp", Util.isSystemFlagged(app));
				String appname = pm.getApplicationLabel(app).toString();
				appJson.put("appName", appname);
				boolean ifaceDataAvailable = TrackerService.procUidSupport || TrackerService.networkStatsSupport || app.uid == InterfaceStats.myUid;
				if(ifaceDataAvailable) {
					appJson.put("download_wlan", getStatJson(dsm, app.packageName + "_wlan_rx"));
					appJson.put("upload_wlan", getStatJson(dsm, app.packageName + "_wlan_tx"));
					appJson.put("download_cell", getStatJson(dsm, app.packageName + "_cell_rx"));
					appJson.put("upload_cell", getStatJson(dsm, app.packageName + "_cell_tx"));
				}
				appStats.put(appJson);
			}
			res.put("appStats", appStats);
		} catch(JSONException e) {
		}
		SharedPreferences.Editor ed = dsm.edit();
		ed.putLong("lastAppReport", Time.getWallclockMonotonicTimeMillis());
		ed.commit();
		Util.criticalOperationStop();
		return res;
	}
	
	@Override
	public final Object toJson() {
		JSONObject json = new JSONObject();
		try {
			if(dsm.getLong("lastMainUpdate", 0) > dsm.getLong("lastMainReport", 0))
				json.put("totalUsage", mainToJson());
			if(dsm.getLong("lastAppUpdate", 0) > dsm.getLong("lastAppReport", 0))
				json.put("appUsage", appToJson());
		} catch(JSONException e) {
		}
		if(json.length() == 0)
			json = null;
		return json;
	}
	@Override
	public final String getJsonKey() {
		return "dataUsage";
	}
    
	
}
