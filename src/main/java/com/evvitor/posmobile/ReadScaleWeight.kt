/*
 * Reads the current weight from a scale device through ScaleOperations while suspending the
 * caller. It then replies to Flutter on the main thread with the result, message, weight and
 * units.
 */
package com.evvitor.posmobile

import com.evvitor.posmobile.scale.ScaleOperations

import io.flutter.plugin.common.MethodChannel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

suspend fun MainActivity.readScaleWeight(device: Device, result: MethodChannel.Result) {
    val weightResult = ScaleOperations(applicationContext).readWeight(device)
    GlobalScope.launch(Dispatchers.Main) {
        result.success(
            mapOf(
                "result" to weightResult.result,
                "message" to weightResult.message,
                "weight" to weightResult.weight,
                "units" to weightResult.units
            )
        )
    }
}
