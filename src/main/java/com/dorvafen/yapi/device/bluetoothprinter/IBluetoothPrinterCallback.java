/*
 * Carries Bluetooth printer events from a service back to a client across a binder as five one-way
 * calls: a found device, the end of a scan, a connection change, received data and an error. The
 * sender holds a Proxy that writes the interface token and the arguments into a parcel and
 * transacts with FLAG_ONEWAY, so it never waits for the receiver. The receiver extends Stub, whose
 * onTransact checks the token, reads the arguments back in the same order and calls its own
 * implementation. When a Proxy's transact returns false, the call goes to a process-wide default
 * implementation if one was set.
 */
package com.dorvafen.yapi.device.bluetoothprinter;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Events of the YSDK Bluetooth printer. The connection event carries no address. Calls are
 * one-way.
 */
public interface IBluetoothPrinterCallback extends IInterface {
    /**
     * paired crosses the binder as an int, 1 for true and 0 for false.
     */
    void onDeviceFound(String name, String address, boolean paired) throws RemoteException;

    /**
     * Takes no arguments, so its parcel holds only the interface token.
     */
    void onDiscoveryFinished() throws RemoteException;

    /**
     * connected is written before name, and onTransact must read them in that same order.
     */
    void onConnectionStateChanged(boolean connected, String name) throws RemoteException;

    void onDataReceived(String data) throws RemoteException;

    /**
     * errorCode goes first and errorMessage second; a null message stays null, since writeString
     * and readString keep null.
     */
    void onError(int errorCode, String errorMessage) throws RemoteException;

    public static abstract class Stub extends Binder implements IBluetoothPrinterCallback {
        /**
         * Every call writes this string as its token, and the receiver checks it with
         * enforceInterface, so both sides must use exactly the same descriptor.
         */
        private static final String DESCRIPTOR = "com.dorvafen.yapi.device.bluetoothprinter.IBluetoothPrinterCallback";
        /**
         * Transaction codes must be the same on both sides of the binder.
         */
        static final int TRANSACTION_onDeviceFound = 1;
        /**
         * Code 1 equals IBinder.FIRST_CALL_TRANSACTION, the lowest code open to user calls; system
         * codes such as INTERFACE_TRANSACTION lie far above 5.
         */
        static final int TRANSACTION_onDiscoveryFinished = 2;
        static final int TRANSACTION_onConnectionStateChanged = 3;
        static final int TRANSACTION_onDataReceived = 4;
        static final int TRANSACTION_onError = 5;

