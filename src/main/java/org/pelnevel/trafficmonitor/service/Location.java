/*
 * Location record whose time, source, coordinates, speed and accuracy are fixed at construction
 * and written by toJson as one flat JSON object.
 */
package org.pelnevel.trafficmonitor.service;

import org.json.JSONException;
import org.json.JSONObject;

final class Location implements Result {
    private long time;
    private String source;
    private double longitude, latitude, speed, accuracy;

    public Location(long time, String source, double longitude, double latitude, double speed, double accuracy) {
        this.time = time;
        this.source = source;
        this.longitude = longitude;
        this.latitude = latitude;
        this.speed = speed;
        this.accuracy = accuracy;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        // A null source makes JSONObject.put remove the key, so "source" is then absent rather
        // than null.
        JSONObject j = new JSONObject();
        j.put("time", time);
        j.put("source", source);
        j.put("longitude", longitude);
        j.put("latitude", latitude);
        j.put("speed", speed);
        j.put("accuracy", accuracy);
        return j;
    }
}
