/*
 * Binder IPC interface with two calls, each carrying a timestamp, a rate and an accuracy. Stub is
 * the receiving side: onTransact checks the interface token, reads two longs and a double in
 * order, and dispatches to the abstract method. Proxy is the calling side: it writes the token and
 * the same three values, sends the transaction code, and rethrows any exception recorded in the
 * reply. asInterface chooses between the two, returning the local object when the binder is in the
 * same process and a Proxy otherwise.
 */
package org.pelnevel.trafficmonitor.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface MeasurementListener extends IInterface {
    /** Local-side IPC implementation stub class. */
    abstract class Stub extends Binder implements MeasurementListener {
        /**
         * Interface token written by Proxy and checked by enforceInterface; both sides must use
         * the same string.
         */
        private static final String DESCRIPTOR = "org.pelnevel.trafficmonitor.service.MeasurementListener";
        /**
         * Transaction codes shared by Stub and Proxy; renumbering one side alone would send calls
         * to the wrong method.
         */
        static final int TRANSACTION_onDownloadMeasurement = 1;
        static final int TRANSACTION_onUploadMeasurement = 2;

        /** Construct the stub and attach it to the interface. */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an MeasurementListener interface,
         * generating a proxy if needed.
         */
        public static MeasurementListener asInterface(IBinder obj) {
            if ((obj==null)) {
                return null;
            }
            // queryLocalInterface returns the stub itself only within the same process, so calls
            // there skip parceling.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin!=null)&&(iin instanceof MeasurementListener))) {
                return ((MeasurementListener)iin);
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
                // INTERFACE_TRANSACTION is the framework's descriptor query; answering with
                // DESCRIPTOR identifies this interface to callers.
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onDownloadMeasurement:
                {
                    // enforceInterface throws SecurityException if the caller's token differs; the
                    // reads that follow must match Proxy's write order of ts, rate, acc.
                    data.enforceInterface(DESCRIPTOR);
                    long _arg0;
                    _arg0 = data.readLong();
                    long _arg1;
                    _arg1 = data.readLong();
                    double _arg2;
                    _arg2 = data.readDouble();
                    this.onDownloadMeasurement(_arg0, _arg1, _arg2);
                    // Records success in the reply so that Proxy's readException returns normally.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onUploadMeasurement:
                {
                    data.enforceInterface(DESCRIPTOR);
                    long _arg0;
                    _arg0 = data.readLong();
                    long _arg1;
                    _arg1 = data.readLong();
                    double _arg2;
                    _arg2 = data.readDouble();
                    this.onUploadMeasurement(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
            }
            // Unknown codes fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        static final class Proxy implements MeasurementListener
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

            @Override public void onDownloadMeasurement(long ts, long rate, double acc) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                // Both parcels come from the pool and are recycled in finally, even when transact
                // or readException throws.
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(ts);
                    _data.writeLong(rate);
                    _data.writeDouble(acc);
                    // Flags of 0 make this a blocking call that waits for the remote reply.
                    mRemote.transact(Stub.TRANSACTION_onDownloadMeasurement, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override public void onUploadMeasurement(long ts, long rate, double acc) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(ts);
                    _data.writeLong(rate);
                    _data.writeDouble(acc);
                    mRemote.transact(Stub.TRANSACTION_onUploadMeasurement, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    void onDownloadMeasurement(long ts, long rate, double acc) throws RemoteException;

    void onUploadMeasurement(long ts, long rate, double acc) throws RemoteException;
}
