package com.pax.poslink;

/** Stand-in for the PAX POSLink SDK's report response, filled by the simulated terminal. */
public class ReportResponse extends PaymentResponse {
}
