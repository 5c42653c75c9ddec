package com.zebra.scannercontrol;

/** Stand-in for the Zebra scanner SDK's scanner description. */
public class DCSScannerInfo {
    private final int scannerID;
    private final String scannerName;

    public DCSScannerInfo(int scannerID, String scannerName) {
        this.scannerID = scannerID;
        this.scannerName = scannerName;
    }

    public int getScannerID() {
        return scannerID;
    }
}
