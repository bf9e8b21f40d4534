/*
 * Turns cumulative byte and packet counters into per-interval samples. Each feed call takes the
 * difference from the previously seen totals over the time since the last call. It records the
 * result as a TrafficSample, keeps the newest 50 samples, and pushes each sample to the registered
 * listeners. It also tracks the current and maximum rate and how long traffic has been idle.
 * reSync sets a new baseline for the counters and the clock, and getSpeedBetween averages the
 * stored samples over a time window.
 */
package org.pelnevel.trafficmonitor.service;

import java.util.ArrayList;

final class TrafficSampler {

    interface TrafficSampleListener {
        void onTrafficSample(TrafficSample t);
    }

    private long currentBytes = 0L;
    private long currentPackets = 0L;
    private long currentTimestamp;
    private long lastTimestamp = 0L;
    private long currentDiffBytes = 0L;
    private long currentDiffPackets = 0L;
    long currentDuration;
    /**
     * Highest per-feed rate since construction or the last reSync, in bits per second.
     */
    double maxSpeed = 0.0;
    double currentSpeed = 0.0;
    /**
     * Total microseconds of consecutive feeds that saw no new bytes.
     */
    private long idleFor;

    private long sampleLimit = 50L;

    private ArrayList<TrafficSampleListener> speedListeners = new ArrayList<>();
    private ArrayList<TrafficSample> samples = new ArrayList<>();


    TrafficSampler(long initialBytes, long initialPackets, String name) {
        // Sets the baseline so that the first feed measures from construction time.
        reSync(initialBytes, initialPackets);
        idleFor = 0L;
    }

    final void addListener(TrafficSampleListener listener) {
        synchronized (speedListeners) {
            // A listener that is already present, by equals, is not added twice.
            if (!speedListeners.contains(listener)) {
                speedListeners.add(listener);
            }
        }
    }


    final void reSync(long initialBytes, long initialPackets) {
        currentBytes = initialBytes;
        currentPackets = initialPackets;
        lastTimestamp = Time.getMonotonicTimeMicros();
        idleFor = 0L;
        // The maximum rate is reset along with the baseline, so it covers only traffic after the
        // resync.
        maxSpeed = 0.0;
    }

    private Double getSpeedBetween(long timeStart, long timeEnd) {
        // The window is used when start precedes end or end is not after the latest feed time;
        // otherwise the result is null.
        if (timeStart < timeEnd || timeEnd <= lastTimestamp) {
            long duration = 0L;
            long bytes = 0L;
            synchronized (samples) {
                int from = samples.size() - 1;
                // Walks from the newest sample backwards. A single sample spanning the whole
                // window gives its own rate. Otherwise the samples starting inside the window are
                // summed, and the walk stops at the first sample that does neither. Example: two
                // samples of 62500 bytes and 500000 µs inside the window give 1,000,000 bps.
                for (int i = from; i >= 0; i--) {
                    TrafficSample sample = samples.get(i);
                    if (sample.timestamp <= timeStart && sample.timestamp + sample.duration >= timeEnd) {
                        return ((8 * sample.bytes) / (sample.duration / 1000000.0));
                    } else if (sample.timestamp >= timeStart && sample.timestamp <= timeEnd) {
                        duration += sample.duration;
                        bytes += sample.bytes;
                    }  else {
                        break;
                    }
                }
            }

            // Calculate bitspersecond
            if (duration == 0) {
                // No sample fell in the window, so there is no rate.
                return null;
            }
            return (8 * bytes) / (duration / 1000000.0);
        }

        return null;
    }


    final double getSpeedAverage(long duration) {
        // TODO: duration?
        Double avg = getSpeedBetween(lastTimestamp - 1000000, lastTimestamp);
        return avg == null? 0.0 : avg;
    }

    final TrafficSample feed(final long bytesTotal, final long packetsTotal) {
        currentTimestamp = Time.getMonotonicTimeMicros();
        currentDuration = currentTimestamp - lastTimestamp;
        // Deltas are taken from the totals seen at the last feed or reSync. Example: 1000 then
        // 26000 bytes over 200000 µs gives 200,000 bits / 0.2 s = 1,000,000 bps.
        currentDiffBytes = bytesTotal - currentBytes;
        currentDiffPackets = packetsTotal - currentPackets;

        currentBytes = bytesTotal;
        currentPackets = packetsTotal;


        // TODO - Discard zero values and dont count into average speed?
        currentSpeed = ((8 * currentDiffBytes) / ((double)currentDuration / 1000000));

        if (currentDiffBytes == 0L) {
            // Zero-byte intervals add up while traffic stays idle, and any new bytes reset the
            // count.
            idleFor += currentDuration;
        } else {
            idleFor = 0L;
        }

        // The sample is stamped with the interval's start, the previous feed time, not with the
        // current time.
        TrafficSample bs = new TrafficSample(lastTimestamp, currentDiffBytes, currentDiffPackets, currentDuration);

        synchronized (samples) {
            samples.add(bs);
            // Once the list holds more than 50 samples, the oldest is dropped.
            if (samples.size() > sampleLimit) {
                samples.remove(0);
            }
        }

        synchronized (speedListeners) {
            // Listeners run on the feeding thread while the lock is held.
            for (TrafficSampleListener listener : speedListeners) {
                listener.onTrafficSample(bs);
            }
        }

        if (maxSpeed < currentSpeed) {
            maxSpeed = currentSpeed;
        }

        // Next round
        lastTimestamp = currentTimestamp;
        return bs;
    }

    final long getLastSampleAvgPacketSize() {
        // Integer division, for example 25000 bytes / 17 packets = 1470; with no packets the
        // result is 0.
        return currentDiffPackets != 0L? (currentDiffBytes / currentDiffPackets) : 0L;
    }

    final double getLastPPS() {
        // Example: 50 packets over 500000 µs gives 100 packets per second.
        return ((double)currentDiffPackets / ((double)currentDuration / 1000000));
    }
}
