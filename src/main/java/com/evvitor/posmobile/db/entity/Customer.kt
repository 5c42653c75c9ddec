package com.evvitor.posmobile.db.entity

data class Customer(
    var id: Int = 0,
    var guid: String = "",
    var customer_name: String = "",
    var phone_number: String = "",
    var email: String = "",
    var status: String = "",
    var customer_group: Int? = null
) {
    /**
     * Keys follow the property names; a null customer_group is sent as null.
     */
    fun toMap(): Map<String, Any?> =
        mapOf(
            "id" to id,
            "guid" to guid,
            "customer_name" to customer_name,
            "phone_number" to phone_number,
            "email" to email,
            "status" to status,
            "customer_group" to customer_group,
        )

    /**
     * Fills this instance from a Dart map and returns it. Missing or null keys fall back to the
     * defaults.
     */
    fun fromMap(map: Map<String, Any?>): Customer {
        id = map["id"] as Int? ?: 0
        guid = map["guid"] as String? ?: ""
        customer_name = map["customer_name"] as String? ?: ""
        phone_number = map["phone_number"] as String? ?: ""
        email = map["email"] as String? ?: ""
        status = map["status"] as String? ?: ""
        customer_group = map["customer_group"] as Int?
        return this
    }
}
