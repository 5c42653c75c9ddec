/*
 * Front end for scale work. readWeight picks a driver by device_model and turns any exception into
 * an error MeasureResult. parseVariableSku pulls SKU, price and weight digits out of a scanned
 * code by a position mask, and both results are plain holder classes nested here.
 */
package com.evvitor.posmobile.scale

import android.content.Context
import com.evvitor.posmobile.Device

class ScaleOperations(val context: Context) {

    fun readWeight(device: Device): MeasureResult {
        return try {
            // Both brecknell and cas_sw20 go to the Brecknell driver, which picks serial settings
            // by model itself.
            when (device.device_model) {
                "brecknell" -> {
                    Brecknell(context).readWeight(device)
                }
                "cas_sw20" -> {
                    Brecknell(context).readWeight(device)
                }
                else -> {
                    MeasureResult("error", "Model not supported")
                }
            }
        } catch (e: Exception) {
            MeasureResult("error", "Exception when reading weight. Try again?")
        }
    }

    /**
     * Each character of format labels the sku character at the same index: S, P and W characters
     * are concatenated in order and other letters are ignored. For example, format "SSSPPPP" with
     * sku "1230499" gives sku "123" and price 4.99. Weight digits are also divided by 100, so
     * "150" gives 1.5. A missing or non-numeric price or weight becomes 0.0, and the result is
     * always "success".
     */
    fun parseVariableSku(sku: String, format: String): VariableSkuParseResult  {
        var skuPart = ""
        var priceStr = ""
        var weightStr = ""
        for (i in format.indices) {
            val part = format[i]
            if (part == 'P') {
                val number = sku.substring(i, i+1)
                priceStr += number
            }
            if (part == 'S') {
                val number = sku.substring(i, i+1)
                skuPart += number
            }
            if (part == 'W') {
                val number = sku.substring(i, i+1)
                weightStr += number
            }
        }
        val numCentsInDollar = 100.0
        val price = (priceStr.toDoubleOrNull() ?: 0.0) / numCentsInDollar
        val weight = (weightStr.toDoubleOrNull() ?: 0.0) / numCentsInDollar
        return VariableSkuParseResult("success", sku = skuPart, price = price, weight = weight)
    }

    class MeasureResult(val result: String, val message: String = "", val weight: Double = 0.0, val units: String = "")
    class VariableSkuParseResult(var result: String = "", var sku: String? = null, var price: Double? = null, var weight: Double? = null)
}
