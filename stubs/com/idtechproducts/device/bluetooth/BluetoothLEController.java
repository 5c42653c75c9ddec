package com.idtechproducts.device.bluetooth;

import android.bluetooth.BluetoothDevice;

/** Stand-in for the IDTech SDK's Bluetooth LE controller: it keeps the reader device found by a scan. */
public class BluetoothLEController {
    private static BluetoothDevice device;

    public static void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
        device = bluetoothDevice;
    }

    public static BluetoothDevice getBluetoothDevice() {
        return device;
    }
}
