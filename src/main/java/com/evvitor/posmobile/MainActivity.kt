/*
 * MainActivity hosts the Flutter UI and bridges one method channel between Dart and native payment
 * terminals, printers, scales, cash drawers, barcode scanners and a customer-facing display.
 * configureFlutterEngine creates the device SDK objects once: PosLink and the Zebra scanner on an
 * IO coroutine, and ClearentManager directly. It then registers a handler that turns argument maps
 * into Device and PayRequest objects and answers either at once or from IO coroutines that are
 * handed the MethodChannel.Result. Native code calls back into Dart on the same channel, and the
 * suspend functions use suspendCoroutine so background code can await Dart's reply. Every callback
 * into Dart and dispatchKeyEvent use channel!!, so configureFlutterEngine must run before any of
 * them.
 */
package com.evvitor.posmobile

import android.content.Context
import android.app.PendingIntent
import android.content.Intent
import android.graphics.BitmapFactory
import android.hardware.display.DisplayManager
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Bundle
import android.os.PersistableBundle
import android.view.KeyEvent

import com.evvitor.posmobile.clearent.ClearentManager
import com.evvitor.posmobile.db.entity.Customer
import com.evvitor.posmobile.pax.Manager
import com.evvitor.posmobile.pax.POSLinkCreatorWrapper
import com.evvitor.posmobile.pax.PayRequest
import com.evvitor.posmobile.pax.PayResponse
import com.evvitor.posmobile.scale.Zebra
import com.idtechproducts.device.ReaderInfo.DEVICE_TYPE
import com.pax.poslink.PosLink
import com.zebra.scannercontrol.DCSSDKDefs
import com.zebra.scannercontrol.SDKHandler

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant

