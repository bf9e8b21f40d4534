/*
 * Holds one timed signal-strength reading and turns it into JSON. A reading is either an error,
 * made by the public constructor with no radio details, or a radio reading made by the gsm, lte or
 * wcdma factory. Each factory wraps the matching nested holder as data and sets type to the key
 * that holder's JSON is placed under. toJson writes time and value, then the holder's JSON under
 * that key, then any error.
 */
package org.pelnevel.trafficmonitor.service;

import org.json.JSONException;
import org.json.JSONObject;

final class SignalStrength implements Result {
    /**
     * Keeps GSM measures; toJson writes asu under the key rssi rather than asu.
     */
    static public class Gsm implements Result {
        private int asu;
        private int ber;
        private int receivePower;
        public Gsm(final int asu, final int ber, final int receivePower) {
            this.asu = asu;
            this.ber = ber;
            this.receivePower = receivePower;
        }
        public JSONObject toJson() throws JSONException {
            JSONObject j = new JSONObject();
            j.put("rssi", asu);
            j.put("ber", ber);
            j.put("receivePower", receivePower);
            return j;
        }
    }

    /**
     * Keeps LTE measures; toJson writes each one under its short field name.
     */
    static public class Lte implements Result {
        private int asu;
        private int rsrp;
        private int rsrq;
        private int cqi;
        private int rssnr;
        public Lte(int asu, int referenceSignalReceivePower, int referenceSignalReceiveQuality, int channelQualityIndicator, int referenceSignalSignalToNoiseRatio) {
            this.asu = asu;
            this.rsrp = referenceSignalReceivePower;
            this.rsrq = referenceSignalReceiveQuality;
            this.cqi = channelQualityIndicator;
            this.rssnr = referenceSignalSignalToNoiseRatio;
        }
        public JSONObject toJson() throws JSONException {
            JSONObject j = new JSONObject();
            j.put("asu", asu);
            j.put("rsrp", rsrp);
            j.put("cqi", cqi);
            j.put("rsrq", rsrq);
            j.put("rssnr", rssnr);
            return j;
        }
    }

    static public class Wcdma implements Result {
        private int asu;
        private int receivePower;
        public Wcdma(int asu, int receivePower) {
            this.asu = asu;
            this.receivePower = receivePower;
        }
        public JSONObject toJson() throws JSONException {
            JSONObject j = new JSONObject();
            j.put("asu", asu);
            j.put("receivePower", receivePower);
            return j;
        }
    }
    /**
     * Makes an error reading: type and data stay null, so toJson adds no radio object.
     */
    public SignalStrength(long time, Integer value, String error) {
        this.time = time;
        this.value = value;
        this.error = error;
    }
    /**
     * Only the factories below call this; error stays null, so toJson adds no error key.
     */
    private SignalStrength(long time, Integer value, String type, Result data) {
        this.time = time;
        this.value = value;
        this.type = type;
        this.data = data;
    }
    public long time;
    public Integer value;
    private String error;

    /**
     * The third int is stored as the Gsm receivePower. For example, gsm(t, v, 20, 0, -73) yields
     * {"gsm":{"rssi":20,"ber":0,"receivePower":-73}} beside time and value.
     */
    public static SignalStrength gsm(long time, Integer value, int asu, int ber, int rsrp) {
        Result data = new Gsm(asu, ber, rsrp);
        return new SignalStrength(time, value, "gsm", data);
    }

    public static SignalStrength lte(long time, Integer value, int lteAsu, int rsrp, int rsrq, int cqi, int rssnr) {
        Result data = new Lte(lteAsu, rsrp, rsrq, cqi, rssnr);
        return new SignalStrength(time, value, "lte", data);
    }

    public static SignalStrength wcdma(long time, Integer value, int asu, int receivePower) {
        Result data = new Wcdma(asu, receivePower);
        return new SignalStrength(time, value, "wcdma", data);
    }

    public String type;
    private Result data;
    public final JSONObject toJson() throws org.json.JSONException {
        JSONObject j = new JSONObject();
        j.put("time", time);
        j.put("value", value);
        // Testing data rather than type means an error reading, which has both null, writes no
        // radio entry under a null key.
        if (data != null) {
            j.put(type, data.toJson());
        }
        if (error != null) {
            j.put("error", error);
        }
        return j;
    }
}
