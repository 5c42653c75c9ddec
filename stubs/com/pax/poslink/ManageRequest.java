package com.pax.poslink;

/** Stand-in for the PAX POSLink SDK's manage request (printing here). */
public class ManageRequest {
    public int TransType = -1;
    public String PrintData = "";
    public String PrintCopy = "";

    public int ParseTransType(String name) { return Request.TRANS_TYPES.indexOf(name); }
}
