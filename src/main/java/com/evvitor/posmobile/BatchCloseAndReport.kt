/*
 * Runs a batch close through Manager using poslink, which must already be set or !! throws, then
 * replies to Flutter on the main thread.
 */
package com.evvitor.posmobile

import com.evvitor.posmobile.pax.Manager

import io.flutter.plugin.common.MethodChannel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

suspend fun MainActivity.batchCloseAndReport(
    manager: Manager,
    device: Device,
    result: MethodChannel.Result
) {
    val closeResult = manager.doBatchClose(poslink!!, device)
    GlobalScope.launch(Dispatchers.Main) {
        result.success(closeResult.toMap())
    }
}
