/*
 * Holds one measured interval of traffic: its start time, byte and packet counts and its length.
 * It can turn these into a bit rate and serialize them as a JSON object with short keys.
 */
package org.pelnevel.trafficmonitor.service;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Traffic sample
 */
final class TrafficSample implements Result {
    long timestamp;
    long bytes;
    long packets;
    long duration;

    TrafficSample(long timestamp, long bytes, long packets, long duration) {
        this.timestamp = timestamp;
        this.bytes = bytes;
        this.packets = packets;
        this.duration = duration;
    }

    final double getBitsPerSecondValue() {
        // The duration is in microseconds. For example, 125000 bytes over 500000 µs gives
        // 1,000,000 bits / 0.5 s = 2,000,000 bps. A zero duration yields Infinity, or NaN if bytes
        // is also 0, because the division is in double.
        return (8L * bytes) / ((double) duration / 1000000);
    }

    @Override
    public final JSONObject toJson() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("ts", timestamp);
        obj.put("bytes", bytes);
        obj.put("pkts", packets);
        obj.put("duration", duration);
        return obj;
    }
}
