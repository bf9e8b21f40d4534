/*
 * Reads the manufacturer, model and OS release from Build when constructed, and serializes them as
 * a JSON object under the keys vendor, model and osVersion.
 */
package org.pelnevel.trafficmonitor.service;

import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

final class Device implements Result {
    private String vendor = Build.MANUFACTURER;
    private String model = Build.MODEL;
    private String osVersion = Build.VERSION.RELEASE;

    @Override
    public final JSONObject toJson() throws JSONException {
        JSONObject j = new JSONObject();
        j.put("vendor", vendor);
        j.put("model", model);
        j.put("osVersion", osVersion);
        return j;
    }
}
