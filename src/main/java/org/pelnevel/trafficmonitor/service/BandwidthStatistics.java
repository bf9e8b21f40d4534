/*
 * Collects downlink and uplink bandwidth estimates from a probe client and, when a scan stops,
 * appends each direction with the current location to one of two binary files of fixed 52-byte
 * records, which it later reads back as averages or record lists. The probe listener adds bytes
 * and durations to the shared counters under this object's lock. onScanStop reads and resets those
 * counters under the same lock and writes through addLocationStat. Reads and writes of the files
 * also hold that lock. onStart registers the listener and loads the one-time notification
 * settings; onShutdown unregisters it so a later onStart can add it again.
 */
package org.pelnevel.trafficmonitor.service;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.telephony.TelephonyManager;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

final class BandwidthStatistics implements TrackerService.TrackerInternalListener {
	
	/**
	 * Running totals since the last onScanStop. Durations are in microseconds, since averaging
	 * divides them by 1e6 to get seconds.
	 */
	volatile int downbytes, downduration, upbytes, upduration;
	
	// Upper limits in bytes per second: 60 Mbit/s down and 12 Mbit/s up
	static long dlMaxBps = 60L*1024*1024/8, ulMaxBps = 12L*1024*1024/8; 
	
	DataVolumeTracker dataVolume;
	Context ctx;
	ProbeClient probeClient;
	private Reporter resrep;
	boolean started;
	/**
	 * Number of stored downlink records at which the one-time notification fires; 0 turns the
	 * check off. Loaded in onStart.
	 */
	private int oneTimeNotificationAfterMeasurement = 0;
	/**
	 * Network type from the most recent estimate, saved with each record.
	 */
	volatile int lastNettype = TelephonyManager.NETWORK_TYPE_UNKNOWN;
	private String oneTimeNotification = null;

	BandwidthStatistics(Context context, ProbeClient pc, Reporter rp, DataVolumeTracker dv) {
		ctx = context; probeClient = pc; resrep = rp; dataVolume = dv;
	}
	
	/**
	 * Nothing is written when no adjusted last location exists, so that scan's data is dropped.
	 * The record count is the file length divided by 52: with a threshold of 5, the fifth record
	 * makes the file 260 bytes, 260/52 = 5, and notification 100 is posted once. Any larger count
	 * sets the threshold to 0 so the check stops.
	 */
	private void addLocationStat(String file, int bytes, int duration) {
		Location l = LocationLogic.getAdjustedLastLocation();
		if (l != null) {
			long totalBytes = (file == "LocationDownStats_v1.bin") ? dataVolume.getTotalRxBytes() : dataVolume.getTotalTxBytes();
			new LocationMeasurement(l.getLatitude(), l.getLongitude(), l.getAccuracy(), 
					bytes, duration, lastNettype, totalBytes).saveToDisk(ctx, file);
			// Check if one time notification case
			if (file == "LocationDownStats_v1.bin" && oneTimeNotificationAfterMeasurement > 0) {
				// Each stored measurement takes 52 bytes
				int locDown = (int) new File(ctx.getFilesDir(), file).length() / 52;
				if (oneTimeNotificationAfterMeasurement == locDown) {
					NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
					mNotificationManager.notify(100, Util.getOneTimeNotification(ctx, oneTimeNotification));
				}
				else if (oneTimeNotificationAfterMeasurement < locDown) {
					// Just in case we missed the exact measurement point
					oneTimeNotificationAfterMeasurement = 0;
				}
			}
		}
	}
	
		
	// Binary search over the fixed-size records for the position of the given timestamp
	private static void seekTimestamp(RandomAccessFile is, long from) throws IOException {
		// l and u are record indices and u is the last one, so 10 records (520 bytes) give u = 9.
		// An empty file gives u = -1, the loop is skipped and the pointer seeks to 0.
		int d, l = 0, u = (int) is.length()/52-1;
		while (l < u) {
			d = l + (u - l)/2;
			is.seek(d*52);
			// The search relies on records being stored in ascending timestamp order, as appending
			// produces.
			long ts = LocationMeasurement.readTimestampFromDataInputStream(is); 
			if (from < ts) {
				u = d-1;
				continue;
			}
			else if (from > ts) {
				l = d+1;
				continue;
			}
			else {
				l = d; 
				break;
			}
		}
		
		// Leaves the pointer at record l so the caller's next read starts there. The caller's
		// timestamp filter discards any earlier records read after this point.
		is.seek(l*52);
	}
	
