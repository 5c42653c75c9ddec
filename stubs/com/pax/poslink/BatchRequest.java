package com.pax.poslink;

/** Stand-in for the PAX POSLink SDK's batch request. */
public class BatchRequest {
    public int TransType = -1;
    public int EDCType = -1;

    public int ParseTransType(String name) { return Request.TRANS_TYPES.indexOf(name); }
    public int ParseEDCType(String name) { return Request.TENDER_TYPES.indexOf(name); }
}
