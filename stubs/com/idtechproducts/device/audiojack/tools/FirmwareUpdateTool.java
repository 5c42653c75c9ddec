package com.idtechproducts.device.audiojack.tools;

import android.content.Context;

/** Stand-in for the IDTech SDK's firmware update tool; nothing here starts an update. */
public class FirmwareUpdateTool {
    public FirmwareUpdateTool(FirmwareUpdateToolMsg callback, Context context) {
    }
}