	/**
	 * Skips to the final 52 bytes and decodes one record. It returns null if the file is missing
	 * or any read fails. The lock keeps a write from landing mid-read.
	 */
	LocationMeasurement getLastMeasurement(String file) {
		synchronized(this) { RandomAccessFile is = null; try {
			is = new RandomAccessFile(ctx.getFileStreamPath(file), "r");
			is.skipBytes((int) (is.length() - 52)); // Last
			LocationMeasurement measurement = new LocationMeasurement();
			measurement.readFromDataInputStream(is);
			is.close();
			return measurement;
		} catch (Exception e) { try { if (is != null) is.close(); } catch (IOException ignored) {} }	}
		return null;
	}
	
	private void getLocationStats(String file, Double curlat, Double curlon, Integer radius, long fromTimestamp, 
			OutPrimitive<Double> outAvg, List<LocationMeasurement> outMeasurements) {
		// lm is reused for every read, which is why matching records are copied before being
		// listed.
		LocationMeasurement lm = new LocationMeasurement();
		long totbytes = 0, totduration = 0;
		// Make sure no-one is writing to file meanwhile
		synchronized(this) { RandomAccessFile is = null; try {
			is = new RandomAccessFile(ctx.getFileStreamPath(file), "r");
			if (fromTimestamp > 0) {
				seekTimestamp(is, fromTimestamp);
			}
			// Reads one record per pass; the EOFException at the end of the file ends the loop.
			while (true) try {
				lm.readFromDataInputStream(is);
				// Add the measurement if younger than specified AND either no location 
				// is given or the measurement is in the same tile
				if (lm.timestamp > fromTimestamp && (curlat == null || curlon == null || 
						Util.isInTheSameTile(curlat, curlon, lm.lat, lm.lon, radius))) {
					totbytes += lm.bytes; 
					totduration += lm.duration;
					if (outMeasurements != null) {
						LocationMeasurement lmnew = new LocationMeasurement(lm.lat, lm.lon, lm.acc, lm.bytes, lm.duration, lm.netType, 
								lm.totalBytes, lm.timestamp);
						outMeasurements.add(lmnew);
					}
				}
			} catch (EOFException eofe) { break; };
			is.close();
			
			if (outAvg != null) {
				// Gives bits per second: 2,500,000 bytes over 2,000,000 µs gives 8*2.5e6/2.0 =
				// 10,000,000. When no record matched, both sums are 0 and the division yields NaN.
				outAvg.internal = 8*totbytes/(totduration/1e6 );
			}
		} catch (FileNotFoundException fne) {
		} catch (Exception e) {  
			e.printStackTrace();
			try { if (is != null) is.close(); } catch (IOException ignored) {}
			// Any other failure is sent to the reporter as a stack-trace session.
			resrep.storeSession(ServiceUncaughtExceptionHandler.getStackTraceAsJSON(e));
		}
		}
	}
	
	/**
	 * Returns 0.0 when the file does not exist.
	 */
	double getLocationAverage(String file, double curlat, double curlon, int radius, long fromTimestamp) {
		OutPrimitive<Double> avg = new OutPrimitive<Double>(0.0);
		getLocationStats(file, curlat, curlon, radius, fromTimestamp, avg, null);
		return avg.internal;
	}
		
	/**
	 * Builds a random record between latitude 60.5–64.5 and longitude 24.5–28.5. Bytes fall in [0,
	 * maxbps) over a duration of 1,000,000 µs, so the implied rate never exceeds maxbps.
	 */
	static LocationMeasurement getTestMeasurement(long maxbps, long ts, long total) {
		double lon = 24.5 + Math.random()*2*2;
		double lat = 60.5 + Math.random()*2*2;
		int bytes = (int) (maxbps*Math.random());
		final int useMobile = (Math.random() < 0.5) ? TelephonyManager.NETWORK_TYPE_HSPAP : TelephonyManager.NETWORK_TYPE_LTE;
		return new LocationMeasurement(lat, lon, 10, bytes, 1000000, useMobile, total, ts);
	}
	
	/**
	 * Holds the lock across the append and the record-count check so readers never see a partial
	 * record.
	 */
	private void addDownLocationStat(int bytes, int duration) {
		synchronized (this) {
			addLocationStat("LocationDownStats_v1.bin", bytes, duration);
		}
	}
	private void addUpLocationStat(int bytes, int duration) {
		synchronized (this) {
			addLocationStat("LocationUpStats_v1.bin", bytes, duration);
		}
	}
	
