package com.clearent.idtech.android.domain;

import java.util.List;

/** Stand-in for the Clearent SDK's payment request given to the reader. */
public class ClearentPaymentRequest {
    public double amount;
    public double amtOther;
    public int timeout;
    public List<Object> tags;

    public ClearentPaymentRequest(double amount) {
        this.amount = amount;
    }
}
