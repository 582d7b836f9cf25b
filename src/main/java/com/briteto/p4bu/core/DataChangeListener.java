/*
 * Binder interface through which a data service notifies a listener of a change, carrying three
 * strings per call. The stub receives calls on the listener's side and dispatches them to
 * onDataChanged. asInterface gives callers either the local object or a proxy that packs the
 * arguments into a Parcel and sends them as transaction code 1. Both sides must agree on
 * DESCRIPTOR and on that code.
 */
package com.briteto.p4bu.core;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public interface DataChangeListener extends android.os.IInterface {

    void onDataChanged(String type, String key, String name) throws android.os.RemoteException;

    /**
     * Local-side IPC implementation stub class.
     */
    abstract class DataChangeListenerStub extends android.os.Binder implements DataChangeListener {
        /**
         * Construct the stub at attach it to the interface.
         */
        public DataChangeListenerStub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an DataChangeListener interface,
         * generating a proxy if needed.
         */
        public static DataChangeListener asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // Within the same process the attached stub is found and returned as is, so calls skip
            // parcelling; otherwise a new proxy wraps the binder on each call.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof DataChangeListener))) {
                return ((DataChangeListener) iin);
            }
            return new DataChangeListenerProxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            String descriptor = DESCRIPTOR;
            // For call codes, the interface token is checked against DESCRIPTOR before any
            // argument is read, so a parcel written for another interface is rejected.
            if (code >= android.os.IBinder.FIRST_CALL_TRANSACTION && code <= android.os.IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(descriptor);
            }
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(descriptor);
                return true;
            }
            switch (code) {
                case TRANSACTION_onDataChanged: {
                    // Arguments are read in the order the proxy writes them: type, key, name.
                    onDataChanged(data.readString(), data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes other than 1 and the descriptor request go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class DataChangeListenerProxy implements DataChangeListener {
            private IBinder remote;

            DataChangeListenerProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onDataChanged(String type, String key, String name) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(type);
                    data.writeString(key);
                    data.writeString(name);
                    // Flags of 0 make this call synchronous, so the caller waits until the
                    // listener returns. readException then turns a failure reported in the reply
                    // into an exception here.
                    remote.transact(TRANSACTION_onDataChanged, data, reply, 0);
                    reply.readException();
                } finally {
                    // Both parcels are recycled in finally, even when transact throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        static final int TRANSACTION_onDataChanged = 1;
    }


    // Declare this interface's interface descriptor.
    String DESCRIPTOR = "com.briteto.p4bu.ii.IDataChangeListener";

}
