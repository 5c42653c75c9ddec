package com.pax.poslink;

/** Stand-in for the PAX POSLink SDK's manage response. */
public class ManageResponse {
    public String ResultCode = "";
    public String ResultTxt = "";
}