        public Stub() {
            // attachInterface lets queryLocalInterface find this object under its descriptor,
            // which is how asInterface hands back the object itself inside one process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * This returns the local object for an in-process binder and a Proxy for a remote one. A
         * null binder gives null.
         */
        public static IBluetoothPrinterCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface localInterface = obj.queryLocalInterface(DESCRIPTOR);
            if (localInterface instanceof IBluetoothPrinterCallback) {
                return (IBluetoothPrinterCallback) localInterface;
            }
            // Each call builds a new Proxy that holds only the binder, so two proxies for one
            // binder send to the same receiver.
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply,
                                  int flags) throws RemoteException {
            switch (code) {
                // Answers the framework's descriptor query; no interface token is read for this
                // code.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onDeviceFound: {
                    // enforceInterface reads the token the Proxy wrote first, and a mismatch
                    // throws SecurityException before any argument is read or any method runs.
                    data.enforceInterface(DESCRIPTOR);
                    String _name = data.readString();
                    String _address = data.readString();
                    // Any nonzero int reads as true, so the 1 or 0 the Proxy writes comes back as
                    // the original boolean.
                    boolean _paired = data.readInt() != 0;
                    this.onDeviceFound(_name, _address, _paired);
                    // One-way calls carry no reply parcel.
                    return true;
                }
                case TRANSACTION_onDiscoveryFinished: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onDiscoveryFinished();
                    // One-way calls carry no reply parcel.
                    return true;
                }
                case TRANSACTION_onConnectionStateChanged: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _connected = data.readInt() != 0;
                    String _name = data.readString();
                    this.onConnectionStateChanged(_connected, _name);
                    // One-way calls carry no reply parcel.
                    return true;
                }
                case TRANSACTION_onDataReceived: {
                    data.enforceInterface(DESCRIPTOR);
                    String _data = data.readString();
                    this.onDataReceived(_data);
                    // One-way calls carry no reply parcel.
                    return true;
                }
                case TRANSACTION_onError: {
                    data.enforceInterface(DESCRIPTOR);
                    int _errorCode = data.readInt();
                    String _errorMessage = data.readString();
                    this.onError(_errorCode, _errorMessage);
                    // One-way calls carry no reply parcel.
                    return true;
                }
            }
            // Codes not listed here go to Binder, which serves its own system codes and returns
            // false for the rest.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IBluetoothPrinterCallback {
            /**
             * mRemote is the receiver's binder; every call transacts on it, and asBinder returns
             * it so the Proxy can be written into another parcel as that same binder.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onDeviceFound(String name, String address, boolean paired) throws RemoteException {
                // Parcel.obtain takes a parcel from a pool, and the finally block recycles it on
                // every path, including when transact throws.
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(name);
                    _data.writeString(address);
                    _data.writeInt(paired ? 1 : 0);
                    // With FLAG_ONEWAY and a null reply parcel, transact returns without waiting
                    // for the receiver, and an exception thrown there never reaches this caller.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onDeviceFound, _data, null,
                            IBinder.FLAG_ONEWAY);
                    // If transact returns false and a default implementation is set, the same call
                    // is made on that local object instead; with none set, the false result is
                    // dropped.
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onDeviceFound(name, address, paired);
                        return;
                    }
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onDiscoveryFinished() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onDiscoveryFinished, _data, null,
                            IBinder.FLAG_ONEWAY);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onDiscoveryFinished();
                        return;
                    }
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onConnectionStateChanged(boolean connected, String name) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // connected goes out as 1 or 0 ahead of name, matching the read order in
                    // onTransact.
                    _data.writeInt(connected ? 1 : 0);
                    _data.writeString(name);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onConnectionStateChanged, _data, null,
                            IBinder.FLAG_ONEWAY);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onConnectionStateChanged(connected, name);
                        return;
                    }
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onDataReceived(String data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null data string is written as null and read back as null.
                    _data.writeString(data);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onDataReceived, _data, null,
                            IBinder.FLAG_ONEWAY);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onDataReceived(data);
                        return;
                    }
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(errorCode);
                    _data.writeString(errorMessage);
                    // errorCode is written before errorMessage, the order the onError case reads
                    // them.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onError, _data, null,
                            IBinder.FLAG_ONEWAY);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onError(errorCode, errorMessage);
                        return;
                    }
                } finally {
                    _data.recycle();
                }
            }

            /**
             * sDefaultImpl is one static slot per interface in the process, shared by every Proxy
             * and read through getDefaultImpl.
             */
            public static IBluetoothPrinterCallback sDefaultImpl;
        }

        /**
         * The default implementation can be set only once and never to null. Later calls return
         * false.
         */
        public static boolean setDefaultImpl(IBluetoothPrinterCallback impl) {
            if (Proxy.sDefaultImpl == null && impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        /**
         * Returns null until setDefaultImpl succeeds; until then, each Proxy method ignores a
         * false transact result.
         */
        public static IBluetoothPrinterCallback getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }

    /**
     * This fallback does nothing, returns null, 0 or false for every call and has no binder.
     */
    class Default implements IBluetoothPrinterCallback {

        /**
         * Each event method of Default ignores its arguments and returns at once.
         */
        @Override
        public void onDeviceFound(String name, String address, boolean paired) throws RemoteException {
        }

        @Override
        public void onDiscoveryFinished() throws RemoteException {
        }

        @Override
        public void onConnectionStateChanged(boolean connected, String name) throws RemoteException {
        }

        @Override
        public void onDataReceived(String data) throws RemoteException {
        }

        @Override
        public void onError(int errorCode, String errorMessage) throws RemoteException {
        }

        @Override
        public IBinder asBinder() {
            // With a null binder, writing Default into a parcel sends a null binder.
            return null;
        }
    }
}
