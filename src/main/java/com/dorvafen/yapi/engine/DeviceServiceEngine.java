/*
 * Serves a device service engine over Android Binder: one call returns a Bundle of device details,
 * and two calls return further Binder interfaces for a printer and a Bluetooth printer.
 * Stub.onTransact handles each transaction code on the service side, and Proxy sends the matching
 * parcels from the client side. The two returned interfaces travel as binder objects and are
 * turned back into typed objects through each interface's own Stub.asInterface. A client in
 * another process therefore gets a proxy to the same remote printer, while a caller in the same
 * process gets the object itself. A transaction that returns false falls back to the process-wide
 * default implementation, when one is set.
 */
package com.dorvafen.yapi.engine;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.dorvafen.yapi.device.bluetoothprinter.IBluetoothPrinterService;
import com.dorvafen.yapi.device.printer.MultipleAppPrinter;

/**
 * Engine of the YSDK device service, bound through action com.dorvafen.ysdk.service.
 */
public interface DeviceServiceEngine extends IInterface {
    /**
     * Device details, among them "sn" (serial) and "service_ver_name".
     */
    Bundle getDevInfo() throws RemoteException;

    /**
     * The printer crosses the process boundary as a binder object and may be null.
     */
    MultipleAppPrinter getMultipleAppPrinter() throws RemoteException;

    IBluetoothPrinterService getBluetoothPrinter() throws RemoteException;

    public static abstract class Stub extends Binder implements DeviceServiceEngine {
        /**
         * Proxy writes this token and each case in onTransact checks it; both sides must use the
         * same string.
         */
        private static final String DESCRIPTOR = "com.dorvafen.yapi.engine.DeviceServiceEngine";
        /**
         * Transaction codes must be the same on both sides of the binder.
         */
        static final int TRANSACTION_getDevInfo = 1;
        static final int TRANSACTION_getMultipleAppPrinter = 2;
        static final int TRANSACTION_getBluetoothPrinter = 3;

        public Stub() {
            // Registering under DESCRIPTOR lets asInterface return this object directly to callers
            // in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * This returns the local object for an in-process binder and a Proxy for a remote one. A
         * null binder gives null.
         */
        public static DeviceServiceEngine asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface localInterface = obj.queryLocalInterface(DESCRIPTOR);
            if (localInterface instanceof DeviceServiceEngine) {
                return (DeviceServiceEngine) localInterface;
            }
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
                case INTERFACE_TRANSACTION:
                    // This answers the framework's standard query for the interface name.
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_getDevInfo: {
                    // None of the three calls takes arguments, so checking the token is the only
                    // read.
                    data.enforceInterface(DESCRIPTOR);
                    Bundle _result = this.getDevInfo();
                    reply.writeNoException();
                    // A leading 1 followed by the Bundle means a value, and 0 alone means null.
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, 0);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_getMultipleAppPrinter: {
                    data.enforceInterface(DESCRIPTOR);
                    MultipleAppPrinter _result = this.getMultipleAppPrinter();
                    reply.writeNoException();
                    // A null printer is written as a null binder, which asInterface on the client
                    // turns back into null. A printer Stub in this process passes itself as the
                    // binder.
                    reply.writeStrongBinder(_result != null ? _result.asBinder() : null);
                    return true;
                }
                case TRANSACTION_getBluetoothPrinter: {
                    data.enforceInterface(DESCRIPTOR);
                    IBluetoothPrinterService _result = this.getBluetoothPrinter();
                    reply.writeNoException();
                    // This uses the same binder handling as the printer case above.
                    reply.writeStrongBinder(_result != null ? _result.asBinder() : null);
                    return true;
                }
            }
            // Unknown codes go to Binder.onTransact, which returns false for codes it does not
            // recognise.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements DeviceServiceEngine {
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
            public Bundle getDevInfo() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A flags value of 0 blocks the calling thread until the service has written
                    // the reply.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getDevInfo, _data, _reply, 0);
                    // The fallback is used only when the remote returns false, which means it did
                    // not handle the code.
                    if (!_status && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getDevInfo();
                    }
                    // This throws again any exception the service wrote in place of
                    // writeNoException.
                    _reply.readException();
                    // A flag of 0 gives null, otherwise the Bundle is read from the rest of the
                    // reply.
                    return _reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public MultipleAppPrinter getMultipleAppPrinter() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getMultipleAppPrinter, _data, _reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getMultipleAppPrinter();
                    }
                    _reply.readException();
                    // asInterface gives the local printer object if it lives in this process, a
                    // MultipleAppPrinter proxy if it does not, and null for a null binder.
                    return MultipleAppPrinter.Stub.asInterface(_reply.readStrongBinder());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public IBluetoothPrinterService getBluetoothPrinter() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getBluetoothPrinter, _data, _reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getBluetoothPrinter();
                    }
                    _reply.readException();
                    // The Bluetooth printer is wrapped the same way, through its own
                    // Stub.asInterface.
                    return IBluetoothPrinterService.Stub.asInterface(_reply.readStrongBinder());
                } finally {
                    // Both parcels return to the pool on every path, including exceptions.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * This fallback belongs to this interface only and is separate from the one in
             * MultipleAppPrinter.
             */
            public static DeviceServiceEngine sDefaultImpl;
        }

        /**
         * The default implementation can be set only once and never to null. Later calls return
         * false.
         */
        public static boolean setDefaultImpl(DeviceServiceEngine impl) {
            if (Proxy.sDefaultImpl == null && impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static DeviceServiceEngine getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }

    /**
     * This fallback does nothing, returns null, 0 or false for every call and has no binder.
     */
    class Default implements DeviceServiceEngine {

        @Override
        public Bundle getDevInfo() throws RemoteException {
            return null;
        }

        @Override
        public MultipleAppPrinter getMultipleAppPrinter() throws RemoteException {
            // Passed through Stub.onTransact, this null would be sent as a null binder.
            return null;
        }

        @Override
        public IBluetoothPrinterService getBluetoothPrinter() throws RemoteException {
            return null;
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
