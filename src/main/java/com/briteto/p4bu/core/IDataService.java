/*
 * Binder interface for a key-value store shared across processes, offering typed reads and writes,
 * per-key change listeners and an entry count. DataServiceStub runs on the service side and turns
 * each transaction code into a call on the abstract methods; DataServiceProxy runs on the client
 * side and packs each call into a Parcel. Reads, count and unregisterListener wait for a reply.
 * The four puts and registerListener are sent one-way and return without waiting. Listener
 * callbacks travel as binders and reach the service as DataChangeListener objects.
 */
package com.briteto.p4bu.core;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IDataService extends IInterface {

    int getVersion();

    String getString(String key) throws RemoteException;

    boolean getBoolean(String key, boolean defValue);

    long getLong(String key, long defValue);

    double getDouble(String key, double defValue);

    void putString(String key, String value);

    void putBoolean(String key, boolean value);

    void putLong(String key, long value);

    void putDouble(String key, double value);

    void registerListener(String key, DataChangeListener callback) throws RemoteException;

    void unregisterListener(String key, DataChangeListener callback) throws RemoteException;

    int count();


    /**
     * Local-side IPC implementation stub class.
     */
    abstract class DataServiceStub extends android.os.Binder implements IDataService {
        /**
         * Construct the stub at attach it to the interface.
         */
        public DataServiceStub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IDataService interface,
         * generating a proxy if needed.
         */
        public static IDataService asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A stub in the caller's own process is returned directly; otherwise each call wraps
            // the binder in a new DataServiceProxy.
            if (((iin != null) && (iin instanceof IDataService))) {
                return ((IDataService) iin);
            }
            return new DataServiceProxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            String descriptor = DESCRIPTOR;
            // The token check covers only the call-code range. INTERFACE_TRANSACTION lies outside
            // that range and is answered with the descriptor alone.
            if (code >= android.os.IBinder.FIRST_CALL_TRANSACTION && code <= android.os.IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(descriptor);
            }
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(descriptor);
                return true;
            }
            switch (code) {
                case TRANSACTION_getVersion: {
                    int _result = getVersion();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getString: {
                    String _result = getString(data.readString());
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getBoolean: {
                    // Booleans travel as ints, and any non-zero value reads as true; the proxy
                    // sends 1 or 0.
                    boolean _result = getBoolean(data.readString(), data.readInt() != 0);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getLong: {
                    long _result = getLong(data.readString(), data.readLong());
                    reply.writeNoException();
                    reply.writeLong(_result);
                    return true;
                }
                case TRANSACTION_getDouble: {
                    double _result = getDouble(data.readString(), data.readDouble());
                    reply.writeNoException();
                    reply.writeDouble(_result);
                    return true;
                }
                case TRANSACTION_putString: {
                    // The proxy sends puts one-way and reads nothing back, so these cases write
                    // nothing to reply.
                    putString(data.readString(), data.readString());
                    return true;
                }
                case TRANSACTION_putBoolean: {
                    putBoolean(data.readString(), data.readInt() != 0);
                    return true;
                }
                case TRANSACTION_putLong: {
                    putLong(data.readString(), data.readLong());
                    return true;
                }
                case TRANSACTION_putDouble: {
                    putDouble(data.readString(), data.readDouble());
                    return true;
                }
                case TRANSACTION_registerListener: {
                    // The listener binder becomes a DataChangeListener through its own
                    // asInterface. When it lives in another process that is a proxy, so register
                    // and unregister calls for the same listener receive different proxy objects
                    // whose asBinder() return the received binder.
                    registerListener(data.readString(), DataChangeListener.DataChangeListenerStub.asInterface(data.readStrongBinder()));
                    return true;
                }
                case TRANSACTION_unregisterListener: {
                    unregisterListener(data.readString(), DataChangeListener.DataChangeListenerStub.asInterface(data.readStrongBinder()));
                    // Unregistering is synchronous, unlike registering, so the stub writes the
                    // no-exception header that the proxy's readException expects.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_count: {
                    int _result = count();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
            }
            // Codes outside 1 to 12 fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        // Methods not declared to throw RemoteException rethrow it unchecked.
        private static class DataServiceProxy implements IDataService {
            /**
             * Binder of the service process; every proxy method sends its parcel through it.
             */
            private IBinder remote;

            @Override
            public void registerListener(String key, DataChangeListener callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(key);
                    data.writeStrongInterface(callback);
                    remote.transact(TRANSACTION_registerListener, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }

            }

            DataServiceProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public int getVersion() {
                // Each read obtains a request parcel and a reply parcel and writes the token first
                // so the stub's enforceInterface passes. It then reads the exception header before
                // the result.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int res;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_getVersion, data, reply, 0);
                    reply.readException();
                    res = reply.readInt();
                } catch (RemoteException e) {
                    throw new RuntimeException(e);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return res;
            }

            @Override
            public String getString(String key) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String res;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(key);
                    remote.transact(TRANSACTION_getString, data, reply, 0);
                    reply.readException();
                    res = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return res;
            }

            @Override
            public boolean getBoolean(String key, boolean defValue) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean res;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(key);
                    // The default is sent to the service together with the key; the proxy has no
                    // local fallback of its own.
                    data.writeInt(defValue ? 1 : 0);
                    remote.transact(TRANSACTION_getBoolean, data, reply, 0);
                    reply.readException();
                    // Any non-zero reply int reads as true, matching the stub's 1 or 0 encoding.
                    res = reply.readInt() != 0;
                } catch (RemoteException e) {
                    throw new RuntimeException(e);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return res;
            }

            @Override
            public long getLong(String key, long defValue) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                long res;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(key);
                    // The long default travels after the key, the same order the stub reads it
                    // back in.
                    data.writeLong(defValue);
                    remote.transact(TRANSACTION_getLong, data, reply, 0);
                    reply.readException();
                    res = reply.readLong();
                } catch (RemoteException e) {
                    throw new RuntimeException(e);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return res;
            }

            @Override
            public double getDouble(String key, double defValue) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                double res;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(key);
                    data.writeDouble(defValue);
                    remote.transact(TRANSACTION_getDouble, data, reply, 0);
                    reply.readException();
                    res = reply.readDouble();
                } catch (RemoteException e) {
                    throw new RuntimeException(e);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return res;
            }

            @Override
            public void putString(String key, String value) {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(key);
                    data.writeString(value);
                    // With FLAG_ONEWAY and a null reply, the caller does not wait for the service
                    // to apply the write.
                    remote.transact(TRANSACTION_putString, data, null, FLAG_ONEWAY);
                } catch (RemoteException e) {
                    // Because the transact is one-way, a RemoteException here comes from sending,
                    // such as a dead binder, not from the service's handling.
                    throw new RuntimeException(e);
                } finally {
                    data.recycle();
                }

            }

            @Override
            public void putBoolean(String key, boolean value) {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(key);
                    data.writeInt(value ? 1 : 0);
                    // The value is written as 1 or 0 to match the stub's non-zero test.
                    remote.transact(TRANSACTION_putBoolean, data, null, FLAG_ONEWAY);
                } catch (RemoteException e) {
                    throw new RuntimeException(e);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void putLong(String key, long value) {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(key);
                    data.writeLong(value);
                    // The value is written as a 64-bit long after the key, the order the stub
                    // reads it in; putDouble below does the same with a double.
                    remote.transact(TRANSACTION_putLong, data, null, FLAG_ONEWAY);
                } catch (RemoteException e) {
                    throw new RuntimeException(e);
                } finally {
                    data.recycle();
                }

            }

            @Override
            public void putDouble(String key, double value) {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(key);
                    data.writeDouble(value);
                    remote.transact(TRANSACTION_putDouble, data, null, FLAG_ONEWAY);
                } catch (RemoteException e) {
                    throw new RuntimeException(e);
                } finally {
                    data.recycle();
                }

            }

            @Override
            public void unregisterListener(String key, DataChangeListener callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(key);
                    data.writeStrongInterface(callback);
                    // Waits for the service, so once this returns without an exception the stub
                    // has finished its unregisterListener call.
                    remote.transact(TRANSACTION_unregisterListener, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public int count() {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int res;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Like getVersion, this sends only the interface token and reads back a single
                    // int.
                    remote.transact(TRANSACTION_count, data, reply, 0);
                    reply.readException();
                    res = reply.readInt();
                } catch (RemoteException e) {
                    throw new RuntimeException(e);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return res;
            }


        }

        /**
         * Codes shared by the stub and the proxy. A peer in another process must use the same
         * numbers and DESCRIPTOR, because each number selects both the method and its argument
         * layout.
         */
        static final int TRANSACTION_getVersion = 1;
        static final int TRANSACTION_getString = 2;
        static final int TRANSACTION_getBoolean = 3;
        static final int TRANSACTION_getLong = 4;
        static final int TRANSACTION_getDouble = 5;
        static final int TRANSACTION_putString = 6;
        static final int TRANSACTION_putBoolean = 7;
        static final int TRANSACTION_putLong = 8;
        static final int TRANSACTION_putDouble = 9;
        static final int TRANSACTION_registerListener = 10;
        static final int TRANSACTION_unregisterListener = 11;
        static final int TRANSACTION_count = 12;
    }


    // Declare this interface's interface descriptor.
    String DESCRIPTOR = "com.briteto.p4bu.ii.IDataService";

}
