package com.evvitor.posmobile

import com.evvitor.posmobile.scale.ScaleOperations

import io.flutter.plugin.common.MethodChannel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Reads the weight on the caller's dispatcher, then replies on the main thread with four fields.
 */
suspend fun MainActivity.readScaleWeight(device: Device, result: MethodChannel.Result) {
    val result2 = ScaleOperations(applicationContext).readWeight(device)
    GlobalScope.launch(Dispatchers.Main) {
        result.success(
            mapOf(
                "result" to result2.result,
                "message" to result2.message,
                "weight" to result2.weight,
                "units" to result2.units
            )
        )
    }
}
