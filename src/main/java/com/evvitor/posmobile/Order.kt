/*
 * Order is a mutable record of one sale that moves between org.json objects (fromJSON, toJSON) and
 * Flutter channel maps (fromMap, and the smaller toMap). The three extension functions give
 * fromJSON its lenient reads by turning JSON nulls and sentinel values into fallbacks. The
 * additional field holds a JSON object as text. Each getAdditional or setAdditional call parses
 * that text afresh, reads or changes entries, and writes the text back, so the string is the only
 * store.
 */
package com.evvitor.posmobile

import org.json.JSONException
import org.json.JSONObject

/**
 * optString renders a JSON null as the text "null", so that value, like a missing key, becomes
 * fallback; a real string "null" is replaced too. Example: {"note":null} with fallback "" gives
 * "".
 */
fun JSONObject.optStringNotNull(name:String, fallback:String):String{
    var v = optString(name, fallback)
    if ( v == "null" ) {
        v = fallback;
    }
    return v
}

/**
 * -1 marks a missing or non-numeric value, so a stored -1 also yields fallback. optInt coerces
 * numeric strings and truncates doubles. Example: {"a":"7"} gives 7, {"a":2.9} gives 2, and
 * {"a":-1} gives null by default.
 */
fun JSONObject.optIntOrNull(name:String, fallback:Int?=null):Int? {
    var v:Int? = optInt(name, -1)
    if ( v == -1 ) {
        v = fallback
    }
    return v
}

/**
 * Same sentinel rule with doubles: a stored -1.0 returns fallback, and a numeric string such as
 * "2.5" is parsed.
 */
fun JSONObject.optDoubleOrNull(name:String, fallback:Double?=null):Double? {
    var v:Double? = optDouble(name, -1.0)
    if ( v == -1.0 ) {
        v = fallback
    }
    return v
}

/**
 * The defaults let an empty Order() serve as the receiver for fromJSON or fromMap, which overwrite
 * its fields in place and return it.
 */
