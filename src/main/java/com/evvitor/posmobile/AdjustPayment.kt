/*
 * Sends an adjustment, built from the request's reference numbers and amounts, to the payment
 * device for a Flutter call, parses the outcome through the manager and replies on the main
 * thread.
 */
package com.evvitor.posmobile

import com.evvitor.posmobile.pax.Manager
import com.evvitor.posmobile.pax.PayRequest
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

fun adjustPayment(manager: Manager, activity: MainActivity, device: Device, request: PayRequest, result: MethodChannel.Result)
{
    // The !! throws if activity.poslink is null, so no reply is sent in that case.
    val transactionResult = manager.doAdjust(activity.poslink!!, device, request.posRefNo, request.terminalRefNum, request.amount,
        request.posTipAmount, request.hRefNum, request.processor)
    val response = manager.parsePaymentResult(activity.poslink!!, device, request, transactionResult)
    GlobalScope.launch(Dispatchers.Main)
    {
        result.success(response.toMap())
    }
}
