package com.idtechproducts.device;

/** Stand-in for the IDTech SDK's reader information: the two reader types the app names. */
public class ReaderInfo {
    public enum DEVICE_TYPE { DEVICE_VP3300_AJ, DEVICE_VP3300_BT }
}
