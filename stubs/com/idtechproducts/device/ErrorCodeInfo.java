package com.idtechproducts.device;

/** Stand-in for the IDTech SDK's response codes and their text, as the stand-in reader gives them. */
public class ErrorCodeInfo {
    public static final int SUCCESS = 0;
    public static final int NOT_CONNECTED = 0xFF01;
    public static final int TRANSACTION_TIMEOUT = 0xFF02;
    public static final int BUSY = 0xFF03;

    public static String getErrorCodeDescription(int code) {
        switch (code) {
            case SUCCESS: return "Success";
            case NOT_CONNECTED: return "Device is not connected";
            case TRANSACTION_TIMEOUT: return "Timeout: no card was presented";
            case BUSY: return "A transaction is already running";
            default: return "Unknown error " + code;
        }
    }
}
