/*
 * Runs a Manager payment over poslink, parses the raw outcome into a PayResponse and replies to
 * Flutter.
 */
package com.evvitor.posmobile

import com.evvitor.posmobile.pax.Manager
import com.evvitor.posmobile.pax.PayRequest
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

fun MainActivity.runPaxPayment(manager: Manager, device: Device, request: PayRequest, result: MethodChannel.Result) {

    // poslink must be non-null; the result of doTransaction feeds parsePaymentResult.
    val response = manager.doTransaction(poslink!!, device, request).let { manager.parsePaymentResult(poslink!!, device, request, it) }
    // The reply is posted to the main thread.
    GlobalScope.launch(Dispatchers.Main) { replyWithResponse(result, response) }

}
