/*
 * Lets one process ask another for a QR code bitmap over Android Binder. On the service side,
 * Stub.onTransact unpacks the text, the size and an optional Bundle, calls generateQrBitmap and
 * writes the result back. On the client side, Proxy packs the same values in the same order and
 * reads the reply, so both sides must agree on that order and on the 1/0 flags that mark null
 * values. A process-wide default implementation is used only when a transaction returns false.
 */
package com.dorvafen.yapi.device.printer;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Printer of the YSDK device service shared by several apps.
 */
public interface MultipleAppPrinter extends IInterface {
    /**
     * Returns a size by size QR code of content, or null when it cannot be made.
     */
    Bitmap generateQrBitmap(String content, int size, Bundle options) throws RemoteException;

    public static abstract class Stub extends Binder implements MultipleAppPrinter {
        /**
         * Proxy writes this string as the interface token, and enforceInterface checks it on the
         * receiving side, so both ends must use the same text or the call is rejected.
         */
        private static final String DESCRIPTOR = "com.dorvafen.yapi.device.printer.MultipleAppPrinter";
        /**
         * Transaction codes must be the same on both sides of the binder.
         */
        static final int TRANSACTION_generateQrBitmap = 1;

        public Stub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface in asInterface
            // hand it back directly to callers in the same process, so no parcels are used for
            // them.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * This returns the local object for an in-process binder and a Proxy for a remote one. A
         * null binder gives null.
         */
        public static MultipleAppPrinter asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface localInterface = obj.queryLocalInterface(DESCRIPTOR);
            if (localInterface instanceof MultipleAppPrinter) {
                return (MultipleAppPrinter) localInterface;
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
                // This is the framework's standard query for the interface name, answered with
                // DESCRIPTOR.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_generateQrBitmap: {
                    // The token is the first thing in the parcel, so it must be checked before any
                    // argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    String _content = data.readString();
                    int _size = data.readInt();
                    // A leading 1 means Bundle contents follow and a 0 means null, which matches
                    // what Proxy writes.
                    Bundle _options = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                    Bitmap _result = this.generateQrBitmap(_content, _size, _options);
                    // The status header comes before the result because Proxy calls readException
                    // before it reads the bitmap.
                    reply.writeNoException();
                    // A null bitmap is sent as the flag 0 alone, so Proxy turns it back into null.
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, 0);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
            }
            // Codes not handled above go to Binder.onTransact, which handles the framework's own
            // codes and returns false for the rest.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements MultipleAppPrinter {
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
            public Bitmap generateQrBitmap(String content, int size, Bundle options) throws RemoteException {
                // Both parcels come from a shared pool and go back to it in the finally block.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // The values are written in the exact order onTransact reads them: token,
                    // content, size, Bundle flag, then the Bundle.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(content);
                    _data.writeInt(size);
                    if (options != null) {
                        _data.writeInt(1);
                        options.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // A flags value of 0 makes the call synchronous, so the thread waits until the
                    // reply has been filled.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_generateQrBitmap, _data, _reply, 0);
                    // A false result means the remote did not handle the code, and a default
                    // implementation is called only in that case.
                    if (!_status && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().generateQrBitmap(content, size, options);
                    }
                    // This throws again any exception that the service wrote in place of
                    // writeNoException.
                    _reply.readException();
                    return _reply.readInt() != 0 ? Bitmap.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    // Recycling happens on every path, including thrown exceptions and the
                    // default-implementation return, so neither parcel may be used after this.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * This field is shared by every proxy of this interface in the process and is set
             * through Stub.setDefaultImpl.
             */
            public static MultipleAppPrinter sDefaultImpl;
        }

        /**
         * The default implementation can be set only once and never to null. Later calls return
         * false.
         */
        public static boolean setDefaultImpl(MultipleAppPrinter impl) {
            if (Proxy.sDefaultImpl == null && impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static MultipleAppPrinter getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }

    /**
     * This fallback does nothing, returns null, 0 or false for every call and has no binder.
     */
    class Default implements MultipleAppPrinter {

        @Override
        public Bitmap generateQrBitmap(String content, int size, Bundle options) throws RemoteException {
            // A null bitmap from this fallback is returned to the caller unchanged.
            return null;
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
