/*
 * Kicks the cash drawer through a Printer for the given device, then replies to the Flutter call
 * on the main thread.
 */
package com.evvitor.posmobile

import com.evvitor.posmobile.bixolon.Printer
import com.evvitor.posmobile.pax.PayResponse
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

fun MainActivity.kickDrawer(device: Device, result: MethodChannel.Result) {
    Printer().drawer(device, context.applicationContext)
    GlobalScope.launch(Dispatchers.Main) {
        // Success is sent without checking what drawer returned.
        replyWithResponse(result, PayResponse().apply { this.result = "success"; this.message = "" })
    }
}
