/*
 * ArrayList of results that serializes to a JSON array, with one object per element, in list
 * order.
 */
package org.pelnevel.trafficmonitor.service;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ResultList<E extends Result> extends ArrayList<E> {
    final public JSONArray toJson() throws JSONException {
        List<JSONObject> jsonlist = new ArrayList<>();
        for (E e : this) {
            // A JSONException from any element aborts the whole conversion.
            jsonlist.add(e.toJson());
        }
        return new JSONArray(jsonlist);
    }
}
