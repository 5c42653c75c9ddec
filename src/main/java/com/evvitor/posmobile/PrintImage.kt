/*
 * Prints a bitmap on the payment device for a Flutter call and replies on the main thread with the
 * device's result and message.
 */
package com.evvitor.posmobile

import android.graphics.Bitmap
import com.evvitor.posmobile.pax.Manager
import com.evvitor.posmobile.pax.PayResponse
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

fun printImage(manager: Manager, activity: MainActivity, self: MainActivity, device: Device, bitmap: Bitmap, result: MethodChannel.Result)
{
    val transactionResult = manager.doPrintImage(activity.poslink!!, self.applicationContext, device, bitmap)
    val response = PayResponse()
    // A null result becomes "unknown" and a null message becomes an empty string, so both fields
    // always get text.
    response.result = transactionResult.result ?: "unknown"
    response.message = transactionResult.msg ?: ""
    GlobalScope.launch(Dispatchers.Main)
    {
        result.success(response.toMap())
    }
}
