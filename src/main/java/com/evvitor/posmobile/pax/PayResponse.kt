/*
 * Holds the outcome of a card payment as mutable fields. Each field has an empty-string, zero or
 * false default, so a caller can set only the fields it has. The whole object can then be
 * flattened through toMap into a string-keyed map.
 */
package com.evvitor.posmobile.pax

data class PayResponse(
    var result: String = "",
    var message: String = "",
    var amount: Double = 0.0,
    var card_type: String = "",
    var host_code: String = "",
    var digits: String = "",
    var ref_num: String = "",
    var auth_code: String = "",
    var card_name: String = "",
    var device_id: String = "",
    var additional: String = "",
    var batchNum: String = "",
    var tip_amount: Double = 0.0,
    var cashback: Double = 0.0,
    var fee: Double = 0.0,
    var is_partial: Boolean = false,
    var token: String = "",
    var href: String = "",
    var expdate: String = "",
    var applab: String = "",
) {
    /**
     * Keys follow the property names with two exceptions: batchNum is written as "batch_num" and
     * is_partial as "isPartial". Consumers of the map must use those spellings.
     */
    fun toMap(): Map<String, Any> =
        mapOf(
            "result" to result,
            "message" to message,
            "amount" to amount,
            "card_type" to card_type,
            "host_code" to host_code,
            "digits" to digits,
            "ref_num" to ref_num,
            "auth_code" to auth_code,
            "card_name" to card_name,
            "device_id" to device_id,
            "additional" to additional,
            "batch_num" to batchNum,
            "tip_amount" to tip_amount,
            "cashback" to cashback,
            "fee" to fee,
            "isPartial" to is_partial,
            "token" to token,
            "href" to href,
            "expdate" to expdate,
            "applab" to applab,
        )
}
