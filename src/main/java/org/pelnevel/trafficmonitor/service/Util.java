/*
 * Static helpers for a background traffic-monitoring service. They cover permission and
 * usage-access checks, package-to-uid and system-app lookups, finding the most recently used app,
 * counters kept in shared preferences, and notification and foreground-service handling. They also
 * gzip payloads, format speeds, keep a persistent client id and test the distance between two
 * points. Results are cached in static fields that last for the process: the uid map, system-app
 * list, usage-access answer, notification manager, foreground notification and client id. The
 * notification, foreground and client helpers all use TrackerService.instance, so that service
 * must be running before they are called.
 */
package org.pelnevel.trafficmonitor.service;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.TypedValue;
import android.widget.RemoteViews;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import org.pelnevel.trafficmonitor.R;

/**
 * Every member is static, so the caches below are shared by all callers in the process.
 */
final class Util {
	static boolean isStaging = false;
	static boolean isPanel = false;

	/**
	 * Each byte is masked to its unsigned value 0..255, so a byte of -1 adds 255, not -1. The int
	 * sum wraps once it passes Integer.MAX_VALUE, which takes about 8.4 million bytes of 0xFF.
	 */
	static int checksum(byte[] data) {
		int ck = 0;
		for (int op : data) {
			ck += (op & 0xFF);
		}
		return ck;
	}

	/**
	 * Returns the manifest meta-data bundle, or null after logging when the package lookup fails.
	 */
	static Bundle getManifestMetaData(Context ctx) {
		try {
			return ctx.getPackageManager().getApplicationInfo(
					ctx.getPackageName(), PackageManager.GET_META_DATA).metaData;
		} catch (PackageManager.NameNotFoundException nnfe) {
			Log.e("Util", "Failed to load meta-data, NameNotFound: " + nnfe.getMessage());
		} catch (NullPointerException npe) {
			Log.e("Util", "Failed to load meta-data, NullPointer: " + npe.getMessage());
		}
		return null;
	}

