/*
 * Runs each job end to end: the Dart helper boots MainActivity, sends a channel call and waits for
 * the reply, while simulated terminals, printers, USB devices and scanners record what reached
 * them. PAX jobs are checked through the reply map and the last entry of PosLink.events. USB jobs
 * are checked through the UsbDevices shadow's scale answer and drawer count, and Bluetooth
 * printing through BixolonPrinter.events. The app's calls back into Dart are kept in dart.calls,
 * which is how barcode and reader events are checked. LoyaltyTest reuses the order fixture in the
 * companion.
 */
package com.evvitor.posmobile

import android.content.Context
import android.os.SystemClock
import android.view.KeyCharacterMap
import android.view.KeyEvent
import com.bixolon.sample.PrinterControl.BixolonPrinter
import com.evvitor.posmobile.frontfacing.ItemsAdapter
import com.pax.poslink.PosLink
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.concurrent.TimeUnit

/** One test a job: the call goes in through MainActivity's channel (or a device), the result is checked. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [UsbDevices::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class JobsTest {
    private val dart = Dart()
    /**
     * An int_addr of AIDL selects the AIDL communication setting, as ManagerTest checks.
     */
    private val pax = mapOf("device_id" to "pax1", "int_addr" to "AIDL")

    /**
     * Each test passes its own posRefNo; ManagerTest shows that a repeated ref makes the terminal
     * answer with a duplicate.
     */
    private fun pay(ref: Int, amount: Double = 20.0, tip: Double = 0.0) = dart.call("paxPay", mapOf("device" to pax,
        "request" to mapOf("amount" to amount, "tenderType" to "CREDIT", "transType" to "SALE", "posRefNo" to ref,
            "posTipAmount" to tip, "doTokenRequest" to true))) as Map<*, *>

    private fun lastEvent() = PosLink.events.last()

    @Test
    fun paxPayApprovesTheAmountWithTipAndToken() {
        val reply = pay(101, 20.0, 3.0)
        assertEquals("success", reply["result"])
        assertEquals(20.0, reply["amount"])
        assertEquals(3.0, reply["tip_amount"])
        assertEquals("1111", reply["digits"])
        assertTrue((reply["token"] as String).isNotEmpty())
        // The request carries the amount in cents, 20.0 × 100 = "2000", and sends the 3.0 tip
        // apart from it.
        assertEquals("2000", dart.activity.poslink!!.PaymentRequest.Amount)
    }

    @Test
    fun paxPullFindsThePaymentByPosRef() {
        val paid = pay(102, 15.0)
        // The pull finds the payment by posRefNo alone and must return the same terminal ref_num
        // the sale gave.
        val reply = dart.call("paxPull", mapOf("device" to pax, "request" to mapOf("posRefNo" to 102))) as Map<*, *>
        assertEquals(listOf("success", 15.0, paid["ref_num"]), listOf(reply["result"], reply["amount"], reply["ref_num"]))
    }

    @Test
    fun paxVoidVoidsByTerminalRef() {
        val paid = pay(103)
        // The void names both the POS ref and the terminal ref from the sale, and the simulator's
        // event records both.
        val reply = dart.call("paxVoid", mapOf("device" to pax, "request" to mapOf("posRefNo" to 103, "terminal_ref_num" to paid["ref_num"]))) as Map<*, *>
        assertEquals("success", reply["result"])
        assertEquals("VOID of 103 (ref ${paid["ref_num"]})", lastEvent())
    }

    @Test
    fun paxAdjustSetsTheTip() {
        val paid = pay(104)
        val reply = dart.call("paxAdjust", mapOf("device" to pax, "request" to mapOf("posRefNo" to 104, "amount" to 20.0,
            "posTipAmount" to 4.0, "terminal_ref_num" to paid["ref_num"]))) as Map<*, *>
        assertEquals(listOf("success", 20.0, 4.0), listOf(reply["result"], reply["amount"], reply["tip_amount"]))
    }

    @Test
    fun paxBatchCloseRepliesResultAndMessage() {
        pay(105)
        // A successful close replies with a null message.
        assertEquals(mapOf("result" to "success", "message" to null), dart.call("paxBatchClose", mapOf("device" to pax)))
        assertTrue(lastEvent().startsWith("batch"))
    }

    @Test
    fun paxPrintTextDropsInvertTagsAndTheLogo() {
        // The "__LOGO__" marker and the "<invert>" tag are removed before text printing, so only
        // "THANKS" reaches the terminal.
        val reply = dart.call("paxPrintText", mapOf("device" to pax, "text" to "__LOGO__<invert>THANKS")) as Map<*, *>
        assertEquals("success", reply["result"])
        assertEquals("printed: THANKS", lastEvent())
    }

    @Test
    fun paxPrintImageRendersTheText() {
        val reply = dart.call("paxPrintImage", mapOf("device" to pax, "text" to "Order 1\n-----\nTotal", "draw_logo" to false)) as Map<*, *>
        assertEquals("success", reply["result"])
        // The simulator's event reads "printed image WIDTHxHEIGHT", and the three text lines must
        // give a height above 3 × 36.
        val size = lastEvent().removePrefix("printed image ").split("x").map { it.toInt() }
        assertTrue(size.toString(), size[0] > 100 && size[1] > 3 * 36)
        // A file named company_logo in filesDir is what draw_logo adds; the printed image keeps
        // its width and grows by 128 in height.
        File("examples/logo.png").copyTo(File(dart.activity.filesDir, "company_logo"))
        dart.call("paxPrintImage", mapOf("device" to pax, "text" to "Order 1\n-----\nTotal", "draw_logo" to true))
        assertEquals("printed image ${size[0]}x${size[1] + 128}", lastEvent())
    }

    @Test
    fun paxOpenDrawerRepliesAtOnceAndOpens() {
        // The reply comes before the drawer opens, so settle() lets the background work finish
        // before the event is checked.
        assertEquals("success", (dart.call("paxOpenDrawer") as Map<*, *>)["result"])
        dart.settle()
        assertEquals("drawer opened", lastEvent())
    }

    @Test
    fun checkPicRepliesTheWidthOrFailure() {
        // The reply is the decoded image's width as a string, or "failure" when the bytes are not
        // an image.
        assertEquals("64", dart.call("checkPic", mapOf("data" to File("examples/logo.png").readBytes())))
        assertEquals("failure", dart.call("checkPic", mapOf("data" to "not an image".toByteArray())))
    }

    @Test
    fun readWeightReadsTheScale() {
        // The answer ends with CR LF pairs and an ETX byte; the reply keeps "1.25lb" as the
        // message and splits it into weight 1.25 and units "lb".
        UsbDevices.scaleAnswer = "1.25lb\r\n\r\n\u0003".toByteArray()
        UsbDevices.attach(dart.activity, 1027, 24577, "S1", true)
        // The int_addr joins the attached device's vendor and product ids with an underscore.
        val reply = dart.call("readWeight", mapOf("device" to mapOf("device_model" to "brecknell", "int_addr" to "USB:1027_24577")))
        assertEquals(mapOf("result" to "success", "message" to "1.25lb", "weight" to 1.25, "units" to "lb"), reply)
    }

    @Test
    fun clearentReaderGivesATokenOnceReady() {
        dart.call("clearentInitDevice", mapOf("baseUrl" to "https://gateway.example", "pubKey" to "pk", "deviceType" to "DEVICE_VP3300_AJ"))
        val request = mapOf("request" to mapOf("amount" to 12.5))
        // No transaction starts before clearentConnect.
        assertEquals("Device not ready", (dart.call("clearentStartTransaction", request) as Map<*, *>)["message"])
        dart.call("clearentConnect")
        // The connection completes on the main looper, so 100 ms of looper time passes before ping
        // and start succeed.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        assertEquals(mapOf("result" to 0), dart.call("clearentPing"))
        assertEquals("success", (dart.call("clearentStartTransaction", request) as Map<*, *>)["result"])
        // Presenting a card produces the events below in order, and the last call to Dart carries
        // the card number's last four digits.
        dart.activity.clearentManager!!.device!!.presentCard("4000123412341234")
        val events = dart.calls.filter { it.method == "clearentEvent" }.map { it.argument<String>("event") }
        assertEquals(listOf("device_connected", "lcd_display", "token_success"), events)
        assertEquals("1234", dart.calls.last().argument<String>("last4"))
        assertEquals(mapOf("result" to 0), dart.call("clearentCancel"))
    }

    @Test
    fun hpOpenDrawerAsksPermissionFirst() {
        val drawer = mapOf("device" to mapOf("int_addr" to "USB:HP1"))
        // drawerOpened lives in the companion and keeps its value between tests, so the count is
        // compared against this starting value.
        val opened = UsbDevices.drawerOpened
        UsbDevices.attach(dart.activity, 1008, 1, "HP1", false)
        // Without USB permission the call still replies success but sends nothing to the drawer.
        assertEquals(mapOf("result" to "success"), dart.call("hpOpenDrawer", drawer))
        dart.settle()
        assertEquals(opened, UsbDevices.drawerOpened)
        // Re-attaching the device with permission granted lets the same request reach the drawer
        // once.
        UsbDevices.attach(dart.activity, 1008, 1, "HP1", true)
        dart.call("hpOpenDrawer", drawer)
        dart.settle()
        assertEquals(opened + 1, UsbDevices.drawerOpened)
    }

    @Test
    fun submitFrontFacingShowsTheOrder() {
        dart.attachDisplay()
        // The first submit passes fee_product_id through the device's additional JSON.
        assertEquals(mapOf("result" to "success"), dart.call("submitFrontFacing", order("{\"fee_product_id\": \"99\"}")))
        // The second submit has no fee_product_id, yet the adapter checked below still holds 99.
        dart.call("submitFrontFacing", order())
        val presentation = dart.activity.frontFacingPresentation!!
        assertTrue(presentation.isShowing)
        assertEquals("Total: $21.60", presentation.header!!.text.toString())
        val adapter = presentation.cartView!!.adapter as ItemsAdapter
        // 5 rows: the header, the single Burger line, and Subtotal, Tax and Total.
        assertEquals(5 to 99, adapter.itemCount to adapter.feeProductID)
    }

    @Test
    fun bixolonPrintsCutsAndOpensTheDrawer() {
        val device = mapOf("device_model" to "SRP-350", "int_addr" to "BT:00:11:22:33:44:55")
        // paperOut is a static switch on the simulated printer; it is cleared right after the
        // failing call so that the next print works.
        BixolonPrinter.paperOut = true
        val failed = dart.call("bixolonPrint", mapOf("device" to device, "text" to "Hello")) as Map<*, *>
        BixolonPrinter.paperOut = false
        assertEquals("error" to "Open the printer, but failed to print.", failed["result"] to failed["message"])
        assertEquals("success", (dart.call("bixolonPrint", mapOf("device" to device, "text" to "Hello")) as Map<*, *>)["result"])
        // Each event starts with a prefix before its first space, which substringAfter drops; the
        // printing is followed by a paper cut.
        assertEquals(listOf("printed: Hello", "paper cut"), BixolonPrinter.events.takeLast(2).map { it.substringAfter(" ") })
        assertEquals("success", (dart.call("bixolonDrawer", mapOf("device" to device)) as Map<*, *>)["result"])
        assertEquals("drawer opened", BixolonPrinter.events.last().substringAfter(" "))
    }

    @Test
    fun barcodesReachDartFromZebraAndPaxKeyEvents() {
        val sdk = dart.activity.sdkHandler!!
        // Registers scanner 3, after which a scanned barcode reaches Dart as kbActionMultiple.
        sdk.scannerAppeared(3, "DS8178")
        sdk.barcodeScanned("012345678905")
        // On the A920Pro model a multi-character key event is forwarded as a barcode; on Pixel the
        // "999" event is not.
        ShadowBuild.setModel("A920Pro")
        dart.activity.dispatchKeyEvent(KeyEvent(SystemClock.uptimeMillis(), "4006381333931", KeyCharacterMap.VIRTUAL_KEYBOARD, 0))
        ShadowBuild.setModel("Pixel")
        dart.activity.dispatchKeyEvent(KeyEvent(SystemClock.uptimeMillis(), "999", KeyCharacterMap.VIRTUAL_KEYBOARD, 0))
        val barcodes = dart.calls.filter { it.method == "kbActionMultiple" }.map { it.argument<String>("barcode") }
        assertEquals(listOf("012345678905", "4006381333931"), barcodes)
    }

    @Test
    fun zebraLifeCycleAndReadWeight() {
        val sdk = dart.activity.sdkHandler!!
        val zebra = dart.activity.zebraDelegate!!
        sdk.scannerAppeared(5, "DS8178")
        // The weight is reported as the string "2.50".
        sdk.setWeight("2.50", "English")
        assertEquals(5, zebra.getScannerId())
        assertEquals("2.50", zebra.readWeight()["weight"])
        // After the scanner disappears, its id resets to 0 and no weight is reported.
        sdk.scannerDisappeared()
        assertEquals(0, zebra.getScannerId())
        assertEquals(null, zebra.readWeight()["weight"])
    }

    @Test
    fun unknownMethodRepliesNotImplemented() {
        assertEquals("notImplemented", dart.call("noSuchMethod"))
    }

    @Test
    fun alertsShowADialogOnAnActivityAndAToastElsewhere() {
        dart.activity.showAlert(dart.activity, "Title", "On the activity")
        // An application context is not an Activity, so the alert falls back to a toast.
        Utils().showAlert(dart.activity.applicationContext, "Title", "Elsewhere")
        dart.settle()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("On the activity", org.robolectric.Shadows.shadowOf(dialog).message)
        assertEquals("Elsewhere", ShadowToast.getTextOfLatestToast())
    }

    companion object {
        /**
         * additional is a JSON string inside the device map, carrying options such as
         * fee_product_id and the loyalty flags; customer_guid "g-7" matches LoyaltyTest's first
         * customer.
         */
        fun order(additional: String = "", payments: List<Map<String, Any>> = emptyList()) = mapOf(
            "device" to mapOf("additional" to additional),
            "order" to mapOf("id" to 1, "guid" to "o-1", "all_tax_rates" to "", "discount" to 0.0, "discount_qty" to 0.0,
                "reward_total" to 0.0, "subtotal" to 20.0, "tax" to 1.6, "tax_rounding_diff" to 0.0, "total" to 21.6,
                "status" to "new", "location_name" to "Main", "location_id" to 1, "employee_name" to "Sam",
                "screen_name" to "A1", "table_no" to "1", "customer_name" to "ANA", "customer_guid" to "g-7"),
            "items" to listOf(mapOf("id" to 11, "guid" to "l-11", "name" to "Burger", "qty" to 2.0, "subtotal" to 20.0, "total" to 20.0)),
            "payments" to payments)
    }
}
