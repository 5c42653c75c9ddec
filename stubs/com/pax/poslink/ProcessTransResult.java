package com.pax.poslink;

/** Stand-in for the PAX POSLink SDK's outcome of ProcessTrans. */
public class ProcessTransResult {
    public enum ProcessTransResultCode { OK, TimeOut, ERROR }

    public ProcessTransResultCode Code;
    public String Msg = "";

    ProcessTransResult(ProcessTransResultCode code, String msg) {
        Code = code;
        Msg = msg;
    }
}
