/*
 * Holds one payment request as mutable fields with defaults, so an instance can be created empty
 * and then filled. fromMap fills it from a string-keyed map such as decoded arguments. Numbers,
 * flags and text are typed, and missing entries fall back to zero, false or an empty string.
 */
package com.evvitor.posmobile.pax

data class PayRequest(
    var amount: Double = 0.0,
    var tenderType: String = "",
    var transType: String = "",
    var orderId: Int = 0,
    var partNo: String = "",
    var tipPrompt: Boolean = false,
    var posTipAmount: Double = 0.0,
    var token: String = "",
    var expDate: String = "",
    var cardType: String = "",
    var authHref: String = "",
    var hRefNum: String = "",
    var processor: String = "",
    var posRefNo: Int = 0,
    var doTokenRequest: Boolean = false,
    var allowPartial: Boolean = false,
    var allowDemoMode: Boolean = false,
    var terminalRefNum: String = ""
) {
    /**
     * Overwrites every field in place, so a key missing from the map resets that field to its
     * default rather than keeping its earlier value. Each "as T?" cast only defaults on an absent
     * key. A value of another type throws ClassCastException, for example an Int 5 under amount.
     */
    fun fromMap(map: Map<String, Any>) {
        amount = map["amount"] as Double? ?: 0.0
        tenderType = map["tenderType"] as String? ?: ""
        transType = map["transType"] as String? ?: ""
        orderId = map["orderId"] as Int? ?: 0
        partNo = map["partNo"] as String? ?: ""
        tipPrompt = map["tipPrompt"] as Boolean? ?: false
        posTipAmount = map["posTipAmount"] as Double? ?: 0.0
        token = map["token"] as String? ?: ""
        expDate = map["expDate"] as String? ?: ""
        cardType = map["cardType"] as String? ?: ""
        authHref = map["authHref"] as String? ?: ""
        hRefNum = map["hRefNum"] as String? ?: ""
        processor = map["processor"] as String? ?: ""
        posRefNo = map["posRefNo"] as Int? ?: 0
        doTokenRequest = map["doTokenRequest"] as Boolean? ?: false
        allowPartial = map["allowPartial"] as Boolean? ?: false
        allowDemoMode = map["allowDemoMode"] as Boolean? ?: false
        // Unlike every other key here, this one is snake_case, terminal_ref_num, not the property
        // name.
        terminalRefNum = map["terminal_ref_num"] as String? ?: ""
    }
}
