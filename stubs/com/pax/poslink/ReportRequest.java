package com.pax.poslink;

/** Stand-in for the PAX POSLink SDK's report request. */
public class ReportRequest {
    public int TransType = -1;
    public int EDCType = -1;
    public String ECRRefNum = "";

    public int ParseTransType(String name) { return Request.TRANS_TYPES.indexOf(name); }
    public int ParseEDCType(String name) { return Request.TENDER_TYPES.indexOf(name); }
    public int ParseCardType(String name) { return Request.CARD_TYPES.indexOf(name.toUpperCase()); }
}
