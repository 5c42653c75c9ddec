/*
 * Reads weight from a USB serial scale. readWeight finds the usb-serial driver whose vendor and
 * product ids match the device's int_addr, opens its first port, sends a weigh command and
 * collects the reply. It then hands the reply to parseResponse, which splits it on carriage
 * returns and turns the first segment into a number and a unit. Outcomes such as no driver, no
 * permission or an unexpected reply shape come back as an error MeasureResult, while exceptions
 * from port I/O or number parsing propagate to the caller. The suspend variant only reports that
 * it is not supported.
 */
package com.evvitor.posmobile.scale

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbManager
import android.os.Build
import com.evvitor.posmobile.Device
import com.hoho.android.usbserial.driver.UsbSerialPort
import com.hoho.android.usbserial.driver.UsbSerialProber
import java.io.IOException

class Brecknell(val context: Context) : IScaleDevice {

    override suspend fun readWeightAsync(device: Device): ScaleOperations.MeasureResult {
        return ScaleOperations.MeasureResult("Not supported")
    }

    /**
     * Renders each byte as two uppercase hex digits, high nibble first; for example byte 0x3A
     * becomes "3A", so the output is twice the input length.
     */
    fun bytesToHex(bytes: ByteArray): String {
        val hexArray = "0123456789ABCDEF".toCharArray()
        val hexChars = CharArray(bytes.size * 2)
        for ( j in bytes.indices) {
            val v = (bytes[j].toInt() and 0xFF)
            hexChars[j * 2] = hexArray[v ushr 4]
            hexChars[j * 2 + 1] = hexArray[v and 0x0F]
        }
        return String(hexChars)
    }

    /**
     * Segments are fresh 32-byte arrays: a 0x0d closes the current one, while 0x03 or reaching
     * index 31 closes it and stops scanning. A valid reply must therefore yield exactly three
     * segments, such as data CR, status CR, then ETX. Unused slots stay zero, and the trim on
     * parts[0] removes them along with CR, LF and spaces.
     */
    private fun parseResponse(response: ByteArray, bytesRead: Int): ScaleOperations.MeasureResult {
        //parse bytes into parts split by 0x0d
        val parts = mutableListOf<ByteArray>()
        var bytePart = ByteArray(32)
        var byteCount = 0
        for (responseByte in response) {
            bytePart[byteCount] = responseByte
            if (responseByte == 0x0d.toByte() ){
                parts += bytePart
                bytePart = ByteArray(32)
                byteCount = 0
            }
            if (responseByte == 0x03.toByte() || byteCount >= 31){
                parts += bytePart
                break
            }
            byteCount++
        }
        if (parts.size != 3) {
            return ScaleOperations.MeasureResult("error", "Scale response: ${bytesToHex(response).take(32)}, bytes read: $bytesRead" +
                    ", parts size: ${parts.size}")
        }
        val data = String(parts[0]).trim(Char(0), Char(0x0d),Char(0x0a),Char(0x20))
        val unitsShort = data.takeLast(1)
        val unitsLong = data.takeLast(2).lowercase()
        val weight: Double
        val units: String
        when {
            unitsShort == "g" -> {
                weight = data.dropLast(1).toDouble()
                units = "g"
            }
            unitsLong == "oz" -> {
                weight = data.dropLast(2).toDouble()
                units = "oz"
            }
            unitsLong == "lb" -> {
                weight = data.dropLast(2).toDouble()
                units = "lb"
            }
            else -> {
                return ScaleOperations.MeasureResult("error", "Could not parse measurement, data: $data, response: ${bytesToHex(response).take(64)}")
            }
        }
        // On success the message carries the raw trimmed text.
        return ScaleOperations.MeasureResult("success", data, weight, units)
    }

    @Throws(IOException::class)
    override fun readWeight(device: Device): ScaleOperations.MeasureResult {
        val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        val availableDrivers = UsbSerialProber.getDefaultProber().findAllDrivers(usbManager)
        if (availableDrivers.isEmpty()) {
            return ScaleOperations.MeasureResult("error", "No Brecknell USB serial devices")
        }
        for (driver in availableDrivers) {
            // skip this product on Elo-PP3-15 terminals
            if (Build.MODEL == "Elo-PP3-15" && driver.device.productId == 8963) continue
            val addr = "USB:"+driver.device.vendorId + "_" + driver.device.productId
            // Devices are matched by the string "USB:<vendorId>_<productId>"; the first matching
            // driver is used and the method returns from inside the loop.
            if (addr == device.int_addr) {
                val connection = usbManager.openDevice(driver.device)
                // When openDevice returns null, the method requests USB permission for the device
                // and reports failure; a later call can succeed once permission is granted.
                if (connection == null) {
                    val intent = Intent(context, javaClass)
                    usbManager.requestPermission(driver.device, PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE))
                    return ScaleOperations.MeasureResult("error", "Permissions failure")
                }
                else {
                    val port: UsbSerialPort = driver.ports[0]
                    port.open(connection)
                    // The cas_sw20 model gets 7 data bits with even parity, and every other model
                    // gets 8 data bits with no parity; both use 9600 baud and one stop bit.
                    if (device.device_model == "cas_sw20") {
                        port.setParameters(9600, UsbSerialPort.DATABITS_7, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_EVEN)
                    } else {
                        port.setParameters(9600, UsbSerialPort.DATABITS_8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE)
                    }
                    // Sends W followed by CR with a 2000 ms write timeout.
                    port.write("W\r".toByteArray(), 2000)

                    val maxBufferSize = 1024
                    val buffer = ByteArray(maxBufferSize)
                    var receivedBytes = port.read(buffer, 2000)
                    val firstReceived = receivedBytes
                    var totalReceived = receivedBytes
                    // Keeps reading with 2000 ms timeouts, appending each chunk at totalReceived,
                    // until a read returns no bytes or the 1024-byte buffer is full. If the first
                    // read returns nothing, the loop never runs.
                    while (totalReceived < maxBufferSize && receivedBytes > 0) {
                        val chunk = ByteArray(maxBufferSize - totalReceived)
                        receivedBytes = port.read(chunk, 2000)
                        if (receivedBytes > 0) {
                            chunk.copyInto(buffer, destinationOffset = totalReceived, startIndex = 0, endIndex = receivedBytes)
                            totalReceived += receivedBytes
                        }
                    }
                    // clean USB input buffer
                    if (firstReceived == 1) port.purgeHwBuffers(true, true)

                    port.close()
                    // The whole buffer is parsed, and totalReceived appears only in the error
                    // message.
                    return parseResponse(buffer, totalReceived)
                }
            }
        }
        // Reached when no driver matches int_addr, including a driver skipped on the Elo terminal.
        return ScaleOperations.MeasureResult("error", "No USB serial devices(Brecknell)")
    }
}
