/*
 * Holds one order line's price, quantity, tax, discount, reward, return and print state in mutable
 * fields, and converts it to and from org.json objects and a plain map. fromJSON overwrites this
 * instance from a JSONObject and returns it, so it can be chained after the constructor. toJSON
 * builds a fresh JSONObject from the current fields. fromMap overwrites fields from a map and
 * returns nothing. Defaults differ between paths: a missing print becomes true in fromJSON but
 * false in fromMap, and a missing qty becomes 1.0 in fromMap but 0.0 in the constructor.
 */
package com.evvitor.posmobile

import org.json.JSONException
import org.json.JSONObject

/**
 * Every property is a constructor var, so equals, hashCode and copy compare or copy all of them,
 * including transient ones such as selected and print_result.
 */
data class Orderline(
    var id: Int = 0,
    var name: String = "",
    var guid: String = "",
    var discount: Double = 0.0,
    var discount_type: Int = 0,
    var discount_value: Double = 0.0,
    var discount_reason: String? = null,
    var price : Double = 0.0,
    var custom_price : Double? = null,
    var cost : Double = 0.0,
    var qty : Double = 0.0,
    var sku: String = "",
    var subtotal : Double = 0.0,
    var tax : Double = 0.0,
    var tax_percentage : Double = 0.0,
    var tax_class_type : Int = 0,
    var tax_class_id : Int = 0,
    var total : Double = 0.0,
    var tax_rounding_diff : Double = 0.0,
    var discount_rounding_diff : Double = 0.0,
    var product_id : Int = 0,
    var enable_custom_price : Boolean? = false,
    var category_id : Int? = 0,
    var warehouse_id : Int? = null,
    var gcno : String = "",
    var reward_gcno : String? = null,
    var reward_amount : Double? = 0.0,
    var reward_id : Int? = null,
    var note : String = "",
    var returned : Double = 0.0,
    var refunded : Double = 0.0,
    var order_id : Int = 0,
    var selected: Boolean? = null,
    var print: Boolean = true,
    var print_result: String = "",
    var printer_ids: String = "",
    var parent_id: Int? = null,
    var pricerule_id: Int? = null,
    var pricerule_discount: Double = 0.0,
    var cartrule_id: Int? = null,
    var cartrule_discount: Double = 0.0,
    var invoice_id: Int? = null,
    var additional : String = "",
    var tax_params: String = ""
)
{
    /**
     * Keys read with get* (id, name, price, qty, subtotal, tax, tax_percentage, tax_class_type,
     * total, product_id, order_id) throw JSONException when missing or not convertible, and the
     * fields assigned before the failure stay changed. The remaining keys are read with opt* and
     * their defaults.
     */
    @Throws(JSONException::class)
    fun fromJSON(obj: JSONObject): Orderline
    {
        id = obj.getInt("id")
        guid = obj.optStringNotNull("guid", "")
        name = obj.getString("name")
        discount = obj.optDouble("discount", 0.0)
        discount_value = obj.optDouble("discount_value", 0.0)
        // With no fallback given, optInt yields 0 when the key is missing or not numeric.
        discount_type = obj.optInt("discount_type")
        discount_reason = obj.optStringNotNull("discount_reason", "")
        price = obj.getDouble("price")
        cost = obj.optDouble("cost", 0.0)
        qty = obj.getDouble("qty")
        sku = obj.optStringNotNull("sku", "")
        subtotal = obj.getDouble("subtotal")
        tax = obj.getDouble("tax")
        tax_rounding_diff = obj.optDouble("tax_rounding_diff", 0.0)
        discount_rounding_diff = obj.optDouble("discount_rounding_diff", 0.0)
        tax_percentage = obj.getDouble("tax_percentage")
        tax_class_type = obj.getInt("tax_class_type")
        tax_class_id = obj.optInt("tax_class_id", 0) // Optional.
        total = obj.getDouble("total")
        product_id = obj.getInt("product_id")
        category_id = obj.optIntOrNull("category_id")
        warehouse_id = obj.optIntOrNull("warehouse_id")
        gcno = obj.optStringNotNull("gcno", "") // Optional.
        returned = obj.optDouble("returned", 0.0)
        refunded = obj.optDouble("refunded", 0.0)
        order_id = obj.getInt("order_id")
        print_result = obj.optStringNotNull("print_result", "")
        // A missing key leaves printing on, matching the constructor default.
        print = obj.optBoolean("print", true)
        printer_ids = obj.optStringNotNull("printer_ids", "")
        parent_id = obj.optIntOrNull("parent_id")
        reward_id = obj.optIntOrNull("reward_id") // Optional.
        reward_amount = obj.optDoubleOrNull("reward_amount") // Optional.
        reward_gcno = obj.optStringNotNull("reward_gcno", "") // Optional.
        note = obj.optStringNotNull("note", "") // Optional.
        pricerule_id = obj.optIntOrNull("pricerule_id")
        pricerule_discount = obj.optDouble("pricerule_discount", 0.0)
        additional = obj.optStringNotNull("additional", "") // Optional.
        tax_params = obj.optStringNotNull("tax_params", "") // Optional.
        invoice_id = obj.optIntOrNull("invoice_id") // Optional.

        // Fields not read above (custom_price, enable_custom_price, selected, cartrule_id,
        // cartrule_discount) keep whatever they held before the call.
        return this
    }

    /**
     * JSONObject.put with a null value removes or skips the key, so null nullable fields such as
     * discount_reason, category_id or invoice_id are absent from the output. put also throws for
     * NaN or infinite doubles.
     */
    @Throws(JSONException::class)
    fun toJSON(): JSONObject
    {
        val obj = JSONObject()
        obj.put("id", id)
        obj.put("guid", guid)
        obj.put("name", name)
        obj.put("discount", discount)
        obj.put("discount_value", discount_value)
        obj.put("discount_type", discount_type)
        obj.put("discount_reason", discount_reason)
        obj.put("price", price)
        obj.put("cost", cost)
        obj.put("qty", qty)
        obj.put("sku", sku)
        obj.put("subtotal", subtotal)
        obj.put("tax", tax)
        obj.put("tax_rounding_diff", tax_rounding_diff)
        obj.put("discount_rounding_diff", discount_rounding_diff)
        obj.put("tax_percentage", tax_percentage)
        obj.put("tax_class_type", tax_class_type)
        obj.put("tax_class_id", tax_class_id)
        obj.put("total", total)
        obj.put("product_id", product_id)
        obj.put("category_id", category_id)
        obj.put("warehouse_id", warehouse_id)
        obj.put("gcno", gcno)
        obj.put("reward_gcno", reward_gcno)
        obj.put("reward_amount", reward_amount)
        obj.put("reward_id", reward_id)
        obj.put("note", note)
        obj.put("returned", returned)
        obj.put("refunded", refunded)
        obj.put("order_id", order_id)
        obj.put("print", print)
        obj.put("print_result", print_result)
        obj.put("printer_ids", printer_ids)
        obj.put("parent_id", parent_id)
        obj.put("pricerule_id", pricerule_id)
        obj.put("pricerule_discount", pricerule_discount)
        // additional and tax_params are always sent empty
        obj.put("additional", "")
        // Because of this, a round trip through fromJSON yields empty additional and tax_params
        // whatever this instance held.
        obj.put("tax_params", "")
        obj.put("invoice_id", invoice_id)

        return obj
    }

    /**
     * Each value is cast with as, so a key present with another boxed type fails instead of
     * converting. For example, an Int 5 stored under "price" throws ClassCastException. id, guid
     * and name are cast to non-null types and throw when the key is missing.
     */
    fun fromMap(map: Map<String, Any>)
    {
        id = map["id"] as Int
        guid = map["guid"] as String
        name = map["name"] as String
        discount = map["discount"] as Double? ?: 0.0
        discount_value = map["discount_value"] as Double? ?: 0.0
        // A missing discount_type becomes 1 here, while the constructor gives 0.
        discount_type = map["discount_type"] as Int? ?: 1
        discount_reason = map["discount_reason"] as String?
        price = map["price"] as Double? ?: 0.0
        cost = map["cost"] as Double? ?: 0.0
        // A missing qty means one unit here. The constructor default is 0.0.
        qty = map["qty"] as Double? ?: 1.0
        sku = map["sku"] as String? ?: ""
        subtotal = map["subtotal"] as Double? ?: 0.0
        tax = map["tax"] as Double? ?: 0.0
        tax_rounding_diff = map["tax_rounding_diff"] as Double? ?: 0.0
        discount_rounding_diff = map["discount_rounding_diff"] as Double? ?: 0.0
        tax_percentage = map["tax_percentage"] as Double? ?: 0.0
        tax_class_type = map["tax_class_type"] as Int? ?: 1
        // A missing tax_class_id becomes 1 here, but 0 in fromJSON.
        tax_class_id = map["tax_class_id"] as Int? ?: 1
        total = map["total"] as Double? ?: 0.0
        product_id = map["product_id"] as Int? ?: 0
        category_id = map["category_id"] as Int?
        warehouse_id = map["warehouse_id"] as Int?
        gcno = map["gcno"] as String? ?: "" // Optional.
        // reward_gcno, reward_amount and reward_id stay null when absent, unlike fromJSON's string
        // default for reward_gcno.
        reward_gcno = map["reward_gcno"] as String?
        reward_amount = map["reward_amount"] as Double?
        reward_id = map["reward_id"] as Int?
        note = map["note"] as String? ?: ""
        returned = map["returned"] as Double? ?: 0.0
        refunded = map["refunded"] as Double? ?: 0.0
        order_id = map["order_id"] as Int? ?: 0
        // Printing defaults off here, the opposite of fromJSON and the constructor.
        print = map["print"] as Boolean? ?: false
        print_result = map["print_result"] as String? ?: ""
        printer_ids = map["printer_ids"] as String? ?: ""
        // parent_id and pricerule_id become 0 rather than null when missing, unlike category_id
        // and warehouse_id above.
        parent_id = map["parent_id"] as Int? ?: 0
        pricerule_id = map["pricerule_id"] as Int? ?: 0
        // additional, tax_params, invoice_id and the cart-rule and custom-price fields are not
        // assigned, so they keep their previous values.
        pricerule_discount = map["pricerule_discount"] as Double? ?: 0.0
    }
}
