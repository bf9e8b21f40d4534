/*
 * Holds the context, client and device descriptions that Reporter attaches to each upload batch,
 * and computes the checksum that Reporter folds into a batch id.
 */
package org.pelnevel.trafficmonitor.service;

import android.content.Context;

import java.io.UnsupportedEncodingException;

final class ResultPackager {
    public static String licenseKey;
    public static String brand;
    final Context ctx;
    Client cli;
    Device device;

    public ResultPackager(Context c) {
        this.ctx = c;
        this.device = new Device();
    }

    int checksums(long now) {
        int ret = 0;
        try {
            // Adds the checksums of the fingerprint, the client id and the given time; an encoding
            // failure leaves the result at 0.
            ret = Util.checksum(Client.getFingerprintStr(ctx).getBytes("UTF8")) +
                    Util.checksum(Util.getClientId(ctx).getBytes("UTF8")) +
                    Util.checksum(String.valueOf(now).getBytes("UTF8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return ret;
    }

}
