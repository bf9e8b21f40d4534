/*
 * Records changes in the detailed state of the cell and Wi-Fi networks as JSON strings in the
 * "connectivity" preferences, each keyed by a running sequence number. toJson drains them into an
 * array for a report. connectivityChange writes the entries; toJson reads them all, removes them
 * and resets the sequence to 0. The static noConnectivity flag and its timestamp are updated
 * whenever an event is recorded. The lifecycle callbacks do nothing.
 */
package org.pelnevel.trafficmonitor.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ConnectivityEvents implements TrackerService.TrackerInternalListener {
	
	private Context ctx;
	static boolean noConnectivity = false;
	static long lastNoConnectivity;
	/**
	 * Last recorded states, used to skip broadcasts that change nothing. They are held only in
	 * memory, so the first non-null network info after construction is always recorded.
	 */
	private NetworkInfo.DetailedState mCellState, mWifiState;
	private SharedPreferences ds;

	ConnectivityEvents(Context ctx) {
		this.ctx = ctx;
		this.ds = ctx.getSharedPreferences("connectivity", 0);
	}
	
	@Override
	public final void onStart() {}

	@Override
	public final void onScanIdle() {}

	@Override
	public final void onScreenOff() {}

	@Override
	public final void onScanStop() { }
	
	@Override
	public final void onScanUpdate(double dspeed, double uspeed,
			double dest, double uest) {	
	}
	
	@Override
	public final Object toJson() {
		Util.criticalOperationStart();
		Map<String,?> data = ds.getAll();
		SharedPreferences.Editor e = ds.edit();
		JSONArray ja = new JSONArray();
		for (Map.Entry<String, ?> entry : data.entrySet()) {
			// The "seq" entry is an integer whose string is not a JSON object; the JSONException
			// skips it. Entries that fail to parse are still removed.
			try { ja.put(new JSONObject(entry.getValue().toString())); } catch (JSONException e1) {} 
			e.remove(entry.getKey());
		}
		// Restarts numbering at "0" after the drain.
		e.putInt("seq", 0);
		e.apply();
		Util.criticalOperationStop();
		return ja;
	}

	@Override
	public final String getJsonKey() {
		return "connectivityEvents";
	}

	/**
	 * Any exception drops the event silently; for example, a null extras bundle fails at
	 * getBoolean.
	 */
	final void connectivityChange(Intent intent, NetworkInfo mWifi, NetworkInfo mCell) {
		try {
			Bundle e = intent.getExtras();
			// Only record changes in the cell or wifi state
			if ((mCell != null && mCellState != mCell.getDetailedState()) 
				|| (mWifi != null && mWifiState != mWifi.getDetailedState())) {
				JSONObject j = new JSONObject();
				Long ts = Time.getWallclockMonotonicTimeMillis();
				// With seq 3 the event is stored under key "3" and seq becomes 4.
				int seq = ds.getInt("seq", 0);
				noConnectivity = e.getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
				if (noConnectivity)
					lastNoConnectivity = ts;
				String reason = e.getString(ConnectivityManager.EXTRA_REASON);
				boolean isFailover = intent.getBooleanExtra(ConnectivityManager.EXTRA_IS_FAILOVER, false);
				j.put("ts", ts.toString());
				if (mCell != null) {
					mCellState = mCell.getDetailedState();
					j.put("cellState", mCellState);
					j.put("cellTechnology", mCell.getSubtype());
				}
				if (mWifi != null) {
					mWifiState = mWifi.getDetailedState();
					j.put("wifiState", mWifiState);
				}
				 boolean dataEnabled = false;
			      // Reads "mobile_data" from Global settings on API 17 and later, and from Secure
			      // before that. The default of 1 counts a missing value as enabled.
			      if (Build.VERSION.SDK_INT >= 17) {
			    	  dataEnabled = Settings.Global.getInt(ctx.getContentResolver(), "mobile_data", 1) == 1;
			      }
			      else {
			    	  dataEnabled = Settings.Secure.getInt(ctx.getContentResolver(), "mobile_data", 1) == 1;
			      }
			      j.put("dataEnabled", dataEnabled);
				j.put("reason", reason);
				j.put("noConnectivity", noConnectivity);
				j.put("isFailover", isFailover);
				JSONObject je = new JSONObject();
				// Copies every intent extra; values that JSONObject rejects are skipped.
				for (String key : e.keySet()) {
					try { je.put(key, e.get(key)); } catch (JSONException e1) {}
				}
				j.put("extras", je);
				// Store the event
				Util.criticalOperationStart();
				// commit writes synchronously, so the entry and the new sequence are saved before
				// the critical section ends.
				ds.edit().putString(Integer.toString(seq), j.toString()).putInt("seq", seq+1).commit();
				Util.criticalOperationStop();
			}
		} catch (Exception ex) { }
	}

}
