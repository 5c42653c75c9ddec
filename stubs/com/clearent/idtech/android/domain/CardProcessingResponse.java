package com.clearent.idtech.android.domain;

/** Stand-in for the Clearent SDK's card processing outcome; its text is its code. */
public class CardProcessingResponse {
    private final String code;

    public CardProcessingResponse(String code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return code;
    }
}
