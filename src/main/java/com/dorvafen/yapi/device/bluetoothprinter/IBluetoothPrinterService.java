/*
 * Lets a client drive a Bluetooth printer service across a binder: check and scan for devices,
 * connect to one, then build a print buffer and print it. Scan and connection events reach the
 * client through a registered IBluetoothPrinterCallback, and the print result through the listener
 * given to startPrint. By the method comments a job runs initializePrinter, then appendText or
 * appendImage, then startPrint, and deInitialize drops the buffer. Each call here is two-way: the
 * Proxy writes the token and arguments, blocks in transact, then reads the exception header and
 * the result that the Stub's onTransact wrote after calling the service.
 */
package com.dorvafen.yapi.device.bluetoothprinter;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.dorvafen.yapi.device.printer.OnPrintListener;

/**
 * Bluetooth printer of the YSDK service. It has no getConnectedDeviceAddress. startPrint must stay
 * transaction 15, which Z80BluetoothPrinter also sends by hand.
 */
public interface IBluetoothPrinterService extends IInterface {
    /**
     * The callback crosses as a binder, so on the service side it arrives as a Proxy, or as the
     * caller's own object when both share a process, or as null.
     */
    void registerCallback(IBluetoothPrinterCallback callback) throws RemoteException;

    /**
     * asInterface builds a new Proxy on each call, so a remote callback passed to registerCallback
     * and later to unregisterCallback arrives as two different Proxy objects on the service side.
     */
    void unregisterCallback(IBluetoothPrinterCallback callback) throws RemoteException;

    boolean isBluetoothAvailable() throws RemoteException;

    boolean isBluetoothEnabled() throws RemoteException;

    /**
     * Found devices and the end of the scan arrive through the registered callback.
     */
    boolean startDiscovery() throws RemoteException;

    /**
     * Returns nothing, yet the Proxy still waits for the reply, so an exception the service writes
     * is rethrown to the caller.
     */
    void stopDiscovery() throws RemoteException;

    /**
     * The outcome arrives through onConnectionStateChanged.
     */
    boolean connectToDevice(String address) throws RemoteException;

    void disconnect() throws RemoteException;

    boolean isConnected() throws RemoteException;

    /**
     * The name is sent with writeString, so a null name reaches the caller as null.
     */
    String getConnectedDeviceName() throws RemoteException;

    /**
     * Starts an empty print buffer.
     */
    boolean initializePrinter() throws RemoteException;

    /**
     * Returns 0 on success.
     */
    int setPrinterDensity(int density) throws RemoteException;

    /**
     * Adds one line to the buffer. textSize and textStyle are the vendor values of
     * BluetoothPrintJob.FontSize and TextStyle. Returns 0 on success.
     */
    int appendText(String left, String center, String right, int textSize, int textStyle) throws RemoteException;

    /**
     * Returns 0 on success.
     */
    int appendImage(Bitmap image, int alignment) throws RemoteException;

    /**
     * Prints the buffer. 0 means accepted, and the final result then arrives through the
     * listener; any other value means the job was refused.
     */
    int startPrint(OnPrintListener listener) throws RemoteException;

    /**
     * Drops the buffer.
     */
    boolean deInitialize() throws RemoteException;

    /**
     * Reads the flags "COMPRESS_DATA_FLAG" and "is_cutpaper".
     */
    void setConfig(Bundle config) throws RemoteException;

