package org.pelnevel.trafficmonitor.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Binder interface of TrackerService, which runs in its own process: measurement listeners, the
 * host's foreground activity, data volumes and the location measurement queries.
 */
public interface TrackerServiceApi extends IInterface {
    /** Local-side IPC implementation stub class. */
    abstract class Stub extends Binder implements TrackerServiceApi {
        /**
         * Both sides must use this exact descriptor, since enforceInterface and the interface
         * token check it.
         */
        private static final String DESCRIPTOR = "org.pelnevel.trafficmonitor.service.TrackerServiceApi";
        /**
         * Transaction codes must be identical in Stub and Proxy.
         */
        static final int TRANSACTION_addMeasurementListener = 1;
        static final int TRANSACTION_removeMeasurementListener = 2;
        static final int TRANSACTION_onHostActivityStart = 3;
        static final int TRANSACTION_onHostActivityStop = 4;
        static final int TRANSACTION_getTotalDownloadVolume = 5;
        static final int TRANSACTION_getTotalUploadVolume = 6;
        static final int TRANSACTION_getDownLocationMeasurements = 7;
        static final int TRANSACTION_getAllDownLocationMeasurements = 8;
        static final int TRANSACTION_getUpLocationMeasurements = 9;
        static final int TRANSACTION_getAllUpLocationMeasurements = 10;
        static final int TRANSACTION_getLocationDownAverage = 11;
        static final int TRANSACTION_getLocationUpAverage = 12;
        static final int TRANSACTION_purgeMeasurementData = 13;
        static final int TRANSACTION_insertTestMeasurements = 14;

        /** Construct the stub and attach it to the interface. */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into a TrackerServiceApi interface, generating a proxy if needed.
         */
        public static TrackerServiceApi asInterface(IBinder obj) {
            if ((obj==null)) {
                return null;
            }
            // A caller in the same process gets the local object and skips parceling.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin!=null)&&(iin instanceof TrackerServiceApi))) {
                return ((TrackerServiceApi)iin);
            }
            return new Proxy(obj);
        }

        @Override public IBinder asBinder()
        {
            return this;
        }

