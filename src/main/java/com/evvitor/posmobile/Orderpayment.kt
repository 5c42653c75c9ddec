/*
 * Holds one payment on an order, including card details and tip and cashback figures, as mutable
 * fields with empty or zero defaults. fromJSON fills an existing instance from a JSON object and
 * returns it, toJSON builds a new JSON object under the same keys, and fromMap fills only the
 * identifiers, method, name, amount and change from a map, leaving other fields as they were.
 */
package com.evvitor.posmobile

import org.json.JSONObject

data class Orderpayment(
        var id: Int = 0,


        var amount: Double = 0.0,
        var change: Double  = 0.0,

        var refunded: Double  = 0.0,
        var tax_refunded: Double  = 0.0,
        var method_code: String = "",
        var name: String = "",

        // CC info
        var card_type: String = "",
        var host_code: String = "",
        var digits: String = "",
        var ref_num: String = "",
        var auth_code: String = "",
        var card_name: String = "",
        var device_id: String = "",

        // TIP & cashback Info
        var additional: String = "",
        var tip_amount: Double = 0.0,
        var adjusted: Double = 0.0,
        var cashback: Double = 0.0,
        var total_paid: Double = 0.0,
        var order_id: Int? = null) {

        /**
         * Overwrites every field in place; id, name, amount and method_code use get calls, which
         * throw JSONException when the key is missing, while the rest fall back to empty or zero
         * defaults.
         */
        fun fromJSON(oPayment: JSONObject): Orderpayment {
                id = oPayment.getInt("id")

                name = oPayment.getString("name")
                amount = oPayment.getDouble("amount")
                change = oPayment.optDouble("change", 0.0)
                refunded = oPayment.optDouble("refunded", 0.0)
                tax_refunded = oPayment.optDouble("tax_refunded", 0.0)
                method_code = oPayment.getString("method_code")

                card_type = oPayment.optStringNotNull("card_type", "")
                host_code = oPayment.optStringNotNull("host_code", "")
                digits = oPayment.optStringNotNull("digits", "")
                ref_num = oPayment.optStringNotNull("ref_num", "")
                auth_code = oPayment.optStringNotNull("auth_code", "")
                card_name = oPayment.optStringNotNull("card_name", "")
                device_id = oPayment.optStringNotNull("device_id", "")
                additional = oPayment.optStringNotNull("additional", "")

                tip_amount = oPayment.optDouble("tip_amount", 0.0)
                adjusted = oPayment.optDouble("adjusted", 0.0)
                cashback = oPayment.optDouble("cashback", 0.0)
                total_paid = oPayment.optDouble("total_paid", 0.0)
                order_id = oPayment.optIntOrNull("order_id")
                // Returning the receiver lets callers write Orderpayment().fromJSON(obj) in one
                // expression.
                return this

        }

        /**
         * Putting a null order_id removes the key in org.json, so the output omits order_id
         * instead of storing a null value.
         */
        fun toJSON(): JSONObject {

                val oPayment = JSONObject()

                oPayment.put("id", id)

                oPayment.put("name", name)
                oPayment.put("amount", amount)
                oPayment.put("change", change)
                oPayment.put("refunded", refunded)
                oPayment.put("tax_refunded", tax_refunded)
                oPayment.put("method_code", method_code)

                oPayment.put("card_type", card_type)
                oPayment.put("host_code", host_code)
                oPayment.put("digits", digits)
                oPayment.put("ref_num", ref_num)
                oPayment.put("auth_code", auth_code)
                oPayment.put("card_name", card_name)
                oPayment.put("device_id", device_id)


                oPayment.put("tip_amount", tip_amount)
                oPayment.put("adjusted", adjusted)
                oPayment.put("cashback", cashback)
                oPayment.put("total_paid", total_paid)

                oPayment.put("order_id", order_id)
                oPayment.put("additional", additional)

                return oPayment
        }

        /**
         * id, order_id, method_code and name must be present with exactly these types or the cast
         * throws; amount and change become 0.0 only when absent or null, and a value of another
         * numeric type such as Int still throws.
         */
        fun fromMap(map: Map<String, Any>) {
                id = map["id"] as Int
                order_id = map["order_id"] as Int
                method_code = map["method_code"] as String
                name = map["name"] as String
                amount = map["amount"] as Double? ?: 0.0
                change = map["change"] as Double? ?: 0.0
        }

}
