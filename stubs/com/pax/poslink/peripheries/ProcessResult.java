package com.pax.poslink.peripheries;

/** Stand-in for the PAX POSLink SDK's outcome of a printer or drawer call. */
public class ProcessResult {
    private final String message;

    public ProcessResult(String message) {
        this.message = message;
    }
}
