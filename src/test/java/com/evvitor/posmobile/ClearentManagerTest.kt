/*
 * Exercises ClearentManager through the Flutter channel, using the Dart helper to send calls and
 * to record the calls the app makes back. Each test gets a fresh activity whose reader is first
 * initialised as DEVICE_VP3300_AJ. The Bluetooth tests switch it to DEVICE_VP3300_BT and feed fake
 * LE scan results. Connection progress is read from the device_connected events sent to Dart, so
 * the counts add up across calls within one test.
 */
package com.evvitor.posmobile

import android.bluetooth.BluetoothManager
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** ClearentManager's readiness and its Bluetooth scan's matching by name or address. */
@RunWith(RobolectricTestRunner::class)
class ClearentManagerTest {
    private val dart = Dart()
    private val bluetooth = (dart.activity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

    /**
     * JUnit builds a new instance for each test method, so every test starts from an initialised
     * reader.
     */
    init {
        dart.call("clearentInitDevice", mapOf("baseUrl" to "https://gateway.example", "pubKey" to "pk", "deviceType" to "DEVICE_VP3300_AJ"))
    }

    private fun start() = dart.call("clearentStartTransaction", mapOf("request" to mapOf("amount" to 5.0))) as Map<*, *>

    /**
     * Counts over every recorded call, so the number is cumulative within a test rather than per
     * scan.
     */
    private fun connected() = dart.calls.count { it.argument<String>("event") == "device_connected" }

    /** Connects a Bluetooth reader by NAME, while the scan sees the given address and advertised name. */
    private fun scan(name: String, address: String, advertised: String?): Int {
        // btDeviceName is empty here, so the name that matters is the one given to clearentConnect
        // below.
        dart.call("clearentSetDeviceType", mapOf("deviceType" to "DEVICE_VP3300_BT", "btDeviceName" to ""))
        dart.call("clearentConnect", mapOf("btDeviceName" to name))
        val device = bluetooth.getRemoteDevice(address)
        shadowOf(device).setName(advertised)
        // Delivers the fake advertisement to every registered LE scan callback, iterating over a
        // copy of the registered set.
        shadowOf(bluetooth).leScanCallbacks.toList().forEach { it.onLeScan(device, -50, ByteArray(0)) }
        return connected()
    }

    @Test
    fun transactionsWaitForTheConfiguredReader() {
        // Connecting returns before the reader is ready, so an immediate transaction is refused.
        dart.call("clearentConnect")
        assertEquals("Device not ready", start()["message"])
        // 100 ms of main-looper time lets the connection's posted work run; after that a
        // transaction starts, and a second one while it runs is refused.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        assertEquals("success", start()["result"])
        assertEquals("Error: A transaction is already running", start()["message"])
    }

    @Test
    fun bluetoothReaderIsMatchedByAddressOrExactName() {
        shadowOf(bluetooth).setEnabled(true)
        // The first four scans must not connect: an empty name, a different address, a name that
        // only starts with the configured one, and no advertised name.
        assertEquals(0, scan("", "AA:BB:CC:DD:EE:FF", "VP3300"))
        assertEquals(0, scan("aa:bb:cc:dd:ee:ff", "AA:BB:CC:DD:EE:00", "VP3300"))
        assertEquals(0, scan("VP3300", "AA:BB:CC:DD:EE:01", "VP3300-2"))
        assertEquals(0, scan("VP3300", "AA:BB:CC:DD:EE:02", null))
        // Address matching ignores case: the configured address is lowercase and the seen one
        // uppercase.
        assertEquals(1, scan("aa:bb:cc:dd:ee:ff", "AA:BB:CC:DD:EE:FF", null))
        // Disconnects so that the name match below counts as a second connection.
        dart.activity.clearentManager!!.device!!.disconnect()
        assertEquals(2, scan("VP3300", "AA:BB:CC:DD:EE:03", "VP3300"))
    }

    @Test
    fun scanWithBluetoothOffAsksForPermission() {
        // With the adapter off, the scan ends in a "Permissions error" dialog once background work
        // settles.
        shadowOf(bluetooth).setEnabled(false)
        scan("VP3300", "AA:BB:CC:DD:EE:03", "VP3300")
        dart.settle()
        assertEquals("Permissions error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
    }
}