        @Override public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            switch (code)
            {
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_addMeasurementListener:
                {
                    data.enforceInterface(DESCRIPTOR);
                    MeasurementListener _arg0 = MeasurementListener.Stub.asInterface(data.readStrongBinder());
                    int _arg1 = data.readInt();
                    this.addMeasurementListener(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_removeMeasurementListener:
                {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    this.removeMeasurementListener(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onHostActivityStart:
                {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    this.onHostActivityStart(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onHostActivityStop:
                {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    this.onHostActivityStop(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getTotalDownloadVolume:
                {
                    data.enforceInterface(DESCRIPTOR);
                    long _result = this.getTotalDownloadVolume();
                    reply.writeNoException();
                    reply.writeLong(_result);
                    return true;
                }
                case TRANSACTION_getTotalUploadVolume:
                {
                    data.enforceInterface(DESCRIPTOR);
                    long _result = this.getTotalUploadVolume();
                    reply.writeNoException();
                    reply.writeLong(_result);
                    return true;
                }
                case TRANSACTION_getDownLocationMeasurements:
                {
                    data.enforceInterface(DESCRIPTOR);
                    double _arg0 = data.readDouble();
                    double _arg1 = data.readDouble();
                    int _arg2 = data.readInt();
                    long _arg3 = data.readLong();
                    List<LocationMeasurement> _result = this.getDownLocationMeasurements(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    reply.writeTypedList(_result);
                    return true;
                }
                case TRANSACTION_getAllDownLocationMeasurements:
                {
                    data.enforceInterface(DESCRIPTOR);
                    long _arg0 = data.readLong();
                    List<LocationMeasurement> _result = this.getAllDownLocationMeasurements(_arg0);
                    reply.writeNoException();
                    reply.writeTypedList(_result);
                    return true;
                }
                case TRANSACTION_getUpLocationMeasurements:
                {
                    data.enforceInterface(DESCRIPTOR);
                    double _arg0 = data.readDouble();
                    double _arg1 = data.readDouble();
                    int _arg2 = data.readInt();
                    long _arg3 = data.readLong();
                    List<LocationMeasurement> _result = this.getUpLocationMeasurements(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    reply.writeTypedList(_result);
                    return true;
                }
                case TRANSACTION_getAllUpLocationMeasurements:
                {
                    data.enforceInterface(DESCRIPTOR);
                    long _arg0 = data.readLong();
                    List<LocationMeasurement> _result = this.getAllUpLocationMeasurements(_arg0);
                    reply.writeNoException();
                    reply.writeTypedList(_result);
                    return true;
                }
                case TRANSACTION_getLocationDownAverage:
                {
                    data.enforceInterface(DESCRIPTOR);
                    double _arg0 = data.readDouble();
                    double _arg1 = data.readDouble();
                    int _arg2 = data.readInt();
                    long _arg3 = data.readLong();
                    double _result = this.getLocationDownAverage(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    reply.writeDouble(_result);
                    return true;
                }
                case TRANSACTION_getLocationUpAverage:
                {
                    data.enforceInterface(DESCRIPTOR);
                    double _arg0 = data.readDouble();
                    double _arg1 = data.readDouble();
                    int _arg2 = data.readInt();
                    long _arg3 = data.readLong();
                    double _result = this.getLocationUpAverage(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    reply.writeDouble(_result);
                    return true;
                }
                case TRANSACTION_purgeMeasurementData:
                {
                    data.enforceInterface(DESCRIPTOR);
                    this.purgeMeasurementData();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_insertTestMeasurements:
                {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    long _arg1 = data.readLong();
                    this.insertTestMeasurements(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        static final class Proxy implements TrackerServiceApi
        {
            private IBinder mRemote;
            Proxy(IBinder remote)
            {
                mRemote = remote;
            }
            @Override public IBinder asBinder()
            {
                return mRemote;
            }

            @Override public void addMeasurementListener(MeasurementListener listener, int hash) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    _data.writeInt(hash);
                    mRemote.transact(Stub.TRANSACTION_addMeasurementListener, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override public void removeMeasurementListener(int hash) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(hash);
                    mRemote.transact(Stub.TRANSACTION_removeMeasurementListener, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override public void onHostActivityStart(String activityName) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(activityName);
                    mRemote.transact(Stub.TRANSACTION_onHostActivityStart, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override public void onHostActivityStop(String activityName) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(activityName);
                    mRemote.transact(Stub.TRANSACTION_onHostActivityStop, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override public long getTotalDownloadVolume() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getTotalDownloadVolume, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readLong();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override public long getTotalUploadVolume() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getTotalUploadVolume, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readLong();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override public List<LocationMeasurement> getDownLocationMeasurements(double lat, double lon, int radius, long from) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeDouble(lat);
                    _data.writeDouble(lon);
                    _data.writeInt(radius);
                    _data.writeLong(from);
                    mRemote.transact(Stub.TRANSACTION_getDownLocationMeasurements, _data, _reply, 0);
                    _reply.readException();
                    return _reply.createTypedArrayList(LocationMeasurement.CREATOR);
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override public List<LocationMeasurement> getAllDownLocationMeasurements(long from) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(from);
                    mRemote.transact(Stub.TRANSACTION_getAllDownLocationMeasurements, _data, _reply, 0);
                    _reply.readException();
                    return _reply.createTypedArrayList(LocationMeasurement.CREATOR);
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override public List<LocationMeasurement> getUpLocationMeasurements(double lat, double lon, int radius, long from) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeDouble(lat);
                    _data.writeDouble(lon);
                    _data.writeInt(radius);
                    _data.writeLong(from);
                    mRemote.transact(Stub.TRANSACTION_getUpLocationMeasurements, _data, _reply, 0);
                    _reply.readException();
                    return _reply.createTypedArrayList(LocationMeasurement.CREATOR);
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override public List<LocationMeasurement> getAllUpLocationMeasurements(long from) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(from);
                    mRemote.transact(Stub.TRANSACTION_getAllUpLocationMeasurements, _data, _reply, 0);
                    _reply.readException();
                    return _reply.createTypedArrayList(LocationMeasurement.CREATOR);
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override public double getLocationDownAverage(double lat, double lon, int radius, long from) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeDouble(lat);
                    _data.writeDouble(lon);
                    _data.writeInt(radius);
                    _data.writeLong(from);
                    mRemote.transact(Stub.TRANSACTION_getLocationDownAverage, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readDouble();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override public double getLocationUpAverage(double lat, double lon, int radius, long from) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeDouble(lat);
                    _data.writeDouble(lon);
                    _data.writeInt(radius);
                    _data.writeLong(from);
                    mRemote.transact(Stub.TRANSACTION_getLocationUpAverage, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readDouble();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override public void purgeMeasurementData() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_purgeMeasurementData, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override public void insertTestMeasurements(int num, long from) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(num);
                    _data.writeLong(from);
                    mRemote.transact(Stub.TRANSACTION_insertTestMeasurements, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    void addMeasurementListener(MeasurementListener listener, int hash) throws RemoteException;

    void removeMeasurementListener(int hash) throws RemoteException;

    void onHostActivityStart(String activityName) throws RemoteException;

    void onHostActivityStop(String activityName) throws RemoteException;

    long getTotalDownloadVolume() throws RemoteException;

    long getTotalUploadVolume() throws RemoteException;

    List<LocationMeasurement> getDownLocationMeasurements(double lat, double lon, int radius, long from) throws RemoteException;

    List<LocationMeasurement> getAllDownLocationMeasurements(long from) throws RemoteException;

    List<LocationMeasurement> getUpLocationMeasurements(double lat, double lon, int radius, long from) throws RemoteException;

    List<LocationMeasurement> getAllUpLocationMeasurements(long from) throws RemoteException;

    double getLocationDownAverage(double lat, double lon, int radius, long from) throws RemoteException;

    double getLocationUpAverage(double lat, double lon, int radius, long from) throws RemoteException;

    void purgeMeasurementData() throws RemoteException;

    void insertTestMeasurements(int num, long from) throws RemoteException;
}
