package com.zebra.scannercontrol;

/** Stand-in for the Zebra scanner SDK's definitions: the events (one bit each), modes and opcodes used. */
public class DCSSDKDefs {
    public enum DCSSDK_EVENT {
        DCSSDK_EVENT_BARCODE(1),
        DCSSDK_EVENT_IMAGE(2),
        DCSSDK_EVENT_VIDEO(4),
        DCSSDK_EVENT_BINARY_DATA(8),
        DCSSDK_EVENT_SCANNER_APPEARANCE(16),
        DCSSDK_EVENT_SCANNER_DISAPPEARANCE(32),
        DCSSDK_EVENT_SESSION_ESTABLISHMENT(64),
        DCSSDK_EVENT_SESSION_TERMINATION(128);

        public final int value;

        DCSSDK_EVENT(int value) {
            this.value = value;
        }
    }

    public enum DCSSDK_MODE { DCSSDK_OPMODE_SNAPI }

    public enum DCSSDK_COMMAND_OPCODE { DCSSDK_READ_WEIGHT }
}