    /**
     * A service extends Stub and implements the methods; onTransact maps each transaction code to
     * one method, reads its arguments and writes its reply.
     */
    public static abstract class Stub extends Binder implements IBluetoothPrinterService {
        /**
         * Written as the token of every call and checked by enforceInterface on the service side,
         * so client and service must use exactly this string.
         */
        private static final String DESCRIPTOR = "com.dorvafen.yapi.device.bluetoothprinter.IBluetoothPrinterService";
        /**
         * Transaction codes must be the same on both sides of the binder.
         */
        static final int TRANSACTION_registerCallback = 1;
        /**
         * Codes follow the declaration order from 1 to 17, so adding a method anywhere but after
         * setConfig would move startPrint away from 15.
         */
        static final int TRANSACTION_unregisterCallback = 2;
        static final int TRANSACTION_isBluetoothAvailable = 3;
        static final int TRANSACTION_isBluetoothEnabled = 4;
        static final int TRANSACTION_startDiscovery = 5;
        static final int TRANSACTION_stopDiscovery = 6;
        static final int TRANSACTION_connectToDevice = 7;
        static final int TRANSACTION_disconnect = 8;
        static final int TRANSACTION_isConnected = 9;
        static final int TRANSACTION_getConnectedDeviceName = 10;
        static final int TRANSACTION_initializePrinter = 11;
        static final int TRANSACTION_setPrinterDensity = 12;
        static final int TRANSACTION_appendText = 13;
        static final int TRANSACTION_appendImage = 14;
        static final int TRANSACTION_startPrint = 15;
        static final int TRANSACTION_deInitialize = 16;
        static final int TRANSACTION_setConfig = 17;

