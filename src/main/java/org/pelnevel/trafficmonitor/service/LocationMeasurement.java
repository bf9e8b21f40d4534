/*
 * Holds one sample of position, accuracy, bytes, duration, network type, total bytes and
 * timestamp, and moves it through three channels in the same field order: a Parcel for IPC,
 * records appended to a binary file by saveToDisk, and DataInput reads. Each file record is three
 * doubles, three ints and two longs, which is 52 bytes. readFromDataInputStream and
 * readTimestampFromDataInputStream depend on that exact layout, so any change to a field's order
 * or type must be made in every writer and reader together.
 */
package org.pelnevel.trafficmonitor.service;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class LocationMeasurement implements Parcelable {
    public double lat = 0, lon = 0, acc = 0;
    public int netType = 0, bytes = 0, duration = 0;
    public long totalBytes = 0, timestamp = 0;

    public LocationMeasurement() {
    }

    public LocationMeasurement(double lat, double lon, double acc, int bytes, int duration, int netType, long totalBytes, long timestamp) {
        this.lat = lat;
        this.lon = lon;
        this.acc = acc;
        this.bytes = bytes;
        this.duration = duration;
        this.totalBytes = totalBytes;
        this.netType = netType;
        this.timestamp = timestamp;
    }
    public LocationMeasurement(double lat, double lon, double acc, int bytes, int duration, int netType, long totalBytes) {
        this.lat = lat;
        this.lon = lon;
        this.acc = acc;
        this.bytes = bytes;
        this.duration = duration;
        this.totalBytes = totalBytes;
        this.netType = netType;
        // When no timestamp is passed in, it comes from Time.getWallclockMonotonicTimeMillis.
        this.timestamp = Time.getWallclockMonotonicTimeMillis();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads in exactly the order writeToParcel writes; CREATOR builds instances through this
     * constructor.
     */
    public LocationMeasurement(Parcel in) {
        lat = in.readDouble();
        lon = in.readDouble();
        acc = in.readDouble();
        bytes = in.readInt();
        duration = in.readInt();
        netType = in.readInt();
        totalBytes = in.readLong();
        timestamp = in.readLong();
    }

    final void readFromDataInputStream(DataInput ds) throws IOException {
        lat = ds.readDouble();
        lon = ds.readDouble();
        acc = ds.readDouble();
        bytes = ds.readInt();
        duration = ds.readInt();
        netType = ds.readInt();
        totalBytes = ds.readLong();
        timestamp = ds.readLong();
    }
    /**
     * Skips (192 + 96 + 64) / 8 = 44 bytes and then reads the 8-byte timestamp, leaving the stream
     * at the start of the next 52-byte record; the caller must be positioned at the start of a
     * record.
     */
    static long readTimestampFromDataInputStream(DataInput ds) throws IOException {
        // the timestamp is the last entry in the struct; skip the three doubles, three ints and totalBytes
        ds.skipBytes((Double.SIZE * 3 + Integer.SIZE * 3 + Long.SIZE) / 8);
        return ds.readLong();
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeDouble(lat);
        parcel.writeDouble(lon);
        parcel.writeDouble(acc);
        parcel.writeInt(bytes);
        parcel.writeInt(duration);
        parcel.writeInt(netType);
        parcel.writeLong(totalBytes);
        parcel.writeLong(timestamp);
    }

    final boolean saveToDisk(Context ctx, String meas) {
        // A sample with zero bytes is not written, and the method reports false.
        if (bytes == 0) return false;
        FileOutputStream fos = null;
        try {
            // MODE_APPEND adds each record after the existing ones in the app-private file named
            // by meas, so the file is a run of fixed-size records.
            fos = ctx.openFileOutput(meas, Context.MODE_APPEND);
            DataOutputStream ds = new DataOutputStream(fos);
            ds.writeDouble(lat);
            ds.writeDouble(lon);
            ds.writeDouble(acc);
            ds.writeInt(bytes);
            ds.writeInt(duration);
            ds.writeInt(netType);
            ds.writeLong(totalBytes);
            ds.writeLong(timestamp);
            ds.flush();
            // Closing the DataOutputStream also closes fos.
            ds.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // On failure the stack trace is printed, fos is closed here, and false is returned.
            try { if (fos != null) fos.close(); } catch (IOException ignored) {}
        }
        return false;
    }

    public static final Creator<LocationMeasurement> CREATOR = new Creator<LocationMeasurement>() {

        @Override
        public LocationMeasurement createFromParcel(Parcel parcel) {
            return new LocationMeasurement(parcel);
        }

        @Override
        public LocationMeasurement[] newArray(int i) {
            return new LocationMeasurement[i];
        }
    };
}
