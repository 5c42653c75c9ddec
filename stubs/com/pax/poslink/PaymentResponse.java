package com.pax.poslink;

/** Stand-in for the PAX POSLink SDK's payment response, filled by the simulated terminal. */
public class PaymentResponse {
    public String ResultCode = "";
    public String ResultTxt = "";
    public String ApprovedAmount = "";
    public String CardType = "";
    public String HostCode = "";
    public String BogusAccountNum = "";
    public String RefNum = "";
    public String AuthCode = "";
    public String ExtData = "";
}
