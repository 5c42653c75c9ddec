package com.pax.poslink;

/** Stand-in for the PAX POSLink SDK's payment request. */
public class PaymentRequest {
    public int TenderType = -1;
    public int TransType = -1;
    public String Amount = "";
    public String TipAmt = "";
    public String OrigRefNum = "";
    public String ECRRefNum = "";
    public String ExtData = "";

    public int ParseTenderType(String name) { return Request.TENDER_TYPES.indexOf(name); }
    public int ParseTransType(String name) { return Request.TRANS_TYPES.indexOf(name); }
}
