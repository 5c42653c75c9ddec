package com.pax.poslink;

import android.content.Context;

/** Stand-in for the PAX POSLink SDK's start-up call; the simulated terminal needs no set-up. */
public class POSLinkAndroid {
    public static void init(Context context) {
    }
}
