/*
 * Contract for scale drivers: a blocking weight read that may throw IOException, plus a suspending
 * variant.
 */
package com.evvitor.posmobile.scale

import com.evvitor.posmobile.Device
import java.io.IOException

interface IScaleDevice {
    @Throws(IOException::class)
    fun readWeight(device: Device): ScaleOperations.MeasureResult
    suspend fun readWeightAsync(device: Device): ScaleOperations.MeasureResult
}