	/**
	 * Only fine location is checked; no other permission affects the result.
	 */
	static boolean checkRequiredPermissions(Context c) {
		return ContextCompat.checkSelfPermission(c,
				Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * The runtime-permission result is only the starting value. On API 23+ canDrawOverlays
	 * replaces it, and on 19-22 the app-op mode does. Below 19, or if either check throws, the
	 * starting value is returned.
	 */
	static boolean isSystemAlertPermissionGranted(Context c) {
		boolean granted = ContextCompat.checkSelfPermission(c, Manifest.permission.SYSTEM_ALERT_WINDOW) == PackageManager.PERMISSION_GRANTED;
		try {
			if (Build.VERSION.SDK_INT >= 23) granted = Settings.canDrawOverlays(c);
			else if (Build.VERSION.SDK_INT >= 19) {
				AppOpsManager manager = (AppOpsManager) c.getSystemService(Context.APP_OPS_SERVICE);
				granted = ((manager.checkOp(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, android.os.Process.myUid(), c
						.getPackageName()) == AppOpsManager.MODE_ALLOWED));
			}
		} catch (Exception ignored) {
		}
		return granted;
	}

	/**
	 * Tri-state cache: null means not yet computed. Once set it is never reset in this class, so
	 * later changes to usage access are not seen for the life of the process.
	 */
	private static Boolean usageStatsUsability = null;

	/**
	 * Needs both usage access and API 23 or newer.
	 */
	static boolean isNetworkStatsUsable(Context c) {
		return isUsageStatsUsable(c) && Build.VERSION.SDK_INT >= 23;
	}

	/**
	 * On API 21+ the app-op mode decides the answer. On 23+ MODE_DEFAULT falls back to the
	 * PACKAGE_USAGE_STATS permission check. Below 21, or if the lookup throws, false is cached and
	 * returned.
	 */
	static boolean isUsageStatsUsable(Context c) {
		if (usageStatsUsability != null) return usageStatsUsability;
		else {
			boolean granted = false;
			try {
				if (Build.VERSION.SDK_INT >= 21) {
					int mode;
					AppOpsManager appOps = (AppOpsManager) c.getSystemService(Context.APP_OPS_SERVICE);
					mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
							android.os.Process.myUid(), c.getPackageName());

					//Android-M or newer cant get the PERMISSION_GRANTED result
					if (mode == AppOpsManager.MODE_DEFAULT && Build.VERSION.SDK_INT >= 23) {
						usageStatsUsability = c.checkCallingOrSelfPermission(Manifest.permission.PACKAGE_USAGE_STATS)
								== PackageManager.PERMISSION_GRANTED;
					} else {
						usageStatsUsability = (mode == AppOpsManager.MODE_ALLOWED);
					}
					return usageStatsUsability;
				}
			} catch (Exception e) {
			}

			usageStatsUsability = granted;
			return granted;
		}
	}

	/**
	 * Maps package name to uid. Every access synchronizes on this map object.
	 */
	private static HashMap<String, Integer> uidMap = new HashMap<>();

	/**
	 * Rebuilds the whole map from the installed applications. getUidByPackageName calls it while
	 * already holding the lock, which works because Java monitors are reentrant.
	 */
	static void refreshUidCache(Context ctx) {
		synchronized (uidMap) {
			uidMap.clear();
			List<ApplicationInfo> packages = ctx.getPackageManager().getInstalledApplications(0);
			for (ApplicationInfo packageInfo : packages) {
				uidMap.put(packageInfo.packageName, packageInfo.uid);
			}
		}
	}

	/**
	 * An empty cache is filled first. A miss on a filled cache forces a full refresh, so packages
	 * installed after the last fill are found. A name that is still absent after the refresh
	 * returns -1, and each such lookup repeats the refresh.
	 */
	static int getUidByPackageName(Context ctx, String pkgName) {
		synchronized (uidMap) {
			Integer result = null;
			if (uidMap == null || uidMap.isEmpty()) {
				refreshUidCache(ctx);
			} else {
				result = uidMap.get(pkgName);
				if (result == null) {
					refreshUidCache(ctx);
				}
			}
			if (result == null) {
				result = uidMap.get(pkgName); //repeat get if cache was refreshed
			}

			return result == null ? -1 : result;
		}
	}

	/**
	 * Cuts everything from the last dot, so a.b.c.d becomes a.b.c. Null, or a string with no dot,
	 * comes back unchanged.
	 */
	static String obscureIP(String ipv4addr) {
		if (ipv4addr != null && ipv4addr.lastIndexOf('.') != -1) {
			return ipv4addr.substring(0, ipv4addr.lastIndexOf('.'));
		} else return ipv4addr;
	}

	/**
	 * Returns the entry with the latest last-used time after sts, skipping this app's own package
	 * and anything isSystemApp reports as system. Returns null below API 22, when the query gives
	 * null, or when no entry qualifies.
	 */
	@SuppressLint("NewApi")
	static UsageStats getUsedAppAt(Context ctx, long sts) {
		UsageStats recentUsageStats = null;
		String mypackage = ctx.getPackageName();
		if (Build.VERSION.SDK_INT >= 22) {
			UsageStatsManager mUsageStatsManager = (UsageStatsManager) ctx.getSystemService(Context.USAGE_STATS_SERVICE);

			// The time period we want to inspect for usage
			long currentTime = System.currentTimeMillis();

			// Get a list of all the apps that had UsageStats during the specified interval
			List<UsageStats> stats = mUsageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY,
					sts, currentTime);

			// Parse the list to determine which was used last
			if (stats != null) {
				// The comparison is strict, so on equal last-used times the first entry seen is
				// kept.
				long lastUsedAppTime = 0;
				for (UsageStats usageStats : stats) {
					if ((usageStats.getLastTimeUsed() > lastUsedAppTime) && (usageStats.getLastTimeUsed() > sts)
							&& !usageStats.getPackageName().equals(mypackage)
							&& !isSystemApp(ctx, usageStats.getPackageName())) {
						lastUsedAppTime = usageStats.getLastTimeUsed();
						recentUsageStats = usageStats;
					}
				}
			}
		}
		return recentUsageStats;
	}

    /**
     * Counters live in the "counters" preferences file; a missing key reads as 0.
     */
    static int getCounter(Context c, String item) {
        SharedPreferences cp = c.getSharedPreferences("counters", 0);
        return cp.getInt(item, 0);
    }

