package com.pax.poslink.poslink;

import android.content.Context;

import com.pax.poslink.PosLink;

/** Stand-in for the PAX POSLink SDK's factory: gives a PosLink bound to the simulated terminal. */
public class POSLinkCreator {
    public static PosLink createPoslink(Context context) {
        return new PosLink(context);
    }
}
