/*
 * Delivers one integer print result from one process to another over Binder. The receiver
 * subclasses Stub and implements onPrintResult, and the sender wraps the IBinder it was given with
 * asInterface, which returns the receiver itself in the same process or a Proxy otherwise.
 * Proxy.onPrintResult puts the interface token and the int into a parcel and sends it as a one-way
 * transaction. Stub.onTransact checks that token, reads the int back and calls onPrintResult. A
 * process-wide default implementation, set at most once, takes the result when the transaction is
 * not delivered.
 */
package com.dorvafen.btprint.device.bluetoothprinter;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Final result of one startPrint. The call is one-way.
 */
public interface OnPrintListener extends IInterface {
    /**
     * 0 means printed; other values are printer result codes.
     */
    void onPrintResult(int result) throws RemoteException;

    public static abstract class Stub extends Binder implements OnPrintListener {
        /**
         * Both sides must use this exact string: the proxy writes it as the token,
         * enforceInterface rejects any parcel carrying another one, and it is also the key for
         * queryLocalInterface.
         */
        private static final String DESCRIPTOR = "com.dorvafen.btprint.device.bluetoothprinter.OnPrintListener";
        static final int TRANSACTION_onPrintResult = 1;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static OnPrintListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // Non-null only when the binder is a Stub in this process, so the call then skips
            // parcelling.
            IInterface localInterface = obj.queryLocalInterface(DESCRIPTOR);
            if (localInterface instanceof OnPrintListener) {
                return (OnPrintListener) localInterface;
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
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onPrintResult: {
                    // The int is read in the same order Proxy wrote it: the token first, then the
                    // result.
                    data.enforceInterface(DESCRIPTOR);
                    int _result = data.readInt();
                    this.onPrintResult(_result);
                    // One-way calls carry no reply parcel.
                    return true;
                }
            }
            // Any other code, for example 2, falls through to Binder, which handles the platform's
            // own codes.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements OnPrintListener {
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
            public void onPrintResult(int result) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(result);
                    // With FLAG_ONEWAY this returns without waiting for the receiver, so a
                    // RemoteException from its onPrintResult never reaches this caller.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onPrintResult, _data, null,
                            IBinder.FLAG_ONEWAY);
                    // False means the transaction was not delivered; without a default
                    // implementation the result is dropped silently.
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onPrintResult(result);
                        return;
                    }
                } finally {
                    // Runs on every path, including the early return to the default
                    // implementation.
                    _data.recycle();
                }
            }

            /**
             * Shared by all proxies in the process.
             */
            public static OnPrintListener sDefaultImpl;
        }

        public static boolean setDefaultImpl(OnPrintListener impl) {
            // Only the first non-null implementation is kept; every later call returns false and
            // changes nothing.
            if (Proxy.sDefaultImpl == null && impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static OnPrintListener getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }

    /**
     * This fallback does nothing, returns null, 0 or false for every call and has no binder.
     */
    class Default implements OnPrintListener {

        @Override
        public void onPrintResult(int result) throws RemoteException {
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
