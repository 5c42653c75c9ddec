/*
 * Reads the steps file, drops blank lines and lines starting with #, and runs each remaining line
 * in turn. The first word picks the step and the rest are its arguments. Steps feed the app
 * through the Dart fake, the UsbDevices shadow, PosLink's static fields, the Zebra SDK handler,
 * the Clearent reader and the shadowed Bluetooth adapter, or they print the screen. After every
 * step dart.settle runs, and then a new toast and a new alert dialog are printed.
 */
package com.evvitor.posmobile

import android.app.AlertDialog
import android.bluetooth.BluetoothManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.clearent.idtech.android.domain.CardProcessingResponse
import com.pax.poslink.PosLink
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The start: boots MainApplication and MainActivity under Robolectric and plays the Dart side and
 * the devices from the file given with -Dsteps=FILE, one step a line (README). Not a test: a
 * plain `mvn test` skips it, as its name doesn't end in Test.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [UsbDevices::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun run() {
        // Without -Dsteps the run stops at once with this message.
        val steps = File(System.getProperty("steps") ?: error("give the steps file with -Dsteps=FILE"))
        val dart = Dart(echo = true)
        val activity = dart.activity
        val bluetooth = (activity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(bluetooth).setEnabled(true)
        // toasts counts the toasts already printed and alert is the last alert printed, so each is
        // printed only once.
        var toasts = 0
        var alert: AlertDialog? = null
        for (line in steps.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            println("> $line")
            // For "scale 1027 24577 500g", step is scale, rest is "1027 24577 500g" and args holds
            // its three words. A line with no space gives the whole line as step, an empty rest
            // and args [""].
            val step = line.substringBefore(" ")
            val rest = line.substringAfter(" ", "")
            val args = rest.split(" ")
            // terminal sets a static PosLink field by reflection: a String field takes the text,
            // an Int field the number as Int, and any other field the number as Long. drawer
            // attaches vendor 1008, product 1 with the given serial, with permission unless the
            // second word is nopermission. tap looks up the view id by its resource name.
            when (step) {
                "call" -> {
                    // The form is "call NAME JSON": the JSON starts after the name, and with none
                    // the call gets {}.
                    val json = rest.substringAfter(" ", "").ifBlank { "{}" }
                    @Suppress("UNCHECKED_CAST")
                    println("reply: ${dart.call(args[0], value(JSONObject(json)) as Map<String, Any?>)}")
                }
                "customer" -> @Suppress("UNCHECKED_CAST") dart.customers.add((value(JSONObject(rest)) as Map<String, Any?>).toMutableMap())
                "terminal" -> PosLink::class.java.getField(args[0]).let { it.set(null, if (it.type == String::class.java) args[1] else args[1].toLong().let { n -> if (it.type == Int::class.java) n.toInt() else n }) }
                "display" -> dart.attachDisplay()
                "scale" -> {
                    // The words after vendor and product are joined back with spaces and
                    // unescaped, so "500g\r\n\r\n\x03" becomes a full scale frame.
                    UsbDevices.scaleAnswer = unescape(args.drop(2).joinToString(" ")).toByteArray()
                    // The answer is stored before the scale is attached, with the serial SCALE and
                    // permission granted.
                    UsbDevices.attach(activity, args[0].toInt(), args[1].toInt(), "SCALE", true)
                }
                "drawer" -> UsbDevices.attach(activity, 1008, 1, args[0], args.getOrNull(1) != "nopermission")
                "model" -> ShadowBuild.setModel(rest)
                "key" -> activity.dispatchKeyEvent(KeyEvent(SystemClock.uptimeMillis(), rest, KeyCharacterMap.VIRTUAL_KEYBOARD, 0))
                "zebra" -> activity.sdkHandler!!.let { sdk ->
                    when (args[0]) {
                        "appear" -> sdk.scannerAppeared(args[1].toInt(), args.getOrElse(2) { "scanner" })
                        "disappear" -> sdk.scannerDisappeared()
                        "scan" -> sdk.barcodeScanned(args[1])
                        "weight" -> sdk.setWeight(args[1], args.getOrElse(2) { "English" })
                        "read" -> println("weight: ${activity.zebraDelegate!!.readWeight()}")
                    }
                }
                "card" -> activity.clearentManager!!.device!!.presentCard(rest)
                "reader" -> activity.clearentManager!!.let { reader ->
                    when (args[0]) {
                        "disconnect" -> reader.device!!.disconnect()
                        "battery_low" -> reader.msgBatteryLow()
                        "config_failure" -> reader.LoadXMLConfigFailureInfo(args[1].toInt(), args.drop(2).joinToString(" "))
                        "processing" -> reader.handleCardProcessingResponse(CardProcessingResponse(args[1]))
                    }
                }
                "bt" -> {
                    val device = bluetooth.getRemoteDevice(args[0])
                    if (args.size > 1) shadowOf(device).setName(args.drop(1).joinToString(" "))
                    // toList copies the callbacks, so a callback that stops the scan while
                    // handling the result does not change the list being walked. Each callback
                    // gets the device with an RSSI of -50 and an empty scan record.
                    shadowOf(bluetooth).leScanCallbacks.toList().forEach { it.onLeScan(device, -50, ByteArray(0)) }
                }
                "tap" -> dart.tap(activity.resources.getIdentifier(rest, "id", activity.packageName))
                "button" -> dart.button(rest == "ok")
                "type" -> dart.type(rest)
                "wait" -> ShadowLooper.idleMainLooper(rest.toLong(), TimeUnit.MILLISECONDS)
                "screen" -> {
                    // Prints the visible texts of the presentation's window when there is one,
                    // then those of the newest dialog if it is still showing.
                    activity.frontFacingPresentation?.window?.decorView?.let { println("display: ${texts(it)}") }
                    ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let { println("dialog: ${texts(it)}") }
                }
                "save" -> save(activity.frontFacingPresentation!!.window!!.decorView, File(rest))
                else -> error("unknown step: $line")
            }
            dart.settle()
            // Only the newest toast's text is printed, so of two toasts shown in one step only the
            // later one appears, though the count takes in both.
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount()
                println("toast: ${ShadowToast.getTextOfLatestToast()}")
            }
            val latest = ShadowAlertDialog.getLatestAlertDialog()
            // Identity, not equality, tells a new dialog from the one already printed.
            if (latest != null && latest !== alert) {
                alert = latest
                println("alert: ${shadowOf(latest).title}: ${shadowOf(latest).message}")
            }
        }
    }

    /**
     * Collects the text of every visible TextView under the view in child order. A hidden group
     * hides its whole subtree, and empty texts are dropped at each level.
     */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }.filter { it.isNotEmpty() }

    private fun save(view: View, file: File) {
        // The bitmap takes the view's laid-out size, and a view with zero width or height makes
        // createBitmap throw.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved ${file.path}")
    }

    /** JSON as Dart sends it: whole numbers as Int, decimals as Double; "@path" is that file's bytes. */
    private fun value(json: Any?): Any? = when (json) {
        is JSONObject -> json.keys().asSequence().associateWith { value(json.get(it)) }
        is JSONArray -> (0 until json.length()).map { value(json.get(it)) }
        is String -> if (json.startsWith("@")) File(json.substring(1)).readBytes() else json
        is Long -> json.toInt()
        // Android's org.json parses whole numbers that fit in an Int as Integer and larger ones as
        // Long. A Long is narrowed with toInt, which keeps its low 32 bits. Doubles pass through,
        // and JSONObject.NULL becomes null.
        JSONObject.NULL -> null
        else -> json
    }

    /**
     * Only \r, \n and \x03 become their characters; any other backslash sequence stays as typed.
     */
    private fun unescape(text: String) = text.replace("\\r", "\r").replace("\\n", "\n").replace("\\x03", "\u0003")
}
