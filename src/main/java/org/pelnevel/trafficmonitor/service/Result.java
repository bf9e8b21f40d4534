/*
 * Contract for any measurement result that can serialize itself to JSON.
 */
package org.pelnevel.trafficmonitor.service;

import org.json.JSONException;
import org.json.JSONObject;

interface Result {
    JSONObject toJson() throws JSONException;
}
