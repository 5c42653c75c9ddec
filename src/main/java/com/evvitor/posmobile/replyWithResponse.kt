/*
 * Hands a PayResponse to Flutter as a map in a success reply.
 */
package com.evvitor.posmobile

import com.evvitor.posmobile.pax.PayResponse
import io.flutter.plugin.common.MethodChannel

fun replyWithResponse(result: MethodChannel.Result, response: PayResponse) {
    result.success(response.toMap())
}