data class Order(
        var id: Int = 0,
        var all_tax_rates: String = "",
        var discount: Double = 0.0,
        var discount_qty: Double = 0.0,
        var subtotal: Double = 0.0,
        var tax: Double = 0.0,
        var tax_rounding_diff: Double = 0.0,
        var total: Double = 0.0,
        var cash_total: Double? = 0.0,
        var modifiers_total: Double = 0.0,
        var reward_total: Double = 0.0,
        var status: String = "",
        var customer_name: String? = null,
        var customer_id: Int? = null,
        var customer_guid: String? = null,
        var customer_group: Int? = null,
        var location_name: String = "",
        var location_id: Int = 0,
        var employee_name: String = "",
        var employee_id: Int? = 0,
        var shift_id: Int = 0,
        var reservation_id: Int? = null,
        var pos_id: Int? = 0,
        var screen_name: String = "",
        var table_no: String = "",
        var label: String = "",
        var note: String = "",
        var guid: String = "",
        var selected: Boolean? = null,
        var sync: Boolean = false,
        var dbkey: String = "",
        var order_type: String = "",
        var invoice_id: Int? = null,
        var additional: String = "",
        var last_update: String = "",
        var pricerule_ids: String = "",
        var pricerule_discount: Double = 0.0,
        var device_id: String = ""
) {
    /**
     * Only id and guid are required: getInt and getString throw JSONException when they are
     * absent, while other keys fall back to defaults. Fields not read here, such as cash_total,
     * keep the receiver's values.
     */
    @Throws(JSONException::class)
    fun fromJSON(obj: JSONObject): Order {
        id = obj.getInt("id")
        all_tax_rates = obj.optStringNotNull("all_tax_rates", "")
        discount = obj.optDouble("discount", 0.0)
        discount_qty = obj.optDouble("discount_qty", 0.0)
        reward_total = obj.optDouble("reward_total", 0.0)
        subtotal = obj.optDouble("subtotal", 0.0)
        tax = obj.optDouble("tax", 0.0)
        tax_rounding_diff = obj.optDouble("tax_rounding_diff", 0.0)
        total = obj.optDouble("total", 0.0)
        status = obj.optStringNotNull("status", "new")
        customer_name = obj.optStringNotNull("customer_name","")
        customer_id = obj.optIntOrNull("customer_id")
        // a customer id of 0 means no customer
        if (customer_id == 0) customer_id = null
        customer_guid = obj.optStringNotNull("customer_guid","")
        customer_group = obj.optIntOrNull("customer_group",null)
        location_name = obj.optStringNotNull("location_name","")
        // optInt with no fallback gives 0 for an absent key, so location_id, employee_id, pos_id
        // and shift_id become 0, not null.
        location_id = obj.optInt("location_id")
        employee_name = obj.optStringNotNull("employee_name","")
        employee_id = obj.optInt("employee_id")
        pos_id = obj.optInt("pos_id")
        screen_name = obj.optStringNotNull("screen_name","")
        table_no = obj.optStringNotNull("table_no","")
        reservation_id = obj.optIntOrNull("reservation_id")
        guid = obj.getString("guid")
        shift_id = obj.optInt("shift_id")
        dbkey = obj.optStringNotNull("dbkey", "")
        order_type = obj.optStringNotNull("order_type", "")
        invoice_id = obj.optIntOrNull("invoice_id")
        label = obj.optStringNotNull("label", "")
        pricerule_ids = obj.optStringNotNull("pricerule_ids", "")
        pricerule_discount = obj.optDouble("pricerule_discount", 0.0)
        additional = obj.optStringNotNull("additional", "")
        note = obj.optStringNotNull("note", "")
        device_id = obj.optStringNotNull("device_id", "")

        // An absent or empty last_update keeps the receiver's current value instead of clearing
        // it.
        if(obj.optStringNotNull("last_update","").length > 0) {
            last_update = obj.optStringNotNull("last_update","")
        }
        return this
    }

    /**
     * JSONObject.put with a null value drops the key, so null nullable fields such as customer_id
     * or invoice_id are absent from the output. A NaN or infinite double makes put throw.
     */
    @Throws(JSONException::class)
    fun toJSON(): JSONObject {
        val obj = JSONObject()
        obj.put("id", id)
        obj.put("guid", guid)
        obj.put("all_tax_rates", all_tax_rates)
        obj.put("discount", discount)
        obj.put("discount_qty", discount_qty)
        obj.put("reward_total", reward_total)
        obj.put("subtotal", subtotal)
        obj.put("tax", tax)
        obj.put("tax_rounding_diff", tax_rounding_diff)
        obj.put("total", total)
        obj.put("cash_total", cash_total)
        obj.put("status", status)
        obj.put("customer_name", customer_name)
        obj.put("customer_id", customer_id)
        obj.put("customer_guid", customer_guid)
        obj.put("customer_group", customer_group)
        obj.put("location_name", location_name)
        obj.put("location_id", location_id)
        obj.put("employee_name", employee_name)
        obj.put("employee_id", employee_id)
        obj.put("pos_id", pos_id)
        obj.put("screen_name", screen_name)
        obj.put("table_no", table_no)
        obj.put("reservation_id", reservation_id)
        obj.put("shift_id", shift_id)
        obj.put("dbkey", dbkey)
        obj.put("order_type", order_type)
        obj.put("invoice_id", invoice_id)
        obj.put("label", label)
        obj.put("pricerule_ids", pricerule_ids)
        obj.put("pricerule_discount", pricerule_discount)
        obj.put("note", note)
        obj.put("device_id", device_id)
        // Stored as a nested object, not as a string. Text that is not a JSON object throws.
        // fromJSON reads it back as JSON text through optString.
        if(additional.isNotEmpty()) {
            obj.put("additional", JSONObject(additional))
        }
        obj.put("last_update", last_update)
        return obj
    }

    /**
     * Holds only eleven non-null fields. It lacks keys that fromMap casts as non-null, such as
     * location_name, so it cannot be fed back to fromMap.
     */
    fun toMap(): HashMap<String, Any> {
        return hashMapOf(
                "id" to id,
                "guid" to guid,
                "all_tax_rates" to all_tax_rates,
                "discount" to discount,
                "discount_qty" to discount_qty,
                "reward_total" to reward_total,
                "subtotal" to subtotal,
                "tax" to tax,
                "tax_rounding_diff" to tax_rounding_diff,
                "total" to total,
                "status" to status
        )
    }

    /**
     * Keys cast to non-null types, such as id, guid, the money fields, status, location_name,
     * employee_name, screen_name and table_no, must be present with exactly that type or the cast
     * throws; an Int sent for a Double field fails too. Keys cast with ?: default to 0, 0.0 or "".
     */
    fun fromMap(map: Map<String, Any?>): Order {
        id = map["id"] as Int
        guid = map["guid"] as String
        all_tax_rates = map["all_tax_rates"] as String
        discount = map["discount"] as Double
        discount_qty = map["discount_qty"] as Double
        reward_total = map["reward_total"] as Double
        subtotal = map["subtotal"] as Double
        tax = map["tax"] as Double
        tax_rounding_diff = map["tax_rounding_diff"] as Double
        total = map["total"] as Double
        cash_total = map["cash_total"] as Double?
        status = map["status"] as String
        customer_name = map["customer_name"] as String?
        customer_id = map["customer_id"] as Int?
        customer_guid = map["customer_guid"] as String?
        customer_group = map["customer_group"] as Int?
        location_name = map["location_name"] as String
        location_id = map["location_id"] as Int
        employee_name = map["employee_name"] as String
        employee_id = map["employee_id"] as Int?
        pos_id = map["pos_id"] as Int?
        screen_name = map["screen_name"] as String
        table_no = map["table_no"] as String
        reservation_id = map["reservation_id"] as Int?
        shift_id = map["shift_id"] as Int? ?: 0
        dbkey = map["dbkey"] as String? ?: ""
        order_type = map["order_type"] as String? ?: ""
        invoice_id = map["invoice_id"] as Int?
        label = map["label"] as String? ?: ""
        pricerule_ids = map["pricerule_ids"] as String? ?: ""
        pricerule_discount = map["pricerule_discount"] as Double? ?: 0.0
        note = map["note"] as String? ?: ""
        device_id = map["device_id"] as String? ?: ""
        // A nested map from the channel is serialized to JSON text, so additional always holds a
        // string.
        additional = if (map["additional"] is HashMap<*, *>) JSONObject(map["additional"] as HashMap<*, *>).toString() else map["additional"] as String? ?: ""
        last_update = map["last_update"] as String? ?: ""
        return this
    }

    /**
     * Parses additional on each call. A missing key or JSON null yields "".
     */
    fun getAdditional(key: String): String {
        if(this.additional.isEmpty()){
            return ""
        }
        return JSONObject(this.additional).optStringNotNull(key, "")
    }

    /**
     * Fallback 0 makes the result never null, so !! does not throw; missing, non-numeric and -1
     * entries all give 0. Example: {"qty":"3"} gives 3.
     */
    @Throws(JSONException::class)
    fun getAdditionalInt(key: String): Int {
        if(this.additional.isEmpty()){
            return 0
        }
        return JSONObject(this.additional).optIntOrNull(key, 0)!!
    }

    /**
     * Same rules with doubles: missing, non-numeric and -1.0 entries give 0.0.
     */
    @Throws(JSONException::class)
    fun getAdditionalDouble(key: String): Double {
        if(this.additional.isEmpty()){
            return 0.0
        }
        return JSONObject(this.additional).optDoubleOrNull(key, 0.0)!!
    }

    /**
     * Each setter starts from "{}" when additional is empty, parses the text, overwrites any
     * existing key and writes the whole object back.
     */
    @Throws(JSONException::class)
    fun setAdditional(key: String, value: String) {
        if(this.additional.isEmpty()){
            this.additional = "{}"
        }
        val item = JSONObject(this.additional)
        item.put(key, value)
        this.additional = item.toString()
    }

    /**
     * Sets both entries with a single parse and write.
     */
    @Throws(JSONException::class)
    fun setAdditional2(key: String, value: String, key2: String, value2: String) {
        if(this.additional.isEmpty()){
            this.additional = "{}"
        }
        val item = JSONObject(this.additional)
        item.put(key, value)
        item.put(key2, value2)
        this.additional = item.toString()
    }

    @Throws(JSONException::class)
    fun setAdditional(key: String, value: Int) {
        if(this.additional.isEmpty()){
            this.additional = "{}"
        }
        val item = JSONObject(this.additional)
        item.put(key, value)
        this.additional = item.toString()
    }

    /**
     * put rejects NaN and infinite values with JSONException before additional is reassigned, so
     * it keeps its old text.
     */
    @Throws(JSONException::class)
    fun setAdditional(key: String, value: Double) {
        if(this.additional.isEmpty()){
            this.additional = "{}"
        }
        val item = JSONObject(this.additional)
        item.put(key, value)
        this.additional = item.toString()
    }

    /**
     * Writes all six entries in one parse and write. A repeated key name keeps the later value.
     */
    @Throws(JSONException::class)
    fun setAdditionalEbt(key1: String, value1: Double, key2: String, value2: Int, key3: String, value3: Double, key4: String, value4: Double, key5: String, value5: Double, key6: String, value6: Int) {
        if(this.additional.isEmpty()){
            this.additional = "{}"
        }
        val item = JSONObject(this.additional)
        item.put(key1, value1)
        item.put(key2, value2)
        item.put(key3, value3)
        item.put(key4, value4)
        item.put(key5, value5)
        item.put(key6, value6)
        this.additional = item.toString()
    }

    /**
     * Removing the last key leaves "{}" rather than "", and the getters still parse that.
     */
    @Throws(JSONException::class)
    fun removeAdditional(key: String) {
        if(this.additional.isEmpty()){
            return
        }
        val item = JSONObject(this.additional)
        item.remove(key)
        this.additional = item.toString()
    }

    /**
     * String conversion, including string templates, yields only screen_name instead of the
     * data-class field listing.
     */
    override fun toString(): String {
        return this.screen_name
    }
}
