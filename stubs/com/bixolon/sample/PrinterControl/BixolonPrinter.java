package com.bixolon.sample.PrinterControl;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the Bixolon printer control and the printer (a device) behind it: it opens when it
 * is given an address that no other connection holds open, and says what it printed, that it cut
 * the paper and that the drawer opened. Out of paper, it prints nothing.
 */
public class BixolonPrinter {
    public static final int ALIGNMENT_LEFT = 0;
    /** What the printer was asked and did, in order. */
    public static final List<String> events = new ArrayList<>();
    public static boolean paperOut = false;
    private static final Set<String> held = new HashSet<>();

    private String address;

    public BixolonPrinter(Context context) {
    }

    public boolean printerOpen(int portType, String model, String address, boolean checkStatus) {
        this.address = address == null || address.isEmpty() || !held.add(address) ? null : address;
        return this.address != null;
    }

    public boolean printText(String text, int alignment, int attribute, int size) {
        return !paperOut && say("printed: " + text);
    }

    public boolean cutPaper() {
        return say("paper cut");
    }

    public boolean drawerOpen() {
        return say("drawer opened");
    }

    public void printerClose() {
        held.remove(address);
        address = null;
    }

    private boolean say(String event) {
        if (address == null) return false;
        events.add(address + " " + event);
        System.out.println("[Bixolon " + address + "] " + event);
        return true;
    }
}
