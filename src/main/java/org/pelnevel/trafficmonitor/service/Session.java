package org.pelnevel.trafficmonitor.service;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The results gathered during one scan session, each kind in its own list. The lists are static so
 * TelephonyLogic can compare against the last "network" entry; toJson hands them over and empties
 * them for the next session.
 */
final class Session {
    static final Map<String, ResultList> resultLists = new HashMap<>();

    static {
        resultLists.put("network", new ResultList<Network>());
    }

    Operator operator;

    @SuppressWarnings("unchecked")
    void addResult(String key, Result r) {
        synchronized (resultLists) {
            ResultList list = resultLists.get(key);
            if (list == null) {
                list = new ResultList<Result>();
                resultLists.put(key, list);
            }
            list.add(r);
        }
    }

    void addSignalStrength(SignalStrength s) {
        addResult("signalStrength", s);
    }

    JSONObject toJson() throws JSONException {
        JSONObject j = new JSONObject();
        synchronized (resultLists) {
            for (Map.Entry<String, ResultList> entry : resultLists.entrySet()) {
                j.put(entry.getKey(), entry.getValue().toJson());
                entry.getValue().clear();
            }
        }
        if (operator != null) {
            j.put("operator", operator.toJson());
        }
        return j;
    }
}
