package com.pax.poslink;

/** Stand-in for the PAX POSLink SDK's batch response. */
public class BatchResponse {
    public String ResultCode = "";
    public String ResultTxt = "";
}
