/*
 * Runs a pull on the Manager for the request's posRefNo, parses it into a PayResponse and replies
 * to Flutter on the main thread.
 */
package com.evvitor.posmobile

import com.evvitor.posmobile.pax.Manager
import com.evvitor.posmobile.pax.PayRequest
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

fun MainActivity.runPaxPull(manager: Manager, device: Device, request: PayRequest, result: MethodChannel.Result) {

    // A null poslink throws before the pull runs.
    val response = manager.doPull(poslink!!, device, request.posRefNo.toString()).let { manager.parsePullResult(device, request, it) }
    GlobalScope.launch(Dispatchers.Main) { replyWithResponse(result, response) }

}