    /**
     * apply() updates the in-memory value at once and writes to disk asynchronously; the
     * incremented value is returned.
     */
    static int incrementCounter(Context c, String item) {
        SharedPreferences cp = c.getSharedPreferences("counters", 0);
        int val = cp.getInt(item, 0) + 1;
        cp.edit().putInt(item, val).apply();
        return val;
    }

	static boolean isSystemFlagged(ApplicationInfo appinfo) {
		return (appinfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
	}

	/**
	 * Seeded with every home-launcher package, then grows with each system app found. Non-system
	 * answers are not cached, so those packages are looked up again on each call.
	 */
	private static ArrayList<String> sysApps = new ArrayList<>();

	/**
	 * Defaults to true, so any exception, such as an unknown package name, reports the package as
	 * system. Home launchers count as system, and updated system apps count as non-system.
	 */
	static boolean isSystemApp(Context ctx, String pname) {
		boolean isSystem = true;
		try {
			if (sysApps.isEmpty()) {
				PackageManager pm = ctx.getPackageManager();
				Intent i = new Intent(Intent.ACTION_MAIN);
				i.addCategory(Intent.CATEGORY_HOME);
				List<ResolveInfo> l = pm.queryIntentActivities(i, 0);
				for (ResolveInfo r : l) {
					sysApps.add(r.activityInfo.packageName);
				}
			}

			if (!sysApps.contains(pname)) { //use cache
				ApplicationInfo appinfo = ctx.getPackageManager().getApplicationInfo(pname, 0);
				if (isSystemFlagged(appinfo) && (appinfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0) {
					sysApps.add(pname);
				} else {
					isSystem = false;
				}
			}
		} catch (Exception ignored) {
		}


		return isSystem;
	}

	/**
	 * Returns the app's label, or null if its own package cannot be found.
	 */
	static String getApplicationName(Context context) {
		String name = null;
		try {
			ApplicationInfo applicationInfo = context.getPackageManager().
					getApplicationInfo(context.getPackageName(), 0);
			name = context.getPackageManager().getApplicationLabel(applicationInfo).toString();
		} catch (final PackageManager.NameNotFoundException e) {
		}
		return name;
	}

	/**
	 * Duration is in microseconds and is divided by 1e6 to get seconds. For example, 125000 bytes
	 * over 1000000 µs gives 1000000 bits per second. A zero or negative duration returns 0.
	 */
	static long getBPS(long cumNumberBytes, long duration) {
		if (duration > 0) {
			return (long) (cumNumberBytes * 8 / (duration / 1e6));
		}
		return 0;
	}

	/**
	 * Fetched lazily from the running service by whichever notification method runs first.
	 */
	private static NotificationManager nm = null;

	/**
	 * The id is the monotonic time cut to int, so separate calls normally post separate
	 * notifications. Tapping one launches the app and then the notification is dismissed.
	 */
	static void showNotification(String tx) {
		if (nm == null)
			nm = (NotificationManager) TrackerService.instance.getSystemService(Context.NOTIFICATION_SERVICE);

		int id = (int) Time.getMonotonicTimeMillis();
		String appName = getApplicationName(TrackerService.instance);
		TrackerService service = TrackerService.instance;

		Intent notificationIntent = service.getPackageManager().getLaunchIntentForPackage(service.getPackageName());
		PendingIntent intent =
				PendingIntent.getActivity(service, 0 /* requestCode */,
						notificationIntent, PendingIntent.FLAG_ONE_SHOT);

		nm.notify(id, new NotificationCompat.Builder(service)
				.setContentIntent(intent)
				.setSmallIcon(service.getApplicationInfo().icon)
				.setContentTitle(appName)
				.setAutoCancel(true)
				.setContentText(tx)
				.setStyle(new NotificationCompat.BigTextStyle()
						.bigText(tx))
				.build());
	}

	/**
	 * The fixed id 54322 means each call replaces the previous settings notification. The launch
	 * intent carries the extra "settings" = true. Ongoing keeps it from being swiped away, while
	 * auto-cancel removes it on tap.
	 */
	static void showSettingsNotification(String tx) {
		if (nm == null)
			nm = (NotificationManager) TrackerService.instance.getSystemService(Context.NOTIFICATION_SERVICE);

		TrackerService service = TrackerService.instance;

		Intent notificationIntent = service.getPackageManager().getLaunchIntentForPackage(service.getPackageName());
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		notificationIntent.putExtra("settings", true);
		PendingIntent notifPend = PendingIntent.getActivity(service, 0,
				notificationIntent, PendingIntent.FLAG_ONE_SHOT);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(service)
				.setContentIntent(notifPend)
				.setSmallIcon(service.getApplicationInfo().icon)
				.setContentTitle(getApplicationName(service))
				.setOngoing(true)
				.setAutoCancel(true)
				.setPriority(Notification.PRIORITY_MAX)
				.setContentText(tx)
				.setStyle(new NotificationCompat.BigTextStyle()
						.bigText(tx));

		nm.notify(54322, builder.build());
	}

	/**
	 * Uses the fixed id 54321. Tapping starts the activity matched by the action built from the
	 * package name plus ".SurveyView".
	 */
	static void notifySurvey(String title) {
		if (nm == null)
			nm = (NotificationManager) TrackerService.instance.getSystemService(Context.NOTIFICATION_SERVICE);

		TrackerService service = TrackerService.instance;
		Intent notificationIntent = new Intent(service.getPackageName() + ".SurveyView");
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

		PendingIntent notifPend = PendingIntent.getActivity(service, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(service)
				.setContentIntent(notifPend)
				.setSmallIcon(service.getApplicationInfo().icon)
				.setContentTitle(getApplicationName(service))
				.setOngoing(true)
				.setAutoCancel(true)
				.setPriority(Notification.PRIORITY_MAX)
				.setContentText(title)
				.setStyle(new NotificationCompat.BigTextStyle()
						.bigText(title));
		nm.notify(54321, builder.build());
	}


	/**
	 * Posts one ongoing notification, id 12345, whose five buttons broadcast ratings 1 to 5 for
	 * this package and session. Auto-cancel is off, so it stays until closeRatingNotification
	 * removes it. The collapsed layout uses 15dip text; the expanded and heads-up layouts use
	 * 16dip.
	 */
	static void showRatingNotification(String title, String pkgName, long sessionStart) {
		Context ctx = TrackerService.instance.getApplicationContext();

		if (nm == null)
			nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx);

		RemoteViews rv = new RemoteViews(ctx.getPackageName(), R.layout.rating_notification);
		RemoteViews rvSmall = new RemoteViews(ctx.getPackageName(), R.layout.rating_notification_small);
		// p[k] carries rating k+1, so btn1 sends 1 and btn5 sends 5.
		PendingIntent[] p = {getRatingPIntent(sessionStart, 1, pkgName), getRatingPIntent(sessionStart, 2, pkgName),
				getRatingPIntent(sessionStart, 3, pkgName), getRatingPIntent(sessionStart, 4, pkgName), getRatingPIntent(sessionStart, 5, pkgName)};

		rvSmall.setTextViewText(R.id.textBody, title);
		if (Build.VERSION.SDK_INT >= 16)
			rvSmall.setTextViewTextSize(R.id.textBody, TypedValue.COMPLEX_UNIT_DIP, 15);
		rvSmall.setOnClickPendingIntent(R.id.btn1, p[0]);
		rvSmall.setOnClickPendingIntent(R.id.btn2, p[1]);
		rvSmall.setOnClickPendingIntent(R.id.btn3, p[2]);
		rvSmall.setOnClickPendingIntent(R.id.btn4, p[3]);
		rvSmall.setOnClickPendingIntent(R.id.btn5, p[4]);

		rv.setTextViewText(R.id.textBody, title);
		if (Build.VERSION.SDK_INT >= 16)
			rv.setTextViewTextSize(R.id.textBody, TypedValue.COMPLEX_UNIT_DIP, 16);

		rv.setOnClickPendingIntent(R.id.btn1, p[0]);
		rv.setOnClickPendingIntent(R.id.btn2, p[1]);
		rv.setOnClickPendingIntent(R.id.btn3, p[2]);
		rv.setOnClickPendingIntent(R.id.btn4, p[3]);
		rv.setOnClickPendingIntent(R.id.btn5, p[4]);
		builder = builder.setDefaults(Notification.DEFAULT_ALL)
				.setOngoing(true)
				.setAutoCancel(false)
				.setLights(0xFFFFFF00, 500, 500) //yellow LED
				.setSmallIcon(ctx.getApplicationInfo().icon)
				.setContent(rvSmall)
				.setCustomHeadsUpContentView(rv)
				.setPriority(Notification.PRIORITY_MAX)
				.setCustomBigContentView(rv);
		nm.notify(12345, builder.build());
	}

	/**
	 * Removes the rating notification by its fixed id 12345.
	 */
	static void closeRatingNotification() {
		if (nm == null)
			nm = (NotificationManager) TrackerService.instance.getSystemService(Context.NOTIFICATION_SERVICE);

		nm.cancel(12345);
	}

	/**
	 * The receiver reads the extras rating, sessionStart and pkgName. The int cast keeps only the
	 * low 32 bits of sessionStart before the rating is added.
	 */
	private static PendingIntent getRatingPIntent(long sessionStart, int rating, String pname) {
		Intent i = new Intent();
		i.setAction(TrackerService.RATING_ACTION);
		i.putExtra("rating", rating);
		i.putExtra("sessionStart", sessionStart);
		i.putExtra("pkgName", pname);

		// Intents differing only in extras count as the same PendingIntent, so each button needs
		// its own request code, sessionStart plus 1..5. FLAG_CANCEL_CURRENT drops any earlier
		// PendingIntent with that code and its old extras.
		return PendingIntent.getBroadcast(TrackerService.instance, (int) sessionStart + rating, i,
				PendingIntent.FLAG_CANCEL_CURRENT);
	}

	/**
	 * Only builds the notification; the caller decides how and when to post it.
	 */
	static Notification getOneTimeNotification(Context ctx, String title) {
		Intent notificationIntent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		PendingIntent notifPend = PendingIntent.getActivity(ctx, 0,
				notificationIntent, PendingIntent.FLAG_ONE_SHOT);


		NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx);
		builder.setContentIntent(notifPend)
				.setSmallIcon(ctx.getApplicationInfo().icon)
				.setContentText(title)
				.setContentTitle(getApplicationName(ctx))
				.setAutoCancel(true);
		return builder.build();
	}

	/**
	 * Built once and reused by each later startForeground call.
	 */
	private static Notification res = null;

	/**
	 * True while the service is in the foreground because of criticalOperationStart; both start
	 * and stop read it under the Util.class lock.
	 */
	private static volatile Boolean criticalStarted = false;
	private static volatile boolean permanentCritical = false;


	/**
	 * Puts the service in the foreground under a hidden, minimum-priority notification with id
	 * 6666. This happens only when it is not already started and AccessibilityEvents.isEnabled is
	 * false; otherwise the call does nothing.
	 */
	static void criticalOperationStart() {
		synchronized (Util.class) {
			if (permanentCritical) {
				return;
			}

			if (!criticalStarted && !AccessibilityEvents.isEnabled) {
				TrackerService ctx = TrackerService.instance;
				if (res == null) {
					PendingIntent intent =
							PendingIntent.getActivity(ctx, 0 /* requestCode */,
									ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName()), PendingIntent.FLAG_ONE_SHOT);
					RemoteViews rv = new RemoteViews(ctx.getPackageName(), R.layout.empty_notification);
					long ts;
					if (Build.VERSION.SDK_INT >= 9) {
						ts = -9223372036854775807L;
					} else {
						ts = Long.MAX_VALUE;
					}
					NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx)
							.setContentIntent(intent)
							.setSmallIcon(ctx.getApplicationInfo().icon)
							.setWhen(ts)
							.setContent(rv)
							.setVisibility(Notification.VISIBILITY_SECRET);
					if (Build.VERSION.SDK_INT >= 16)
						builder.setPriority(Notification.PRIORITY_MIN);
					res = builder.build();
				}
				ctx.startForeground(6666, res);
				criticalStarted = true;
			}
		}
	}

	/**
	 * Does nothing unless a matching start took effect. stopForeground(true) also removes the
	 * notification.
	 */
	static void criticalOperationStop() {
		synchronized (Util.class) {
			if (permanentCritical || !criticalStarted) {
				return;
			}
			TrackerService.instance.stopForeground(true);
			criticalStarted = false;
		}
	}

	/**
	 * Encodes the input in slices of 1000000 chars, so no single byte array covers the whole
	 * string. For example, 2500000 chars are written as 0..1000000, 1000000..2000000 and
	 * 2000000..2500000.
	 */
	static byte[] gzip(String input) throws IOException {
		final int step = 1000000;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		GZIPOutputStream gzos = null;

		try {
			gzos = new GZIPOutputStream(baos);
			for (int i = 0; i < input.length(); i += step) {
				int endindex = Math.min(i + step, input.length());
				byte[] bpart = input.substring(i, endindex).getBytes("UTF-8");
				gzos.write(bpart);
			}
		} finally {
			// Closing writes the gzip trailer; without it the bytes returned below would be
			// incomplete.
			if (gzos != null) try {
				gzos.close();
			} catch (IOException ignore) {
			}
		}
		try {
			gzos.close();
		} catch (IOException ignore) {
		}

		return baos.toByteArray();
	}


	/**
	 * Takes the power of 1024 from the base-1024 logarithm. For example, 1536 gives log ≈ 1.06, so
	 * group 1, then 1.5 and "1.5Kb". Inputs at or below 0 return "0b", and inputs between 0 and 1
	 * give a negative log that is clamped to group 0.
	 */
	static String formatSpeed(double bytes) {
		if (bytes <= 0) return "0b";
		String[] units = new String[]{"b", "Kb", "Mb", "Gb", "Tb"};
		int digitGroups = (int) Math.max(0, (Math.log10(bytes) / Math.log10(1024)));
		return new DecimalFormat("#,##0.#").format(bytes / Math.pow(1024, digitGroups)) + units[digitGroups];
	}

	/**
	 * Builds a client bound to the running service with fixed product and version strings.
	 */
	static Client getClient(String brand, String licenseKey) {
		return new Client(TrackerService.instance, "pelnevel360", brand, "0.2.100", licenseKey);
	}
	private static String clientId = null;
	/**
	 * The id comes from the cached field, then the first line of the id file, then (only if the
	 * file is missing) the "UUID" entry in the "trafficmonitor" preferences, and finally a new
	 * random UUID. The method is synchronized, so concurrent first calls all get the same id.
	 */
	static synchronized String getClientId(Context service) {
		if (clientId != null)
			return clientId;

		FileInputStream fis = null;
		try {

			fis = service.openFileInput("trafficMonitorClientId");
			DataInputStream in = new DataInputStream(fis);
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			clientId = br.readLine();
			// Returning here skips the rewrite below; the finally block still closes the stream.
			if (clientId != null) {
				return clientId;
			}
		} catch (FileNotFoundException e) {
			clientId = service.getSharedPreferences("trafficmonitor", Context.MODE_PRIVATE).getString("UUID", null);
		} catch (IOException ignored) {
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException ignored) {
				}
			}
		}

		if (clientId == null) {
			clientId = UUID.randomUUID().toString();
		}

		// Reached only when the file gave no id. Writing it means later processes read the same id
		// from the file.
		try {
			FileOutputStream fos = service.openFileOutput("trafficMonitorClientId",
					Context.MODE_PRIVATE);
			fos.write((clientId + '\n').getBytes());
			fos.close();
		} catch (IOException e1) {
		}

		return clientId;
	}

	/**
	 * Returns the installed version name, or null if the package lookup fails.
	 */
	static String getApplicationVersion(Context context) {
		String versionName = null;
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pInfo = pm.getPackageInfo(context.getPackageName(), 0);
			versionName = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}

	/**
	 * distanceBetween gives the distance between the two points in meters. For example, points 100
	 * m apart with a radius of 100 count as the same tile.
	 */
	static boolean isInTheSameTile(double curlat, double curlon, double lat, double lon, int radius) {
		float[] results = new float[1];
		Location.distanceBetween(curlat, curlon, lat, lon, results);
		return (results[0] <= radius);
	}
}
