package com.pax.poslink;

/** Stand-in for the PAX POSLink SDK's log settings; the simulated terminal writes no log file. */
public class LogSetting {
    public static void setOutputPath(String path) {
    }

    public static void setLogFileName(String name) {
    }
}
