package com.idtechproducts.device;

/** Stand-in for the IDTech SDK's shared settings: the Bluetooth name or address to look for. */
public class Common {
    private static String bleDeviceName;

    public static void setBLEDeviceName(String name) {
        bleDeviceName = name;
    }

    public static String getBLEDeviceName() {
        return bleDeviceName;
    }
}
