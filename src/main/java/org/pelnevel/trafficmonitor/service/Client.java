/*
 * Builds the client-identity JSON: installation id, application name and version, a hex SHA-1
 * fingerprint of the signing certificates, brand, SDK version, an optional license key and feature
 * flags. The constructor gathers the fixed values once. toJson rebuilds the nested application,
 * sdk and settings objects on each call, so the settings show the current static state of
 * TrackerService.
 */
package org.pelnevel.trafficmonitor.service;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.json.JSONException;
import org.json.JSONObject;

final class Client implements Result  {
	private String installationId, applicationName, applicationVersion, platform, brand, licenseKey, sdkVersion, appSig;

	Client(Context ctx, String platform, String bid, String sdkVersion, String licenseKey) {
		this.installationId = Util.getClientId(ctx);
		this.applicationName = Util.getApplicationName(ctx);
		this.applicationVersion = Util.getApplicationVersion(ctx);
		this.platform = platform;
		// Falls back to the package name when bid is null or empty.
		this.brand = (bid == null || bid.isEmpty()) ? ctx.getPackageName() : bid;
		this.sdkVersion = sdkVersion;
		this.licenseKey = licenseKey;
		this.appSig = getFingerprintStr(ctx);
	}
	
	/**
	 * Process-wide cache. Once set, even to an empty string after a failure, it is returned on
	 * every later call.
	 */
	private static String fingerprint;
	static String getFingerprintStr(Context ctx) {
		if (fingerprint != null)
			return fingerprint;
		StringBuilder b = new StringBuilder();
		PackageManager pm = ctx.getPackageManager();
		try {
			PackageInfo pinfo = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
		    Signature[] signatures = pinfo.signatures;
		    // Hashes the encoded form of each certificate; several signatures are joined with no
		    // separator.
		    for (Signature s : signatures) {
		    	InputStream input = new ByteArrayInputStream(s.toByteArray());
		    	CertificateFactory cf = CertificateFactory.getInstance("X509");
		    	X509Certificate c = (X509Certificate) cf.generateCertificate(input);
		    	MessageDigest md;
		    	md = MessageDigest.getInstance("SHA1");
		    	md.update(c.getEncoded());
		    	b.append(byte2HexFormatted(md.digest()));
		    }
		} catch (Exception e) { }
		
		return (fingerprint = b.toString());
	}
	
	/**
	 * Turns each byte into exactly two uppercase hex digits, so a SHA-1 digest gives 40
	 * characters. Integer.toHexString sign-extends negative bytes, so (byte)0xAB gives "ffffffab"
	 * and the last two digits are kept. A single digit such as "a" is padded to "0a" and becomes
	 * "0A".
	 */
	private static String byte2HexFormatted(byte[] arr) {
        StringBuilder str = new StringBuilder(arr.length * 2);
        for (byte anArr : arr) {
            String h = Integer.toHexString(anArr);
            int l = h.length();
            if (l == 1) {
                h = "0" + h;
            }
            if (l > 2) {
                h = h.substring(l - 2, l);
            }
            str.append(h.toUpperCase());
        }
        return str.toString();
    }
	
	@Override
	public final JSONObject toJson() throws JSONException {
		JSONObject j = new JSONObject();
		j.put("installationId", installationId);
		j.put("platform", platform);
		j.put("brand", brand);	
		JSONObject application = new JSONObject();
		application.put("name", applicationName);
		application.put("version", applicationVersion);
		application.put("signature", appSig);
		// The key is left out when null or empty.
		if (licenseKey != null && !licenseKey.isEmpty()) {
			application.put("licenseKey", licenseKey);
		}
		j.put("application", application);
		JSONObject sdk = new JSONObject();
		sdk.put("version", sdkVersion);
		j.put("sdk", sdk);
		JSONObject settings = new JSONObject();
		// Without a running service instance, "settings" is sent as an empty object.
		if (TrackerService.instance != null) {
			settings.put("showMonitor", TrackerService.instance.optShowMonitor);
			settings.put("researchEnabled", TrackerService.instance.optResearchEnabled);
			// True only when accessibility events are enabled and a non-empty last package has
			// been seen.
			settings.put("accessibilityEnabled", 
					AccessibilityEvents.isEnabled && AccessibilityEvents.lastPackage != null && !AccessibilityEvents.lastPackage.equals(""));
			settings.put("reflectionSupport", TrackerService.reflectionSupport);
			settings.put("usageStatsSupport", TrackerService.usageStatsSupport);
			settings.put("networkStatsSupport", TrackerService.networkStatsSupport);
	        settings.put("uidSupport",  TrackerService.TrafficStatsUidSupported);
	        settings.put("procUidSupport",  TrackerService.procUidSupport);
		}
		j.put("settings", settings);
		return j;
	}	
	
}
