/*
 * Voids a payment on the device using the request's reference numbers and sends the device's
 * result and message back to Flutter on the main thread.
 */
package com.evvitor.posmobile

import com.evvitor.posmobile.pax.Manager
import com.evvitor.posmobile.pax.PayRequest
import com.evvitor.posmobile.pax.PayResponse
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

fun voidPayment(manager: Manager, activity: MainActivity, device: Device, request: PayRequest, result: MethodChannel.Result)
{
    val transactionResult = manager.doVoid(activity.poslink!!, device, request.posRefNo.toString(), request.terminalRefNum, request.hRefNum)
    val response = PayResponse()
    response.result = transactionResult.result ?: "unknown"
    response.message = transactionResult.msg ?: ""
    // MethodChannel.Result must be answered on the main thread, so the reply is posted there
    // rather than sent from the calling thread.
    GlobalScope.launch(Dispatchers.Main)
    {
        result.success(response.toMap())
    }
}
