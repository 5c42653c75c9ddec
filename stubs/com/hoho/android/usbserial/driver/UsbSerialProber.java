package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for usb-serial-for-android's prober: a CDC ACM driver with one port for each of the
 * UsbManager's devices. The port sets the line coding with a class request, and writes and reads
 * through the connection's bulk transfers on the device's first interface, within the timeout given.
 */
public class UsbSerialProber {
    private static final UsbSerialProber DEFAULT = new UsbSerialProber();

    public static UsbSerialProber getDefaultProber() {
        return DEFAULT;
    }

    /**
     * Every device in the UsbManager's list gets a driver here, whatever its vendor and product
     * IDs. The library's default prober gives drivers only to devices that its probe table knows.
     */
    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
        List<UsbSerialDriver> drivers = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            Port port = new Port();
            List<UsbSerialPort> ports = Collections.singletonList(port);
            drivers.add(new UsbSerialDriver() {
                public UsbDevice getDevice() { return device; }
                public List<UsbSerialPort> getPorts() { return ports; }
            });
            port.device = device;
        }
        return drivers;
    }

    private static class Port implements UsbSerialPort {
        UsbDevice device;
        private UsbDeviceConnection connection;
        private UsbInterface usbInterface;
        private UsbEndpoint in, out;

        public void open(UsbDeviceConnection connection) throws IOException {
            if (device.getInterfaceCount() == 0) throw new IOException("No interface");
            usbInterface = device.getInterface(0);
            for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(i);
                if (endpoint.getDirection() == android.hardware.usb.UsbConstants.USB_DIR_IN) in = endpoint; else out = endpoint;
            }
            if (in == null || out == null || !connection.claimInterface(usbInterface, true)) {
                throw new IOException("Could not claim the serial interface");
            }
            this.connection = connection;
        }

        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            byte[] lineCoding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                    (byte) (stopBits == STOPBITS_1 ? 0 : 2), (byte) parity, (byte) dataBits};
            // SET_LINE_CODING, a class request to the interface.
            if (connection.controlTransfer(0x21, 0x20, 0, usbInterface.getId(), lineCoding, lineCoding.length, 5000) < 0) {
                throw new IOException("Setting the line coding failed");
            }
        }

        public void write(byte[] src, int timeout) throws IOException {
            if (connection.bulkTransfer(out, src, src.length, timeout) < src.length) throw new IOException("Write failed");
        }

        public int read(byte[] dest, int timeout) throws IOException {
            return Math.max(0, connection.bulkTransfer(in, dest, dest.length, timeout));
        }

        public boolean purgeHwBuffers(boolean purgeWriteBuffers, boolean purgeReadBuffers) {
            return false;
        }

        public void close() {
            connection.releaseInterface(usbInterface);
            connection.close();
        }
    }
}