	/**
	 * Null coordinates turn off the tile filter, and from = 0 reads the whole file.
	 */
	final List<LocationMeasurement> getDownLocationMeasurements(Double curlat, Double curlon, Integer radius, 
			long from) {
		List<LocationMeasurement> result = new ArrayList<LocationMeasurement>();
		getLocationStats("LocationDownStats_v1.bin", curlat, curlon, radius, from, null, result);
		return result;
	}
	
	final List<LocationMeasurement> getUpLocationMeasurements(Double curlat, Double curlon, Integer radius,
			long from) {
		List<LocationMeasurement> result = new ArrayList<LocationMeasurement>();
		getLocationStats("LocationUpStats_v1.bin", curlat, curlon, radius, from, null, result);
		return result;
	}

		
	/**
	 * Only the two bandwidth callbacks act; the others ignore their events.
	 */
	ProbeClient.ProbeListener statisticsListener = new ProbeClient.ProbeListener() {

		@Override
		public void onProbeReceived(ProbeClient.Probe probe) {}

		@Override
		public void onEchoReceived(ProbeClient.Echo echo) {}
		
		@Override
		public void onEchoSent(ProbeClient.Echo echo) {}
		
		@Override
		public void onDownlinkBWEstimateCalculated(long totalbytes,
				long duration, int nettype) {
			// The enclosing instance's lock, as in onScanStop, so no estimate lands between its
			// read and its reset.
			synchronized (BandwidthStatistics.this) {
				downbytes += (int) totalbytes;
				downduration += (int) duration;
				lastNettype = nettype;
			}
		}
		
		@Override
		public void onUplinkBWEstimateCalculated(long totalbytes,
				long duration, int nettype) {
			synchronized (BandwidthStatistics.this) {
				upbytes += (int) totalbytes;
				upduration += (int) duration;
				lastNettype = nettype;
			}
		}

		@Override
		public void onInfoUpdate(String ipaddr, long clientUtcTimestamp) {}
		
	};
	
	@Override
	public final void onStart() {
		// started keeps repeated onStart calls from adding the listener twice. The notification
		// settings are reread on every call.
		if (!started) {
			if (probeClient != null)
				probeClient.addListener(statisticsListener);	
			started = true;
		}
		SharedPreferences SP = ctx.getSharedPreferences("loadsettings", 0);
		oneTimeNotificationAfterMeasurement = SP.getInt("oneTimeNotificationAfterMeasurement", 0);
		oneTimeNotification = SP.getString("oneTimeNotification", "");		
			
	}

	
	@Override
	public final void onScanIdle() {}
	@Override
	public final void onScreenOff() {}
	@Override
	public final void onScanUpdate(double dspeed, double uspeed, double dest,
			double uest) {}
	
	@Override
	public final void onScanStop() {
		// This unlocked check skips taking the lock when nothing was accumulated.
		if (downbytes != 0 || upbytes != 0)
		synchronized (this) {
			int dbytes = downbytes, dduration = downduration;
			// Stores only accumulations of at least 20000 µs (20 ms).
			if (dbytes != 0 && dduration >= 20000)
				addDownLocationStat(dbytes, dduration);
			int ubytes = upbytes, uduration = upduration;
			if (ubytes != 0 && uduration >= 20000)
				addUpLocationStat(ubytes, uduration);
			
			// Both directions are reset even when one was too short to store, so short
			// accumulations are discarded rather than carried into the next scan.
			downbytes = 0; upbytes = 0; downduration = 0; upduration = 0;
		}
	}
	
	/**
	 * Removes the listener while holding the probe client's list lock, then clears started so
	 * onStart can register it again.
	 */
	public final void onShutdown() {
		if (probeClient != null) {
			synchronized (probeClient.probeListeners) {
				probeClient.probeListeners.remove(statisticsListener);
			}
		}
		started = false;
	}


	/**
	 * Both JSON methods return null, so this tracker adds nothing to reports.
	 */
	@Override
	public final Object toJson() {
		return null;
	}


	@Override
	public final String getJsonKey() {
		return null;
	}
	
	/**
	 * Mutable holder that lets getLocationStats pass the average back through a parameter.
	 */
	static final class OutPrimitive<T> {
		T internal;
		OutPrimitive(T init) { internal = init; }
	}

}