        public Stub() {
            // attachInterface registers this object under the descriptor, so asInterface in the
            // same process returns it directly with no Proxy or parceling.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * This returns the local object for an in-process binder and a Proxy for a remote one. A
         * null binder gives null.
         */
        public static IBluetoothPrinterService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface localInterface = obj.queryLocalInterface(DESCRIPTOR);
            if (localInterface instanceof IBluetoothPrinterService) {
                return (IBluetoothPrinterService) localInterface;
            }
            // A remote binder gets a new Proxy on every call; the Proxy holds nothing but the
            // binder.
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
                    // Answers the descriptor query without reading a token or writing an exception
                    // header.
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_registerCallback: {
                    // Every case checks the token first; a call carrying another descriptor throws
                    // SecurityException before any argument is read or the service runs.
                    data.enforceInterface(DESCRIPTOR);
                    // readStrongBinder gives the binder the Proxy wrote, or null, and asInterface
                    // maps null to null and a remote binder to a callback Proxy.
                    IBluetoothPrinterCallback _callback = IBluetoothPrinterCallback.Stub.asInterface(data.readStrongBinder());
                    this.registerCallback(_callback);
                    // writeNoException must come before any result, because the Proxy's
                    // readException reads this header before it reads the value.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    IBluetoothPrinterCallback _callback = IBluetoothPrinterCallback.Stub.asInterface(data.readStrongBinder());
                    this.unregisterCallback(_callback);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_isBluetoothAvailable: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.isBluetoothAvailable();
                    reply.writeNoException();
                    // true is written as 1 and false as 0, and the Proxy reads any nonzero int as
                    // true.
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_isBluetoothEnabled: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.isBluetoothEnabled();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_startDiscovery: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.startDiscovery();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_stopDiscovery: {
                    data.enforceInterface(DESCRIPTOR);
                    this.stopDiscovery();
                    // A void call still writes the no-exception header, which the Proxy reads to
                    // finish the call.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_connectToDevice: {
                    data.enforceInterface(DESCRIPTOR);
                    String _address = data.readString();
                    boolean _result = this.connectToDevice(_address);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_disconnect: {
                    data.enforceInterface(DESCRIPTOR);
                    this.disconnect();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_isConnected: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.isConnected();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getConnectedDeviceName: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.getConnectedDeviceName();
                    reply.writeNoException();
                    // A null name is written as null and arrives at the Proxy as null.
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_initializePrinter: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.initializePrinter();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_setPrinterDensity: {
                    data.enforceInterface(DESCRIPTOR);
                    int _density = data.readInt();
                    int _result = this.setPrinterDensity(_density);
                    reply.writeNoException();
                    // The int result goes back unchanged; by the interface comments 0 means
                    // success and other values are the service's codes.
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_appendText: {
                    data.enforceInterface(DESCRIPTOR);
                    // Reads must follow the Proxy's write order exactly: left, center, right, then
                    // textSize and textStyle; swapping any two would hand wrong values to
                    // appendText.
                    String _left = data.readString();
                    String _center = data.readString();
                    String _right = data.readString();
                    int _textSize = data.readInt();
                    int _textStyle = data.readInt();
                    int _result = this.appendText(_left, _center, _right, _textSize, _textStyle);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_appendImage: {
                    data.enforceInterface(DESCRIPTOR);
                    // A leading int tells whether a bitmap follows: 0 gives null, and any other
                    // value makes Bitmap.CREATOR read it, after which alignment is read.
                    Bitmap _image = data.readInt() != 0 ? Bitmap.CREATOR.createFromParcel(data) : null;
                    int _alignment = data.readInt();
                    int _result = this.appendImage(_image, _alignment);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_startPrint: {
                    data.enforceInterface(DESCRIPTOR);
                    // The listener arrives as the binder the Proxy wrote, and the service keeps it
                    // to deliver the final result after a 0 reply.
                    OnPrintListener _listener = OnPrintListener.Stub.asInterface(data.readStrongBinder());
                    int _result = this.startPrint(_listener);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_deInitialize: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.deInitialize();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_setConfig: {
                    data.enforceInterface(DESCRIPTOR);
                    // Uses the same leading flag as the bitmap: 0 gives a null Bundle, and any
                    // other value makes Bundle.CREATOR read it.
                    Bundle _config = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                    this.setConfig(_config);
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes outside 1 to 17 go to Binder, which serves its own system codes and returns
            // false for the rest.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Each Proxy call is a blocking two-way transaction: write the token and arguments,
         * transact with flags 0, read the exception header, then read the result if there is one.
         */
        private static class Proxy implements IBluetoothPrinterService {
            /**
             * mRemote is the service's binder; asBinder returns it so the Proxy can be written
             * into another parcel as that same binder.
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
            public void registerCallback(IBluetoothPrinterCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                // Both parcels come from a pool, and the finally block recycles them on every
                // path, including a throw from transact or readException.
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback is sent as a null binder; otherwise its asBinder value is
                    // sent, which is the Stub itself for a local callback.
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    // Flags 0 make transact wait until the service's onTransact has written the
                    // reply.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_registerCallback, _data, _reply, 0);
                    // If transact returns false and a default implementation is set, the call goes
                    // to that local object and the reply is never read.
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().registerCallback(callback);
                        return;
                    }
                    // readException rethrows an exception the service wrote in place of the
                    // no-exception header; otherwise it just moves past the header.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void unregisterCallback(IBluetoothPrinterCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_unregisterCallback, _data, _reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().unregisterCallback(callback);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean isBluetoothAvailable() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_isBluetoothAvailable, _data, _reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().isBluetoothAvailable();
                    }
                    _reply.readException();
                    // Any nonzero int reads as true, matching the 1 or 0 the Stub writes.
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean isBluetoothEnabled() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_isBluetoothEnabled, _data, _reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().isBluetoothEnabled();
                    }
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean startDiscovery() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_startDiscovery, _data, _reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().startDiscovery();
                    }
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void stopDiscovery() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The reply still carries the exception header, even though stopDiscovery
                    // returns nothing.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_stopDiscovery, _data, _reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().stopDiscovery();
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean connectToDevice(String address) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null address is sent as null, and the service receives it as null.
                    _data.writeString(address);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_connectToDevice, _data, _reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().connectToDevice(address);
                    }
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void disconnect() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_disconnect, _data, _reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().disconnect();
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean isConnected() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_isConnected, _data, _reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().isConnected();
                    }
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String getConnectedDeviceName() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getConnectedDeviceName, _data, _reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getConnectedDeviceName();
                    }
                    _reply.readException();
                    // readString returns null when the service wrote null.
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean initializePrinter() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_initializePrinter, _data, _reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().initializePrinter();
                    }
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int setPrinterDensity(int density) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // density is sent as given; the Proxy does not check its range.
                    _data.writeInt(density);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_setPrinterDensity, _data, _reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().setPrinterDensity(density);
                    }
                    _reply.readException();
                    // The service's int code comes back unchanged, for example 0 on success.
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int appendText(String left, String center, String right, int textSize, int textStyle) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Written in the order onTransact reads them, so adding or moving an argument
                    // means changing both sides together.
                    _data.writeString(left);
                    _data.writeString(center);
                    _data.writeString(right);
                    _data.writeInt(textSize);
                    _data.writeInt(textStyle);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_appendText, _data, _reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().appendText(left, center, right, textSize, textStyle);
                    }
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int appendImage(Bitmap image, int alignment) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The 1 or 0 ahead of the bitmap lets the Stub tell a null image from a
                    // present one; writeToParcel then writes the bitmap's data into the same
                    // parcel.
                    if (image != null) {
                        _data.writeInt(1);
                        image.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // alignment follows the bitmap's data, so the Stub must read the whole bitmap
                    // before it reaches alignment.
                    _data.writeInt(alignment);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_appendImage, _data, _reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().appendImage(image, alignment);
                    }
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int startPrint(OnPrintListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The listener's binder is what the service holds to report the result later;
                    // a null listener is sent as a null binder.
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    // Waits only for the service's 0 or refusal code; the final print result comes
                    // afterwards, on the listener.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_startPrint, _data, _reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().startPrint(listener);
                    }
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean deInitialize() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_deInitialize, _data, _reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().deInitialize();
                    }
                    _reply.readException();
                    // Any nonzero int reads as true.
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setConfig(Bundle config) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A Bundle gets the same 1 or 0 flag as the bitmap, and writeToParcel then
                    // writes its contents after the flag.
                    if (config != null) {
                        _data.writeInt(1);
                        config.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    boolean _status = mRemote.transact(Stub.TRANSACTION_setConfig, _data, _reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().setConfig(config);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * One static slot per interface in the process, shared by every Proxy of
             * IBluetoothPrinterService and read through getDefaultImpl.
             */
            public static IBluetoothPrinterService sDefaultImpl;
        }

        /**
         * The default implementation can be set only once and never to null. Later calls return
         * false.
         */
        public static boolean setDefaultImpl(IBluetoothPrinterService impl) {
            if (Proxy.sDefaultImpl == null && impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        /**
         * Returns null until setDefaultImpl succeeds, and then every Proxy method ignores a false
         * transact result.
         */
        public static IBluetoothPrinterService getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }

    /**
     * This fallback does nothing, returns null, 0 or false for every call and has no binder.
     */
    class Default implements IBluetoothPrinterService {

        /**
         * The register and unregister methods of Default keep nothing, so no events ever reach a
         * callback passed to them.
         */
        @Override
        public void registerCallback(IBluetoothPrinterCallback callback) throws RemoteException {
        }

        @Override
        public void unregisterCallback(IBluetoothPrinterCallback callback) throws RemoteException {
        }

        @Override
        public boolean isBluetoothAvailable() throws RemoteException {
            return false;
        }

        @Override
        public boolean isBluetoothEnabled() throws RemoteException {
            return false;
        }

        @Override
        public boolean startDiscovery() throws RemoteException {
            return false;
        }

        @Override
        public void stopDiscovery() throws RemoteException {
        }

        @Override
        public boolean connectToDevice(String address) throws RemoteException {
            return false;
        }

        @Override
        public void disconnect() throws RemoteException {
        }

        @Override
        public boolean isConnected() throws RemoteException {
            return false;
        }

        @Override
        public String getConnectedDeviceName() throws RemoteException {
            // Default reports no connected device name.
            return null;
        }

        @Override
        public boolean initializePrinter() throws RemoteException {
            return false;
        }

        @Override
        public int setPrinterDensity(int density) throws RemoteException {
            return 0;
        }

        @Override
        public int appendText(String left, String center, String right, int textSize, int textStyle) throws RemoteException {
            return 0;
        }

        @Override
        public int appendImage(Bitmap image, int alignment) throws RemoteException {
            return 0;
        }

        @Override
        public int startPrint(OnPrintListener listener) throws RemoteException {
            // Default never calls the listener, so no final result follows.
            return 0;
        }

        @Override
        public boolean deInitialize() throws RemoteException {
            return false;
        }

        @Override
        public void setConfig(Bundle config) throws RemoteException {
        }

        @Override
        public IBinder asBinder() {
            // With a null binder, writing Default into a parcel sends a null binder.
            return null;
        }
    }
}
