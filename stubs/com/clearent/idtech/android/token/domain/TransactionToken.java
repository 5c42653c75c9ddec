package com.clearent.idtech.android.token.domain;

/** Stand-in for the Clearent SDK's card token: the token and the card's last four digits. */
public class TransactionToken {
    private final String transactionToken;
    private final String lastFour;

    public TransactionToken(String transactionToken, String lastFour) {
        this.transactionToken = transactionToken;
        this.lastFour = lastFour;
    }

    public String getTransactionToken() {
        return transactionToken;
    }

    public String getLastFour() {
        return lastFour;
    }
}