import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.Dispatchers.IO
import kotlinx.coroutines.Dispatchers.Main
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class MainActivity : FlutterActivity() {
    /**
     * This name must match the MethodChannel name used on the Dart side, or calls in either
     * direction find no handler.
     */
    private val CHANNEL = "posmobile.flutter.dev"
    /**
     * Assigned in configureFlutterEngine and replaced on each engine configuration; it stays null
     * before that, so any channel!! call made earlier throws.
     */
    var channel: MethodChannel? = null
    /**
     * The device objects below are created lazily in configureFlutterEngine, and null checks there
     * keep one instance across repeated engine configuration.
     */
    var poslink: PosLink? = null
    var sdkHandler: SDKHandler? = null
    var zebraDelegate: Zebra? = null
    var clearentManager: ClearentManager? = null
    /**
     * Created on the first presentationSubmit that finds a presentation display, then reused.
     */
    var frontFacingPresentation: FrontFacingPresentation? = null


    override fun onCreate(savedInstanceState: Bundle?, persistentState: PersistableBundle?) {
        super.onCreate(savedInstanceState, persistentState)
    }

    /**
     * Posts the alert to the Main dispatcher, so callers running on IO coroutines can use it.
     */
    fun showAlert(context: Context, title: String, message: String) {
        GlobalScope.launch(Main) {
            showAlertMessage(context, title, message)
        }
    }

    /**
     * Finds the attached USB device whose address, "USB:" followed by its serial, equals intAddr,
     * then sends one control transfer on interface 0. If permission is missing, it only requests
     * it and returns, so the caller must retry after the user grants access.
     */
    fun openLocalHpDrawer(context: Context, intAddr: String) {
        val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        for (device in usbManager.deviceList.values) {
            // For example, a device with serial ABC123 matches an intAddr of "USB:ABC123". The
            // loop has no break, so every matching device is handled.
            if ("USB:"+device.serialNumber.toString() == intAddr) {
                val intf: UsbInterface = device.getInterface(0)

                if (!usbManager.hasPermission(device)) {
                    // The broadcast uses an explicit intent for this class and FLAG_IMMUTABLE;
                    // requestPermission then shows the system dialog.
                    val permissionIntent = PendingIntent.getBroadcast(context, 0, Intent(context,javaClass), PendingIntent.FLAG_IMMUTABLE)
                    usbManager.requestPermission(device, permissionIntent)
                    return
                }
                else {
                    val connection = usbManager.openDevice(device)
                    // Passing true forces any kernel driver bound to the interface to detach, so
                    // the claim can succeed.
                    connection.claimInterface(intf, true)
                    val data = byteArrayOf(0x03, 0x01, 0x00, 0x00)
                    // Under the USB standard, request type 0x20 is a host-to-device class request
                    // addressed to the device. A timeout of 0 makes Android wait without limit.
                    connection.controlTransfer(0x20, 9, 0, 1, data, data.size, 0)
                    // Releasing the interface and closing the connection lets later calls open the
                    // device again.
                    connection.releaseInterface(intf)
                    connection.close()
                }
            }
        }

    }

    /**
     * Asks Dart to look up a customer and suspends until FindCustomerResult resumes the
     * continuation. invokeMethod must run on the main thread, hence launch(Main). The caller stays
     * suspended until Dart replies through that result object.
     */
    suspend fun findCustomer(field: String, value: String): Customer? {
        return suspendCoroutine { continuation ->
            GlobalScope.launch(Main) {
                channel!!.invokeMethod("findCustomer", mapOf("field" to field, "value" to value), FindCustomerResult(continuation))
            }
        }
    }

    /**
     * Follows the same suspend-and-resume pattern; the customer goes as its toMap form and
     * InsertCustomerResult supplies the Int? result.
     */
    suspend fun insertCustomer(data: Customer): Int? {
        return suspendCoroutine { continuation ->
            GlobalScope.launch(Main) {
                channel!!.invokeMethod("insertCustomer", mapOf("customer" to data.toMap()), InsertCustomerResult(continuation))
            }
        }
    }

    suspend fun updateCustomer(data: Customer): Int? {
        return suspendCoroutine { continuation ->
            GlobalScope.launch(Main) {
                // Only guid, phone_number and customer_name are sent, under the Dart method name
                // updateCustomerData.
                channel!!.invokeMethod("updateCustomerData", mapOf("guid" to data.guid, "phone_number" to data.phone_number, "customer_name" to data.customer_name), UpdateCustomerResult(continuation))
            }
        }
    }

    /**
     * Fire-and-forget: no result callback is passed, so Dart's return value is discarded. runSync
     * and updateEmailByGuid work the same way.
     */
    fun assignOrderCustomer(customer: Customer) {
        GlobalScope.launch(Main) {
            channel!!.invokeMethod("assignCustomer", mapOf("customer" to customer.toMap()))
        }
    }

    fun runSync(entityType: String) {
        GlobalScope.launch(Main) {
            channel!!.invokeMethod("runSync", mapOf("entity_type" to entityType))
        }
    }

    fun updateEmailByGuid(guid: String, email: String) {
        GlobalScope.launch(Main) {
            channel!!.invokeMethod("updateEmailByGuid", mapOf("guid" to guid, "email" to email))
        }
    }

    /**
     * The SDK setup below runs on an IO coroutine, so constructing PosLink and the scanner SDK
     * does not block the main thread while the engine is configured.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        if (this.poslink == null) {
            GlobalScope.launch(IO) {
                val context = applicationContext
                this@MainActivity.poslink = POSLinkCreatorWrapper.create(this@MainActivity)
                if (this@MainActivity.sdkHandler == null) {
                    this@MainActivity.sdkHandler = SDKHandler(context)
                }
                if (this@MainActivity.sdkHandler != null) {
                    if (this@MainActivity.zebraDelegate == null) {
                        // The delegate gets the current activity. When a delegate already exists,
                        // only its context is refreshed (else branch), so scanner events reach the
                        // live activity.
                        this@MainActivity.zebraDelegate = Zebra(getActivity())
                        this@MainActivity.sdkHandler!!.dcssdkSetDelegate(zebraDelegate)

                        this@MainActivity.sdkHandler!!.dcssdkEnableAvailableScannersDetection(true)

                        // The bitwise OR merges eight event flags into one mask, so a single
                        // subscription call covers all of them.
                        val notificationsMask = DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_BARCODE.value or
                                DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_BINARY_DATA.value or
                                DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_IMAGE.value or
                                DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_SCANNER_APPEARANCE.value or
                                DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_SCANNER_DISAPPEARANCE.value or
                                DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_SESSION_ESTABLISHMENT.value or
                                DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_SESSION_TERMINATION.value or
                                DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_VIDEO.value

                        this@MainActivity.sdkHandler!!.dcssdkSubsribeForEvents(notificationsMask)

                        // Puts the scanner SDK in SNAPI mode.
                        this@MainActivity.sdkHandler!!.dcssdkSetOperationalMode(DCSSDKDefs.DCSSDK_MODE.DCSSDK_OPMODE_SNAPI)
                    } else {
                        this@MainActivity.zebraDelegate!!.context = getActivity()
                    }
                }
            }
        }
        // ClearentManager is created synchronously, because the clearent branches of the handler
        // use clearentManager!! as soon as Dart calls them.
        if (this.clearentManager == null) {
            this.clearentManager = ClearentManager()
        }
        super.configureFlutterEngine(flutterEngine)
        GeneratedPluginRegistrant.registerWith(flutterEngine)
        // The channel is bound to this engine's binary messenger; the handler below receives every
        // Dart call on it.
        channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)
        val activity = this
        // The handler runs on the main thread. Terminal, printer, scale and drawer work is sent to
        // IO coroutines that take result and answer Dart from there; the remaining branches reply
        // inline.
        channel!!.setMethodCallHandler { call, result ->
            if (call.method == "paxPay") {
                val deviceParam: Map<String, Any>? = call.argument<Map<String,Any>>("device")
                val requestParam: Map<String, Any>? = call.argument<Map<String,Any>>("request")
                val device = Device()
                // The device and request arguments are required: if either is missing, !! throws
                // inside the handler.
                device.fromMap(deviceParam!!)
                val payRequest = PayRequest()
                payRequest.fromMap(requestParam!!)
                val manager = Manager()
                GlobalScope.launch(IO) {
                    // runPaxPayment receives result, so Dart's call completes only when that
                    // function replies.
                    activity.runPaxPayment(manager, device, payRequest, result)
                }
            } else if (call.method == "paxPull") {
                val deviceParam: Map<String, Any>? = call.argument<Map<String,Any>>("device")
                val requestParam: Map<String, Any>? = call.argument<Map<String,Any>>("request")
                val device = Device()
                device.fromMap(deviceParam!!)
                val payRequest = PayRequest()
                payRequest.fromMap(requestParam!!)
                val manager = Manager()
                GlobalScope.launch(IO) {
                    activity.runPaxPull(manager, device, payRequest, result)
                }
            } else if (call.method == "paxVoid") {
                val deviceParam: Map<String, Any>? = call.argument<Map<String,Any>>("device")
                val requestParam: Map<String, Any>? = call.argument<Map<String,Any>>("request")
                val device = Device()
                device.fromMap(deviceParam!!)
                val payRequest = PayRequest()
                payRequest.fromMap(requestParam!!)
                val manager = Manager()
                GlobalScope.launch(IO) {
                    voidPayment(manager, activity, device, payRequest, result)
                }
            } else if (call.method == "checkPic") {
                val logoBmp: ByteArray? = call.argument<ByteArray>("data")
                // decodeByteArray returns null when the bytes are not a decodable image. For
                // example, a 384-pixel-wide logo replies "384"; undecodable bytes reply "failure".
                // A missing data argument makes logoBmp!! throw.
                val bm = BitmapFactory.decodeByteArray(logoBmp, 0, logoBmp!!.size)
                if (bm != null) {
                    result.success(bm.width.toString())
                } else {
                    result.success("failure")
                }
            } else if (call.method == "paxOpenDrawer") {
                val manager = Manager()
                GlobalScope.launch(IO) {
                    openDrawer(manager, activity)
                }
                // Success is sent at once, before openDrawer has run on IO, so Dart does not learn
                // the outcome of the drawer command.
                val payResponse = PayResponse()
                payResponse.result = "success"
                payResponse.message = ""
                result.success(payResponse.toMap())
            } else if(call.method == "paxPrintText") {
                val deviceParam: Map<String, Any>? = call.argument<Map<String,Any>>("device")
                val printText: String? = call.argument<String>("text")
                val device = Device()
                device.fromMap(deviceParam!!)
                val manager = Manager()
                GlobalScope.launch(IO) {
                    printText(manager, activity, device, printText, result)
                }
            } else if(call.method == "paxPrintImage") {
                val deviceParam: Map<String, Any>? = call.argument<Map<String,Any>>("device")
                val imageText: String? = call.argument<String>("text")
                val drawLogo: Boolean? =  call.argument<Boolean>("draw_logo")
                val utils = Utils()
                // The text is rendered to a bitmap on the main thread at size 36f before the IO
                // dispatch; draw_logo is required by drawLogo!!.
                val imageToPrint = utils.textToBitmap(imageText!!, this@MainActivity.applicationContext, 36f, false, drawLogo!!)
                val device = Device()
                device.fromMap(deviceParam!!)
                val manager = Manager()
                GlobalScope.launch(IO) {
                    // activity is passed for two separate parameters of printImage.
                    printImage(manager, activity, activity, device, imageToPrint, result)
                }
            } else if (call.method == "paxAdjust") {
                val manager = Manager()
                val deviceParam: Map<String, Any>? = call.argument<Map<String,Any>>("device")
                val requestParam: Map<String, Any>? = call.argument<Map<String,Any>>("request")
                val device = Device()
                device.fromMap(deviceParam!!)
                val payRequest = PayRequest()
                payRequest.fromMap(requestParam!!)
                GlobalScope.launch(IO) {
                    adjustPayment(manager, activity, device, payRequest, result)
                }
            } else if (call.method == "paxBatchClose") {
                val manager = Manager()
                val deviceParam: Map<String, Any>? = call.argument<Map<String,Any>>("device")
                val device = Device()
                device.fromMap(deviceParam!!)
                GlobalScope.launch(IO) {
                    activity.batchCloseAndReport(manager, device, result)
                }
            } else if (call.method == "readWeight") {
                val deviceParam: Map<String, Any>? = call.argument<Map<String,Any>>("device")
                val device = Device()
                device.fromMap(deviceParam!!)
                GlobalScope.launch(IO) {
                    activity.readScaleWeight(device, result)
                }
            } else if (call.method == "clearentInitDevice") {
                val baseUrl: String = call.argument<String>("baseUrl")!!
                val pubKey: String = call.argument<String>("pubKey")!!
                val deviceTypeStr: String = call.argument<String>("deviceType")!!
                // valueOf throws IllegalArgumentException unless deviceType exactly matches a
                // DEVICE_TYPE constant name.
                val deviceType: DEVICE_TYPE = DEVICE_TYPE.valueOf(deviceTypeStr)
                this@MainActivity.clearentManager!!.initDevice(deviceType, this@MainActivity, baseUrl, pubKey)
                result.success(null)
            } else if (call.method == "clearentSetDeviceType") {
                val deviceTypeStr: String = call.argument<String>("deviceType")!!
                val btDeviceName: String = call.argument<String>("btDeviceName")!!

                val deviceType: DEVICE_TYPE = DEVICE_TYPE.valueOf(deviceTypeStr)
                this@MainActivity.clearentManager!!.setDeviceType(this@MainActivity, deviceType, btDeviceName)
                result.success(null)
            }  else if (call.method == "clearentStartTransaction") {
                val requestParam: Map<String, Any>? = call.argument<Map<String,Any>>("request")
                val payRequest = PayRequest()
                payRequest.fromMap(requestParam!!)
                // startReadToken runs synchronously on the main thread, and its PayResponse is
                // returned as a map.
                val payResponse: PayResponse = this@MainActivity.clearentManager!!.startReadToken(payRequest)
                result.success(payResponse.toMap())
            } else if (call.method == "clearentPing") {
                // The Int status from ping is wrapped as {"result": code}; clearentCancel replies
                // the same way.
                val ret: Int = this@MainActivity.clearentManager!!.ping()
                result.success(mapOf("result" to ret))
            } else if (call.method == "clearentConnect") {
                // Unlike clearentSetDeviceType, btDeviceName is optional here and may be passed on
                // as null.
                val btDeviceName: String? = call.argument<String?>("btDeviceName")
                this@MainActivity.clearentManager!!.deviceConnect(this@MainActivity, btDeviceName)
                result.success(null)
            } else if (call.method == "clearentCancel") {
                val ret: Int = this@MainActivity.clearentManager!!.cancel()
                result.success(mapOf("result" to ret))
            } else if (call.method == "hpOpenDrawer") {
                val deviceParam: Map<String, Any>? = call.argument<Map<String,Any>>("device")
                val device = Device()
                device.fromMap(deviceParam!!)
                GlobalScope.launch(IO) {
                    activity.openDrawer(device)
                }
                // Success is reported without waiting for openDrawer(device) to finish.
                result.success(mapOf("result" to "success"))
            } else if (call.method == "submitFrontFacing") {
                val deviceParam: Map<String, Any>? = call.argument<Map<String,Any>>("device")
                val device = Device()
                device.fromMap(deviceParam!!)

                val orderParam: Map<String, Any>? = call.argument<Map<String,Any>>("order")
                val itemsParam: List<Map<String, Any>>? = call.argument<List<Map<String,Any>>>("items")
                val modifiersParam: List<Map<String, Any>>? = call.argument<List<Map<String,Any>>>("modifiers")
                val paymentsParam: List<Map<String, Any>>? = call.argument<List<Map<String,Any>>>("payments")

                // This branch rebuilds the order graph from flat lists: items are required, while
                // modifiers and payments may be absent.
                val order = Order()
                val orderFull = OrderFullData()
                orderFull.order = order.fromMap(orderParam!!)

                val payments = mutableListOf<Orderpayment>()
                val modifiers = mutableListOf<OrderlineModifier>()
                modifiersParam?.forEach {
                    val modifier = OrderlineModifier()
                    modifier.fromMap(it)
                    modifiers.add(modifier)
                }

                val items = mutableListOf<OrderlineAndModifiers>()
                itemsParam!!.forEach {
                    val item = OrderlineAndModifiers()
                    item.item = Orderline()
                    item.item!!.fromMap(it)
                    val modifierList = mutableListOf<OrderlineModifier>()
                    // Each item collects the modifiers whose order_item_id equals its id. For
                    // example, item 7 gets every modifier with order_item_id 7; a modifier
                    // matching no item is dropped.
                    modifiers.forEach { modifier ->
                        if (modifier.order_item_id == item.item!!.id) {
                            modifierList.add(modifier)
                        }
                    }

                    item.modifierList = modifierList
                    items.add(item)
                }

                paymentsParam?.forEach {
                    val payment = Orderpayment()
                    payment.fromMap(it)
                    payments.add(payment)
                }

                orderFull.itemList = items
                orderFull.paymentList = payments
                // presentationSubmit runs on the main thread, which Presentation.show requires.
                this@MainActivity.presentationSubmit(orderFull, device)
                result.success(mapOf("result" to "success"))
            } else if(call.method == "bixolonPrint"){
                val deviceParam: Map<String, Any>? = call.argument<Map<String,Any>>("device")
                val text: String? = call.argument<String?>("text")
                val device = Device()
                device.fromMap(deviceParam!!)
                GlobalScope.launch(IO) {
                    // printReceipt receives result and answers Dart once printing completes;
                    // bixolonDrawer follows the same pattern with kickDrawer.
                    activity.printReceipt(text, device, result)
                }
            }
            else if(call.method == "bixolonDrawer"){
                val deviceParam: Map<String, Any>? = call.argument<Map<String,Any>>("device")
                val device = Device()
                device.fromMap(deviceParam!!)
                GlobalScope.launch(IO) {
                    activity.kickDrawer(device, result)
                }
            }
            else {
                // Any method name not matched above gets notImplemented, which Dart sees as a
                // MissingPluginException.
                result.notImplemented()
            }
        }
    }

    /**
     * Uses the first display in the presentation category and does nothing when there is none. The
     * presentation is built once with the first call's data and device; later calls only refresh
     * it with new data, so the device from the first call is kept.
     */
    fun presentationSubmit(data: OrderFullData, device: Device) {
        val displayManager = this.context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        val displays = displayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION)
        if (displays.isNotEmpty()) {
            if (frontFacingPresentation == null) {
                frontFacingPresentation = FrontFacingPresentation(this, displays[0], data, device)
            }
            frontFacingPresentation!!.refresh(data)
            frontFacingPresentation!!.show()
        }
    }

    // On these PAX models the scanner delivers barcodes as ACTION_MULTIPLE key events
    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        // Only these exact Build.MODEL values are checked; on other devices, events go straight to
        // the default handling.
        if (Build.MODEL == "Aries8" || Build.MODEL == "A77" || Build.MODEL == "A920Pro") {
            if (event != null) {
                if (event.action == KeyEvent.ACTION_MULTIPLE) {
                    if (event.characters != null && event.characters.isNotEmpty()) {
                        // The scanned characters are forwarded to Dart as kbActionMultiple with a
                        // barcode key; null or empty characters are ignored.
                        channel!!.invokeMethod("kbActionMultiple", mapOf("barcode" to event.characters))
                    }
                }
            }
        }
        // The event is still passed to super, so normal key handling continues after forwarding.
        return super.dispatchKeyEvent(event)
    }



}
