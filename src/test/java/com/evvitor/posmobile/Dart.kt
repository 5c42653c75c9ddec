package com.evvitor.posmobile

import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.content.Context
import android.content.DialogInterface
import android.hardware.display.DisplayManager
import android.inputmethodservice.KeyboardView
import android.view.View
import androidx.appcompat.app.AlertDialog
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowUsbDeviceConnection
import java.util.concurrent.TimeUnit

/**
 * Plays the Dart side of the channel for the start and the tests: boots the app, sends channel
 * calls and waits for their replies, and answers the app's calls into Dart, the customer ones from
 * a small in-memory customer list.
 */
class Dart(val echo: Boolean = false) {
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val messenger = activity.flutterEngine.dartExecutor.binaryMessenger
    val customers = mutableListOf<MutableMap<String, Any?>>()
    val calls = mutableListOf<MethodCall>()

    init {
        messenger.setDartHandler(CHANNEL) { call, result ->
            calls += call
            if (echo) println("app -> dart: ${call.method} ${call.arguments}")
            answer(call, result)
        }
        waitFor { activity.poslink != null && activity.zebraDelegate != null }
    }

    private fun answer(call: MethodCall, result: MethodChannel.Result) {
        val guid = call.argument<String>("guid")
        when (call.method) {
            "findCustomer" -> {
                val key = mapOf("phone" to "phone_number")[call.argument<String>("field")] ?: call.argument<String>("field")
                result.success(customers.firstOrNull { it[key] == call.argument<String>("value") })
            }
            "insertCustomer" -> {
                val customer = call.argument<Map<String, Any?>>("customer")!!.toMutableMap()
                customer["id"] = customers.size + 1
                customers += customer
                result.success(customer["id"])
            }
            "updateCustomerData" -> {
                val customer = customers.firstOrNull { it["guid"] == guid }
                customer?.putAll(call.arguments as Map<String, Any?>)
                result.success(if (customer == null) 0 else 1)
            }
            "updateEmailByGuid" -> {
                customers.firstOrNull { it["guid"] == guid }?.put("email", call.argument<String>("email"))
                result.success(null)
            }
            else -> result.success(null)
        }
    }

    /** Sends a call from Dart and gives its reply (or "error: …" / "notImplemented"). */
    fun call(method: String, arguments: Map<String, Any?> = emptyMap(), timeoutMs: Long = 30000): Any? {
        var reply: Any? = NONE
        messenger.send(CHANNEL, method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) { reply = result }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = "error: $errorCode $errorMessage" }
            override fun notImplemented() { reply = "notImplemented" }
        })
        waitFor(timeoutMs) { reply !== NONE }
        check(reply !== NONE) { "no reply to $method" }
        return reply
    }

    /** Runs the main looper, its clock keeping pace, until the condition holds or the time is up. */
    fun waitFor(timeoutMs: Long = 30000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(5, TimeUnit.MILLISECONDS)
            if (condition()) return true
            Thread.sleep(5)
        }
        return false
    }

    /** Lets background work and the replies it posts finish. */
    fun settle(ms: Long = 300) {
        waitFor(ms) { false }
    }

    /** Attaches a presentation display, where the customer display shows. */
    fun attachDisplay() {
        activity.getSystemService(DisplayManager::class.java)
            .createVirtualDisplay("customer", 1280, 800, 160, null, DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION)
    }

    /** Taps a view of the customer display. */
    fun tap(id: Int) {
        activity.frontFacingPresentation!!.findViewById<View>(id).performClick()
        settle()
    }

    /** Taps the open dialog's Ok button, or its other one. */
    fun button(ok: Boolean) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(if (ok) DialogInterface.BUTTON_POSITIVE else DialogInterface.BUTTON_NEUTRAL).performClick()
        settle()
    }

    /** Touches the open dialog's on-screen keys: each character's key, or the key named DEL or SPACE. */
    fun type(text: String) {
        val keyboardView = ShadowDialog.getLatestDialog().findViewById<KeyboardView>(R.id.keyboardview)
        val listener = KeyboardView::class.java.getDeclaredMethod("getOnKeyboardActionListener")
            .apply { isAccessible = true }.invoke(keyboardView) as KeyboardView.OnKeyboardActionListener
        for (label in if (text == "DEL" || text == "SPACE") listOf(text) else text.map { it.toString() }) {
            val key = keyboardView.keyboard.keys.first { it.label == label }
            listener.onKey(key.codes[0], key.codes)
        }
    }

    companion object {
        const val CHANNEL = "posmobile.flutter.dev"
        private val NONE = Any()
    }
}

/**
 * Plays the USB devices behind a UsbDeviceConnection: a scale answers its weigh command ("W\r")
 * with the bytes set for it, and an HP drawer's open request is noted.
 */
@Implements(UsbDeviceConnection::class)
class UsbDevices : ShadowUsbDeviceConnection() {
    private var pending = ByteArray(0)

    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int {
        if (endpoint.direction == 0) {
            if (String(buffer, 0, length) == "W\r") pending = scaleAnswer
            return length
        }
        val count = minOf(length, pending.size)
        pending.copyInto(buffer, 0, 0, count)
        pending = pending.copyOfRange(count, pending.size)
        return count
    }

    @Implementation
    override fun controlTransfer(requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, length: Int, timeout: Int): Int {
        if (requestType == 0x20 && request == 9) {
            drawerOpened++
            println("[HP drawer] opened")
        }
        return length
    }

    companion object {
        var scaleAnswer = ByteArray(0)
        var drawerOpened = 0

        /** Attaches a USB device with one interface of a bulk IN and a bulk OUT endpoint. */
        fun attach(context: Context, vendorId: Int, productId: Int, serial: String, permission: Boolean): UsbDevice {
            val usbInterface = UsbInterface(0, 0, "serial", 2, 0, 0)
            usbInterface.setEndpoints(arrayOf(UsbEndpoint(0x81, 2, 64, 0), UsbEndpoint(0x02, 2, 64, 0)))
            val configuration = UsbConfiguration(1, "config", 0, 0)
            configuration.setInterfaces(arrayOf(usbInterface))
            val device = UsbDevice.Builder("/dev/bus/usb/001/$productId", vendorId, productId, 0, 0, 0, "maker", "device", "1.0",
                arrayOf(configuration), serial, false, false, false, false, false)
                .build(object : IUsbSerialReader.Stub() {
                    override fun getSerial(packageName: String?): String = serial
                })
            shadowOf(context.getSystemService(Context.USB_SERVICE) as UsbManager).addOrUpdateUsbDevice(device, permission)
            return device
        }
    }
}
