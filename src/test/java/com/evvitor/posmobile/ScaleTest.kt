/*
 * Plays the scale through the UsbDevices shadow. weigh stores the reply bytes in
 * UsbDevices.scaleAnswer, calls ScaleOperations.readWeight for a device, and returns its result,
 * message, weight and units as one list. The device's int_addr USB:1027_24577 carries the vendor
 * and product IDs that UsbDevices.attach is given, so which devices are attached decides the error
 * messages. parseVariableSku needs no device.
 */
package com.evvitor.posmobile

import com.evvitor.posmobile.scale.ScaleOperations
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Brecknell's frame parsing and units, its error paths, and parseVariableSku. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [UsbDevices::class])
class ScaleTest {
    private val context = RuntimeEnvironment.getApplication()
    private val scales = ScaleOperations(context)
    private val brecknell = Device(device_model = "brecknell", int_addr = "USB:1027_24577")

    private fun weigh(answer: String, device: Device = brecknell): List<Any> {
        UsbDevices.scaleAnswer = answer.toByteArray()
        return scales.readWeight(device).run { listOf(result, message, weight, units) }
    }

    @Test
    fun framesAreParsedIntoWeightAndUnits() {
        UsbDevices.attach(context, 1027, 24577, "S1", true)
        // A frame is the reading, then \r\n\r\n, then the byte 0x03. The units come out in lower
        // case, so OZ gives oz.
        assertEquals(listOf("success", "500g", 500.0, "g"), weigh("500g\r\n\r\n\u0003"))
        assertEquals(listOf("success", "12.5OZ", 12.5, "oz"), weigh("12.5OZ\r\n\r\n\u0003"))
        assertEquals(listOf("success", "0.75lb", 0.75, "lb"), weigh("0.75lb\r\n\r\n\u0003", brecknell.copy(device_model = "cas_sw20")))
        // KG is not read as a unit, so the reading fails and the message carries the data.
        assertEquals("Could not parse measurement, data: 1.5KG", weigh("1.5KG\r\n\r\n\u0003")[1].toString().substringBefore(", response"))
        // With a single \r the frame splits into only two parts, which the message reports.
        assertEquals("parts size: 2", weigh("1.25lb\r\u0003")[1].toString().substringAfterLast(", "))
        assertEquals("Exception when reading weight. Try again?", weigh("abclb\r\n\r\n\u0003")[1])
    }

    @Test
    fun missingScalesAndModelsAreErrors() {
        // Nothing is attached yet. The next message comes from a device whose product is 1 rather
        // than 24577.
        assertEquals("No Brecknell USB serial devices", weigh("")[1])
        UsbDevices.attach(context, 1027, 1, "S2", true)
        assertEquals("No USB serial devices(Brecknell)", weigh("")[1])
        assertEquals("Model not supported", weigh("", brecknell.copy(device_model = "other"))[1])
    }

    @Test
    fun variableSkuIsSplitByTheFormat() {
        // S marks SKU digits, P price digits and W weight digits, both with two decimals, so 0499
        // is 4.99 and 40125 is 401.25. The - position (X) is dropped, and AB as a price gives 0.0.
        scales.parseVariableSku("1230499", "SSSPPPP").run { assertEquals(listOf("123", 4.99, 0.0), listOf(sku, price, weight)) }
        scales.parseVariableSku("2012340125X", "SSSSSWWWWW-").run { assertEquals(listOf("20123", 0.0, 401.25), listOf(sku, price, weight)) }
        scales.parseVariableSku("12AB", "SSPP").run { assertEquals("12" to 0.0, sku to price) }
    }
}
