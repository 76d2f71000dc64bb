/*
 * Exposes one Binder IPC call that returns a Bluetooth printer service interface, with both sides
 * of the call in one type. A server subclasses Stub and implements getBluetoothPrinter; onTransact
 * receives the incoming transaction, calls that method and writes the printer's binder into the
 * reply. A client passes a raw IBinder to asInterface, which returns the object itself when it
 * lives in the same process and otherwise wraps it in Proxy, which packs the call into a Parcel.
 * Proxy falls back to an implementation registered through setDefaultImpl when the remote side
 * does not handle the call.
 */
package com.dorvafen.btprint.device;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.dorvafen.btprint.device.bluetoothprinter.IBluetoothPrinterService;

public interface DeviceServiceEngine extends IInterface {
    IBluetoothPrinterService getBluetoothPrinter() throws RemoteException;

    public static abstract class Stub extends Binder implements DeviceServiceEngine {
        /**
         * Interface token that Proxy writes and onTransact checks with enforceInterface; if the
         * two sides use different strings, enforceInterface throws a SecurityException.
         */
        private static final String DESCRIPTOR = "com.dorvafen.btprint.device.DeviceServiceEngine";
        /**
         * Proxy sends this code and onTransact dispatches on it, so both sides must agree on the
         * value.
         */
        static final int TRANSACTION_getBluetoothPrinter = 1;

        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface in asInterface
            // finds it in the same process and no Parcel packing is done.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static DeviceServiceEngine asInterface(IBinder obj) {
            final IInterface localInterface;
            if (obj == null) {
                return null;
            }
            // This is non-null only for a local object registered under DESCRIPTOR; a remote
            // binder gives null and is wrapped in Proxy.
            localInterface = obj
                    .queryLocalInterface(DESCRIPTOR);
            if (localInterface != null && localInterface instanceof DeviceServiceEngine) {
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
                // The framework's descriptor query; answering with DESCRIPTOR lets a caller check
                // which interface this binder implements.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_getBluetoothPrinter:
                    data.enforceInterface(DESCRIPTOR);
                    IBluetoothPrinterService printer = this.getBluetoothPrinter();
                    // The exception header must come before the payload, because Proxy calls
                    // readException before readStrongBinder.
                    reply.writeNoException();
                    // A null printer is sent as a null binder, and the client's asInterface call
                    // turns it back into null.
                    reply.writeStrongBinder(printer != null ? printer.asBinder() : null);
                    return true;
            }
            // Codes not handled above go to Binder's default handling.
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
            public IBluetoothPrinterService getBluetoothPrinter()
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                IBluetoothPrinterService _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getBluetoothPrinter, _data, _reply, 0);
                    // transact returns false when the remote side did not handle the code, and
                    // only then is the registered default implementation asked.
                    if (!_status && DeviceServiceEngine.Stub.getDefaultImpl() != null) {
                        return DeviceServiceEngine.Stub.getDefaultImpl().getBluetoothPrinter();
                    }
                    // Rethrows on this side an exception the remote side wrote into the reply
                    // header; it must run before the binder is read.
                    _reply.readException();
                    _result = IBluetoothPrinterService.Stub.asInterface(_reply.readStrongBinder());
                } finally {
                    // Both parcels are recycled on every path, including the early return through
                    // the default implementation.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
            /**
             * Shared by every proxy in the process and set at most once through setDefaultImpl.
             */
            public static DeviceServiceEngine sDefaultImpl;
        }

        public static boolean setDefaultImpl(DeviceServiceEngine impl) {
            // Only the first non-null implementation is accepted; later calls and null arguments
            // return false and leave it unchanged.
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
     * Returns null from both methods, so it can be registered as a do-nothing fallback with
     * setDefaultImpl.
     */
    class Default implements DeviceServiceEngine {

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
