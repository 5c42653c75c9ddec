package com.evvitor.posmobile

import org.json.JSONObject

fun JSONObject.optString1(name:String, fallback:String):String{
    var v = optString(name, fallback)
    // A JSON null comes back as the text "null", so it maps to fallback.
    if ( v == "null" ) {
        v = fallback;
    }
    return v
}

/**
 * A stored -1 cannot be told from a missing key; both give fallback.
 */
fun JSONObject.optInt1(name:String, fallback:Int?=null):Int? {
    var v:Int? = optInt(name, -1)
    if ( v == -1 ) {
        v = fallback
    }
    return v
}

fun JSONObject.optDouble1(name:String, fallback:Double?=null):Double? {
    var v:Double? = optDouble(name, -1.0)
    if ( v == -1.0 ) {
        v = fallback
    }
    return v
}
