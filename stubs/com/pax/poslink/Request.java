package com.pax.poslink;

import java.util.Arrays;
import java.util.List;

/**
 * Part of the PAX POSLink stand-in: the names behind the request codes. A Parse call gives the
 * name's place in its list, -1 for an unknown name.
 */
class Request {
    static final List<String> TRANS_TYPES = Arrays.asList("SALE", "AUTH", "POSTAUTH", "VOID", "ADJUST", "RETURN",
            "LOCALDETAILREPORT", "BATCHCLOSE", "PRINTER");
    static final List<String> TENDER_TYPES = Arrays.asList("CREDIT", "DEBIT", "CHECK", "EBT_FOODSTAMP",
            "EBT_CASHBENEFIT", "GIFT", "LOYALTY", "CASH", "EBT", "ALL");
    static final List<String> CARD_TYPES = Arrays.asList("", "VISA", "MASTERCARD", "AMEX", "DISCOVER");

    static String name(List<String> names, int code) {
        return code >= 0 && code < names.size() ? names.get(code) : "";
    }
}
