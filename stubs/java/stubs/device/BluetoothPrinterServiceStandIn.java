/*
 * STAND-IN, not part of the app: the vendor's standalone Bluetooth printer service (package and
 * action com.dorvafen.bluetoothprinter.service), because it cannot be had here. Its binder is the
 * btprint DeviceServiceEngine whose printer passes every call to the shared PrinterStandIn.
 */
package stubs.device;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.RemoteException;

import com.dorvafen.btprint.device.DeviceServiceEngine;
import com.dorvafen.btprint.device.bluetoothprinter.IBluetoothPrinterCallback;
import com.dorvafen.btprint.device.bluetoothprinter.IBluetoothPrinterService;
import com.dorvafen.btprint.device.bluetoothprinter.OnPrintListener;

final class BluetoothPrinterServiceStandIn extends DeviceServiceEngine.Stub {
    private final IBluetoothPrinterService printer;

    BluetoothPrinterServiceStandIn(PrinterStandIn core) {
        printer = new Printer(core);
    }

    @Override
    public IBluetoothPrinterService getBluetoothPrinter() {
        return printer;
    }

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
                    callback.onConnectionStateChanged(connected, name, address);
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
        public String getConnectedDeviceAddress() {
            return core.connectedDeviceAddress();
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
