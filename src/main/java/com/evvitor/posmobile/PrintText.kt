/*
 * Prints text on the payment device for a Flutter call and returns the device's result and message
 * to Flutter on the main thread.
 */
package com.evvitor.posmobile

import com.evvitor.posmobile.pax.Manager
import com.evvitor.posmobile.pax.PayResponse
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

fun printText(manager: Manager, activity: MainActivity, device: Device, printData: String?, result: MethodChannel.Result)
{
    // A null printData or poslink throws here, before any reply reaches Flutter.
    val transactionResult = manager.doPrintText(activity.poslink!!, device, printData!!)
    val response = PayResponse()
    response.result = transactionResult.result ?: "unknown"
    response.message = transactionResult.msg ?: ""
    GlobalScope.launch(Dispatchers.Main)
    {
        result.success(response.toMap())
    }
}
