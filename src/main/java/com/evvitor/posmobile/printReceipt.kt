/*
 * Prints receipt text for a device, copies the printer's result and message into a PayResponse,
 * and sends it back to Flutter.
 */
package com.evvitor.posmobile

import com.evvitor.posmobile.bixolon.Printer
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import com.evvitor.posmobile.pax.PayResponse

fun MainActivity.printReceipt(printData: String?, device: Device, result: MethodChannel.Result) {
    // A null printData throws here, before printing starts.
    val response = Printer().print(printData!!, device, context.applicationContext).let { PayResponse().apply { this.result = it.result; this.message=it.message } }
    GlobalScope.launch(Dispatchers.Main) { replyWithResponse(result, response) }
}
