/*
 * Snapshot of the serving network at one time, covering type, technology, cell id, area code,
 * arfcn and optional WifiInfo, which toJson turns into JSON. A missing type or cell id becomes an
 * explicit JSON null, and the Wi-Fi details go into a nested "wlan" object.
 */
package org.pelnevel.trafficmonitor.service;

import android.net.wifi.WifiInfo;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

final class Network implements Result {
    private long timestamp;
    public Integer technology;
    public String type;
    public String cellId;
    public String areaCode;
    public Integer arfcn;
    private WifiInfo wi;

    public Network(long timestamp, String type, Integer technology, String cellId, String areaCode, Integer arfcn, WifiInfo w) {
        this.timestamp = timestamp;
        this.type = type;
        this.technology = technology;
        this.cellId = cellId;
        this.areaCode = areaCode;
        this.arfcn = arfcn;
        wi = w;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject j = new JSONObject();
        j.put("time", timestamp);
        if (type != null)
            j.put("type", type);
        else
            j.put("type", JSONObject.NULL);
        // A null technology removes the key instead of writing null, unlike type above.
        j.put("technology", technology);
        // areaCode is written only together with a cellId; without a cellId, both keys are
        // explicit nulls.
        if (cellId != null) {
            j.put("cellId", cellId);
            j.put("areaCode", areaCode);
        } else {
            j.put("cellId", JSONObject.NULL);
            j.put("areaCode", JSONObject.NULL);
        }
        // Integer.MAX_VALUE counts as no value, so the key is left out, the same as for null.
        if (arfcn != null && !arfcn.equals(Integer.MAX_VALUE))
            j.put("arfcn", arfcn);

        if (wi != null) {
            JSONObject wj = new JSONObject();
            try {
                wj.put("ssid", wi.getSSID());
                wj.put("bssid", wi.getBSSID());
                // WifiInfo.getFrequency exists only from API level 21.
                if (Build.VERSION.SDK_INT >= 21)
                    wj.put("frequency", wi.getFrequency());
                wj.put("rssi", wi.getRssi());
                wj.put("linkspeed", wi.getLinkSpeed());
                wj.put("state", wi.getSupplicantState());
            } catch (Exception e) {
                // keep whatever wifi details were collected
            }
            // The wlan object is attached even when a getter failed part way, so it may be partial
            // or empty.
            j.put("wlan", wj);
        }
        return j;
    }
}
