package com.pax.poslink.peripheries;

import android.content.Context;

import com.pax.poslink.PosLink;

/** Stand-in for the PAX terminal's cash drawer (a device): it says that it opened. */
public class POSLinkCashDrawer {
    private static POSLinkCashDrawer instance;

    public static POSLinkCashDrawer getInstance(Context context) {
        if (instance == null) instance = new POSLinkCashDrawer();
        return instance;
    }

    public ProcessResult open() {
        PosLink.say("drawer opened");
        return new ProcessResult("OK");
    }
}
