/*
 * STAND-IN, not part of the app: the terminal's YSDK device service (package com.dorvafen.ysdk,
 * action com.dorvafen.ysdk.service), because no terminal can be had here. It reports the
 * device's serial and service version, encodes QR codes with ZXing, and offers the same Bluetooth
 * printer (PrinterStandIn) through the YSDK printer interface.
 */
package stubs.device;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.RemoteException;

import com.dorvafen.yapi.device.bluetoothprinter.IBluetoothPrinterCallback;
import com.dorvafen.yapi.device.bluetoothprinter.IBluetoothPrinterService;
import com.dorvafen.yapi.device.printer.MultipleAppPrinter;
import com.dorvafen.yapi.device.printer.OnPrintListener;
import com.dorvafen.yapi.engine.DeviceServiceEngine;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.EnumMap;
import java.util.Map;

/**
 * Answers the device-service calls with fixed values or by handing them on: device info is a
 * bundle holding a fixed serial and service version, and QR bitmaps are encoded with ZXing into
 * opaque black and white ARGB pixels, with null for null or empty content, a size of zero or less,
 * or an encoding error. Each Bluetooth printer call goes straight to the shared printer core
 * passed to the constructor. Each registered callback is keyed by its binder, so unregistering the
 * same callback removes it, and its connection events are passed on without the address.
 */
final class YsdkServiceStandIn extends DeviceServiceEngine.Stub {
    static final String SERIAL = "Z80STANDIN0001";
    static final String SERVICE_VERSION = "6.05-standin";

    private final MultipleAppPrinter qrPrinter = new QrPrinter();
    private final IBluetoothPrinterService bluetoothPrinter;

    YsdkServiceStandIn(PrinterStandIn core) {
        bluetoothPrinter = new Printer(core);
    }

    @Override
    public Bundle getDevInfo() {
        Bundle info = new Bundle();
        info.putString("sn", SERIAL);
        info.putString("service_ver_name", SERVICE_VERSION);
        return info;
    }

    @Override
    public MultipleAppPrinter getMultipleAppPrinter() {
        return qrPrinter;
    }

    @Override
    public IBluetoothPrinterService getBluetoothPrinter() {
        return bluetoothPrinter;
    }

    private static final class QrPrinter extends MultipleAppPrinter.Stub {
        @Override
        public Bitmap generateQrBitmap(String content, int size, Bundle options) {
            if (content == null || content.isEmpty() || size <= 0) {
                return null;
            }
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.MARGIN, 1);
            BitMatrix matrix;
            try {
                matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size,
                        hints);
            } catch (WriterException | IllegalArgumentException error) {
                return null;
            }
            int[] pixels = new int[size * size];
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    pixels[y * size + x] = matrix.get(x, y) ? 0xff000000 : 0xffffffff;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, size, 0, 0, size, size);
            return bitmap;
        }
    }

    /** The YSDK printer interface: its connection event carries no address. */
    private static final class Printer extends IBluetoothPrinterService.Stub {
        private final PrinterStandIn core;

        Printer(PrinterStandIn core) {
            this.core = core;
        }

        @Override
        public void registerCallback(IBluetoothPrinterCallback callback) {
            if (callback == null) {
                return;
            }
            core.registerCallback(callback.asBinder(), new PrinterStandIn.Events() {
                @Override
                public void deviceFound(String name, String address, boolean paired)
                        throws RemoteException {
                    callback.onDeviceFound(name, address, paired);
                }

                @Override
                public void discoveryFinished() throws RemoteException {
                    callback.onDiscoveryFinished();
                }

                @Override
                public void connectionChanged(boolean connected, String name, String address)
                        throws RemoteException {
                    callback.onConnectionStateChanged(connected, name);
                }
            });
        }

        @Override
        public void unregisterCallback(IBluetoothPrinterCallback callback) {
            core.unregisterCallback(callback == null ? null : callback.asBinder());
        }

        @Override
        public boolean isBluetoothAvailable() {
            return core.isBluetoothAvailable();
        }

        @Override
        public boolean isBluetoothEnabled() {
            return core.isBluetoothEnabled();
        }

        @Override
        public boolean startDiscovery() {
            return core.startDiscovery();
        }

        @Override
        public void stopDiscovery() {
            core.stopDiscovery();
        }

        @Override
        public boolean connectToDevice(String address) {
            return core.connectToDevice(address);
        }

        @Override
        public void disconnect() {
            core.disconnect();
        }

        @Override
        public boolean isConnected() {
            return core.isConnected();
        }

        @Override
        public String getConnectedDeviceName() {
            return core.connectedDeviceName();
        }

        @Override
        public boolean initializePrinter() {
            return core.initializePrinter();
        }

        @Override
        public int setPrinterDensity(int density) {
            return core.setPrinterDensity(density);
        }

        @Override
        public int appendText(String left, String center, String right, int textSize,
                int textStyle) {
            return core.appendText(left, center, right, textSize, textStyle);
        }

        @Override
        public int appendImage(Bitmap image, int alignment) {
            return core.appendImage(image, alignment);
        }

        @Override
        public int startPrint(OnPrintListener listener) {
            return core.startPrint(result -> {
                try {
                    if (listener != null) {
                        listener.onPrintResult(result);
                    }
                } catch (RemoteException ignored) {
                    // The client is gone; the job printed all the same.
                }
            });
        }

        @Override
        public boolean deInitialize() {
            return core.deInitialize();
        }

        @Override
        public void setConfig(Bundle config) {
            core.setConfig(config);
        }
    }
}
