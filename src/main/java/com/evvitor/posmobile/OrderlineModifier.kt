/*
 * Holds one modifier on an order line and converts it to and from a JSONObject, and from a plain
 * map. fromJSON and fromMap overwrite this instance's fields in place, and only fromJSON returns
 * it for chaining. toJSON writes the same seven keys that fromJSON reads.
 */
package com.evvitor.posmobile

import org.json.JSONObject

data class OrderlineModifier(
    var id: Int = 0,
    var qty: Double = 0.0,
    var order_item_id: Int = 0,
    var modifier_id: Int = 0,
    var name: String = "",
    var price: Double = 0.0,
    var modgroup_name: String = ""
) {

    /**
     * Every key except qty and modgroup_name is required, and a missing or unconvertible value
     * makes the org.json getters throw JSONException.
     */
    fun fromJSON(obj: JSONObject): OrderlineModifier {
        id = obj.getInt("id")
        // A missing "qty" gives 0.0, as in fromMap.
        qty = obj.optDouble("qty", 0.0)
        name = obj.getString("name")
        modifier_id = obj.getInt("modifier_id")
        order_item_id = obj.getInt("order_item_id")
        price = obj.getDouble("price")
        modgroup_name = obj.optStringNotNull("modgroup_name", "")
        return this
    }

    fun toJSON(): JSONObject {
        val obj = JSONObject()
        obj.put("id", id)
        obj.put("qty", qty)
        obj.put("name", name)
        obj.put("modifier_id", modifier_id)
        obj.put("order_item_id", order_item_id)
        obj.put("price", price)
        obj.put("modgroup_name", modgroup_name)
        return obj
    }

    /**
     * Each cast needs the exact boxed type, so an Int stored under "price" throws
     * ClassCastException. Only a missing "qty" falls back, to 0.0.
     */
    fun fromMap(map: Map<String, Any>) {
        id = map["id"] as Int
        qty = (map["qty"] as Double?) ?: 0.0
        order_item_id = map["order_item_id"] as Int
        modifier_id = map["modifier_id"] as Int
        name = map["name"] as String
        price = map["price"] as Double
        modgroup_name = map["modgroup_name"] as String
    }
}
