/*
 * Holds subscriber and network codes and builds JSON with a "subscriber" object and, nested under
 * the same condition, a "network" object. Network codes are output only when a subscriber value
 * exists and networkMnc is non-null; when all three subscriber values are null, toJson returns an
 * empty object.
 */
package org.pelnevel.trafficmonitor.service;

import org.json.JSONException;
import org.json.JSONObject;

final class Operator implements Result {
    private String subscriberMcc;
    private String subscriberMnc;
    private String subscriberImsi;

    private String networkMcc;
    private String networkMnc;

    public Operator(String subscriberMcc, String subscriberMnc, String subscriberImsi, String networkMcc, String networkMnc) {
        this.subscriberMnc = subscriberMnc;
        this.subscriberMcc = subscriberMcc;
        this.subscriberImsi = subscriberImsi;
        this.networkMnc = networkMnc;
        this.networkMcc = networkMcc;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject j = new JSONObject();
        if (subscriberImsi != null || subscriberMcc != null || subscriberMnc != null) {
            JSONObject sub = new JSONObject();
            sub.put("mcc", subscriberMcc);
            sub.put("mnc", subscriberMnc);
            // A null mcc or mnc is dropped by JSONObject.put rather than written as null; imsi is
            // skipped explicitly.
            if (subscriberImsi != null) sub.put("imsi", subscriberImsi);
            j.put("subscriber", sub);

            // Network only if subscriber is there
            if (networkMnc != null) {
                JSONObject net = new JSONObject();
                // networkMcc is not checked, so when it is null the network object holds only
                // "mnc".
                net.put("mcc", networkMcc);
                net.put("mnc", networkMnc);
                j.put("network", net);
            }
        }
        return j;
    }
}
