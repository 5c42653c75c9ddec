/*
 * Holds one device's identity, network address and company and location fields, which fromMap
 * fills from a key-value map, while extra settings stay as a JSON string in additional and are
 * read one key at a time.
 */
package com.evvitor.posmobile

import org.json.JSONObject

data class Device (
    var device_id : String = "",
    var device_name : String = "",
    var device_type : String = "",
    var device_model : String = "",
    var key : String = "",
    var ip_address : String = "",
    var int_addr : String = "",
    var connection_id : String = "",
    var proxy_id : String = "",
    var company_id : Int = 0,
    var location_id : Int = 0,
    var custom_print : String = "",
    var additional : String = "",
)
{
    /**
     * Overwrites every field. A missing or null key yields "" or 0, but a value of another type,
     * such as a Long under company_id, throws ClassCastException.
     */
    fun fromMap(map: Map<String, Any>) {
        device_id = map["device_id"] as String? ?: ""
        device_name = map["device_name"] as String? ?: ""
        device_type = map["device_type"] as String? ?: ""
        device_model = map["device_model"] as String? ?: ""
        key = map["key"] as String? ?: ""
        ip_address = map["ip_address"] as String? ?: ""
        int_addr = map["int_addr"] as String? ?: ""
        connection_id = map["connection_id"] as String? ?: ""
        proxy_id = map["proxy_id"] as String? ?: ""
        company_id = map["company_id"] as Int? ?: 0
        location_id = map["location_id"] as Int? ?: 0
        custom_print = map["custom_print"] as String? ?: ""
        additional = map["additional"] as String? ?: ""
    }

    // Looks up a value in the JSON object stored in "additional"
    fun getAdditional(key: String): String {
        // Skipping the parse for an empty string avoids a JSONException.
        if (additional.isEmpty()) {
            return ""
        } else {
            // Parses the string again on every call. Text that is not a JSON object throws, and a
            // missing key gives "".
            return JSONObject(additional).optString(key, "")
        }
    }
}
