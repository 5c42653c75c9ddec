/*
 * Connects a VP3300 card reader through the Clearent SDK and forwards the reader's callbacks to
 * the Flutter side as "clearentEvent" maps on MainActivity's channel. initDevice must run first,
 * because nearly every method force-unwraps device or activity. deviceConnect then either connects
 * directly or starts a BLE scan, and the scan callback registers the listener once it finds the
 * named reader. The SDK calls isReady, which sets deviceReady; startReadToken refuses to run until
 * that flag is set, and the token arrives later through successfulTransactionToken.
 */
package com.evvitor.posmobile.clearent

import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast

import com.evvitor.posmobile.MainActivity
import com.evvitor.posmobile.Utils
import com.evvitor.posmobile.pax.PayRequest
import com.evvitor.posmobile.pax.PayResponse
import com.clearent.idtech.android.PublicOnReceiverListener
import com.clearent.idtech.android.domain.CardProcessingResponse
import com.clearent.idtech.android.domain.ClearentPaymentRequest
import com.clearent.idtech.android.family.DeviceFactory
import com.clearent.idtech.android.family.reader.VP3300
import com.clearent.idtech.android.token.domain.TransactionToken
import com.idtechproducts.device.Common
import com.idtechproducts.device.ErrorCodeInfo
import com.idtechproducts.device.ReaderInfo
import com.idtechproducts.device.StructConfigParameters
import com.idtechproducts.device.audiojack.tools.FirmwareUpdateTool
import com.idtechproducts.device.audiojack.tools.FirmwareUpdateToolMsg
import com.idtechproducts.device.bluetooth.BluetoothLEController

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class ClearentManager: PublicOnReceiverListener, FirmwareUpdateToolMsg {

    /**
     * Set by initDevice; callbacks dereference it and its channel with !!, so a callback arriving
     * before initDevice throws.
     */
    var activity: MainActivity? = null
    var ctx: AppContext? = null
    var device: VP3300? = null
    var btName: String? = null
    /**
     * False until the SDK calls isReady; startReadToken returns an error while it is false.
     */
    var deviceReady = false
    private var fwTool: FirmwareUpdateTool? = null
    /**
     * Starts true and is cleared by isReady, so the delayed configuration in deviceConnected runs
     * only while the reader has not yet reported ready.
     */
    var applyClearentConfig = true
    /**
     * The no-argument Handler binds to the looper of the thread that builds this manager; it runs
     * both the delayed configuration step and the delayed scan stop.
     */
    private val handler = Handler()

    /**
     * Always switches to the main thread first, then shows a dialog for a live Activity or falls
     * back to a long toast for any other Context.
     */
    fun showAlert(context: Context, title: String, message: String) {
        GlobalScope.launch(Dispatchers.Main) {
            if (context is Activity) {
                if (context.isFinishing || context.isDestroyed) {
                    // Activity context is finishing, and cannot attach a window to it.
                    return@launch
                }
                val builder = AlertDialog.Builder(context, AlertDialog.THEME_HOLO_DARK)
                builder.setTitle(title)
                    .setMessage(message)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show()
            } else {
                val toast: Toast = Toast.makeText(context, message, Toast.LENGTH_LONG)
                toast.show()
            }
        }
    }

    /**
     * Also turns off the post-connect configuration step for any later reconnect.
     */
    override fun isReady() {
        deviceReady = true
        applyClearentConfig = false
    }

    /**
     * A null token is ignored; otherwise the token string and last four digits go out as
     * token_success, and a channel failure becomes a debug alert.
     */
    override fun successfulTransactionToken(token: TransactionToken?) {
        if (token == null) return
        try {
            activity!!.channel!!.invokeMethod("clearentEvent", mapOf(
                "event" to "token_success",
                "token" to token.transactionToken,
                "last4" to token.lastFour))
        } catch (e: Exception) {
            showAlert(this.activity!! , "Debug", "successfulTransactionToken exception: " + e)
        }
    }

    override fun handleCardProcessingResponse(response: CardProcessingResponse?) {
        if (response == null) return
        try {
                // The channel is invoked directly when already on the main thread; otherwise the
                // call is hopped there through a coroutine, a pattern repeated in the display and
                // connection callbacks.
                if (Looper.getMainLooper().thread == Thread.currentThread()) {
                    activity!!.channel!!.invokeMethod("clearentEvent", mapOf(
                        "event" to "card_processing_response",
                        "code" to response.toString()))
                } else {
                    GlobalScope.launch(Dispatchers.Main) {
                        activity!!.channel!!.invokeMethod("clearentEvent", mapOf(
                            "event" to "card_processing_response",
                            "code" to response.toString()))
                    }
                }
        } catch (e: Exception) {
            showAlert(this.activity!! , "Debug", "handleCardProcessingResponse exception: " + e)
        }
    }
    /**
     * Shows the SDK's configuration error text as a debug alert rather than sending a channel
     * event.
     */
    override fun handleConfigurationErrors(p0: String?) {
        showAlert(activity!!, "Debug", "handleConfigErrors called, p0: " + p0)
    }

    /**
     * Lines are joined with commas, so ["INSERT", "CARD"] is sent as "INSERT,CARD"; null lines
     * give an empty message, and mode and flags are not forwarded.
     */
    override fun lcdDisplay(mode: Int, lines: Array<String>?, flags: Int) {
        if (Looper.getMainLooper().thread == Thread.currentThread()) {
            activity!!.channel!!.invokeMethod("clearentEvent", mapOf(
                "event" to "lcd_display",
                "message" to (lines?.joinToString(",") ?: "")))
        } else {
            GlobalScope.launch(Dispatchers.Main) {
                activity!!.channel!!.invokeMethod("clearentEvent", mapOf(
                    "event" to "lcd_display",
                    "message" to (lines?.joinToString(",") ?: "")))
            }
        }
    }

    /**
     * Sends the same lcd_display event as the shorter overload and ignores mode, flags, bytes and
     * tag.
     */
    override fun lcdDisplay(mode: Int, lines: Array<String>?, flags: Int, bytes: ByteArray?, tag: Byte) {
        if (Looper.getMainLooper().thread == Thread.currentThread()) {
            activity!!.channel!!.invokeMethod("clearentEvent", mapOf(
                "event" to "lcd_display",
                "message" to (lines?.joinToString(",") ?: "")))
        } else {
            GlobalScope.launch(Dispatchers.Main) {
                activity!!.channel!!.invokeMethod("clearentEvent", mapOf(
                    "event" to "lcd_display",
                    "message" to (lines?.joinToString(",") ?: "")))
            }
        }
    }

    /**
     * Configuration is scheduled 100 ms later while the event is sent now, so device_connected
     * reaches the channel before applyClearentConfiguration runs.
     */
    override fun deviceConnected() {
        handler.postDelayed({
            if (applyClearentConfig) {
                device!!.applyClearentConfiguration()
            }
        }, 100)
        if (Looper.getMainLooper().thread == Thread.currentThread()) {
            activity!!.channel!!.invokeMethod("clearentEvent", mapOf(
                "event" to "device_connected"))
        } else {
            GlobalScope.launch(Dispatchers.Main) {
                activity!!.channel!!.invokeMethod("clearentEvent", mapOf(
                    "event" to "device_connected"))
            }
        }
    }

    override fun deviceConfigured() {
    }

    /**
     * Sends only the event name, with no reason attached.
     */
    override fun deviceDisconnected() {
        if (Looper.getMainLooper().thread == Thread.currentThread()) {
            activity!!.channel!!.invokeMethod("clearentEvent", mapOf(
                "event" to "device_disconnected"))
        } else {
            GlobalScope.launch(Dispatchers.Main) {
                activity!!.channel!!.invokeMethod("clearentEvent", mapOf(
                    "event" to "device_disconnected"))
            }
        }
    }

    /**
     * The error code is turned into text by ErrorCodeInfo; unlike the display callbacks, this one
     * invokes the channel on whatever thread the SDK uses.
     */
    override fun timeout(errorCode: Int) {
        val errorCodeDescription = ErrorCodeInfo.getErrorCodeDescription(errorCode)
        activity!!.channel!!.invokeMethod("clearentEvent", mapOf(
            "event" to "timeout",
            "message" to errorCodeDescription))
    }

    /**
     * Sends a fixed message; the SDK supplies no battery level here.
     */
    override fun msgBatteryLow() {
        activity!!.channel!!.invokeMethod("clearentEvent", mapOf(
            "event" to "battery_low",
            "message" to "Payment device is low on battery!"))
    }

    override fun msgToConnectDevice() {
    }

    /**
     * Code and info are joined into one message, so code 3 with info "bad" becomes "p0: 3, p1:
     * bad".
     */
    override fun LoadXMLConfigFailureInfo(code: Int, info: String) {
        activity!!.channel!!.invokeMethod("clearentEvent", mapOf(
            "event" to "load_xml_config_failure",
            "message" to "p0: "+code+", p1: "+info))
    }

    override fun autoConfigProgress(progress: Int) {
    }

    override fun autoConfigCompleted(params: StructConfigParameters) {
    }


    ///////////////////////////////////////////////
    /// Firmware update callbacks
    ///////////////////////////////////////////////
    override fun onReceiveMsgUpdateFirmwareProgress(percent: Int) {}

    /**
     * Firmware results are received but discarded; fwTool is created in initDevice, yet nothing
     * here reacts to its callbacks.
     */
    override fun onReceiveMsgUpdateFirmwareResult(result: Int) {
    }

    override fun onReceiveMsgChallengeResult(result: Int, response: ByteArray) {
    }

    override fun msgAudioVolumeAdjustFailed() {}
    override fun dataInOutMonitor(data: ByteArray, isOutgoing: Boolean) {}
    override fun ICCNotifyInfo(data: ByteArray, info: String) {}

    /**
     * Stores btName in Common before scanning because mLeScanCallback reads the target from there,
     * and scans only when the adapter is enabled.
     */
    fun bluetoothScan(activity: MainActivity, enable: Boolean) {
        val bluetoothAdapter = (activity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        Common.setBLEDeviceName(btName)
        if (bluetoothAdapter.isEnabled) {
            if (enable) {
                // Stops scanning after a pre-defined scan period.
                val SCAN_PERIOD: Long = 30000
                // Each enabling call posts its own stop 30 seconds out; the stop is queued before
                // the scan starts.
                handler.postDelayed({
                    bluetoothAdapter.stopLeScan(mLeScanCallback)
                }, SCAN_PERIOD)


                bluetoothAdapter.startLeScan(mLeScanCallback)
            } else {
                // Stopping with the same callback instance is what ends the scan started above.
                bluetoothAdapter.stopLeScan(mLeScanCallback)
            }
        } else {
            // Runs whenever the adapter is disabled, with this fixed text as the message.
            Utils().showAlert(activity, "Permissions error",
                "Enable Location permission for this app in settings")
        }
    }
    /**
     * Builds the AppContext with the audio-jack VP3300 type and this manager as listener and the
     * MainActivity as context, then gets the reader from DeviceFactory and turns on verbose
     * logging.
     */
    fun initDevice(deviceType: ReaderInfo.DEVICE_TYPE, context: MainActivity, baseUrl: String, pubKey: String) {
        ctx = AppContext(ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ , this, context, baseUrl, pubKey, null)
        this.activity = context
        fwTool = FirmwareUpdateTool(this, context)
        device = DeviceFactory.getVP3300(ctx)
        device!!.log_setVerboseLoggingEnable(true)

    }

    fun deviceConnect(activity: MainActivity, bluetoothName: String? = null) {
        // The branch follows the type currently held by the reader, which setDeviceType can
        // change.
        val deviceType = device!!.device_getDeviceType()
        if (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT) {
            device!!.registerListen()
            device!!.device_configurePeripheralAndConnect()
        } else {
            // A Bluetooth reader with a null or empty name does nothing and reports nothing back.
            if (bluetoothName.isNullOrEmpty()) {
                // no name to scan for
            } else {
                btName = bluetoothName
                bluetoothScan(activity, true)
                // the callback below will connect to the device
            }
        }
    }

    private var btleDeviceAddress: String = "00:1C:97:14:FD:34"
    /**
     * Matches scan results against the name stored in Common: a 17-character value with colons at
     * indexes 2, 5, 8, 11 and 14 is treated as a hardware address and compared case-insensitively,
     * and any other value must equal the advertised name exactly.
     */
    private val mLeScanCallback = BluetoothAdapter.LeScanCallback { btleDevice: BluetoothDevice, _: Int, _: ByteArray ->
        val bleDeviceName = Common.getBLEDeviceName()
        var hasAddressFormat = false
        if (bleDeviceName != null) {
            hasAddressFormat = bleDeviceName.length == 17 &&
                    (bleDeviceName[2] == ':' && bleDeviceName[5] == ':' &&
                            bleDeviceName[8] == ':' && bleDeviceName[11] == ':' &&
                            bleDeviceName[14] == ':')
            if (hasAddressFormat) {
                val address = btleDevice.address
                if (address != null && address.equals(bleDeviceName, ignoreCase = true)) {
                    // The matched device is handed to BluetoothLEController before registerListen
                    // so the SDK connects to that device; the scan is not stopped here, so another
                    // matching result before the delayed stop repeats these steps.
                    BluetoothLEController.setBluetoothDevice(btleDevice)
                    btleDeviceAddress = address
                    device!!.registerListen()
                }
            } else {
                val btleDeviceName = btleDevice.name
                if (btleDeviceName != null && btleDeviceName == bleDeviceName) {
                    BluetoothLEController.setBluetoothDevice(btleDevice)
                    val address = btleDevice.address
                    btleDeviceAddress = address
                    device!!.registerListen()
                }
            }
        }
    }

    /**
     * Returns the SDK's result unchanged; the activity and bluetoothName arguments are not used.
     */
    fun setDeviceType(activity: MainActivity, deviceType: ReaderInfo.DEVICE_TYPE, bluetoothName: String? = null): Boolean {
        return(device!!.device_setDeviceType(deviceType))
    }

    fun startReadToken(payRequest: PayRequest): PayResponse {
        val response = PayResponse()
        // Without isReady having fired, no transaction is attempted.
        if (!deviceReady) {
            response.result = "error"
            response.message = "Device not ready"
            return response
        }
        val clearentRequest = ClearentPaymentRequest(
            payRequest.amount
        )
        // The tip goes in amtOther, the reader waits 30 seconds, and no extra tags are sent.
        clearentRequest.amtOther = payRequest.posTipAmount
        clearentRequest.timeout = 30
        clearentRequest.tags = null
        val result = device!!.device_startTransaction(clearentRequest)
        // Codes 0 and 61027 both count as a started transaction; any other code is turned into
        // text by the SDK. Success only means the reader started, and the card data comes back
        // through the callbacks.
        if (result == 0 || result == 61027) {
            response.result = "success"
        } else {
            val errorStr = "Error: " + device!!.device_getResponseCodeString(result)
            response.result = "error"
            response.message = errorStr
        }
        return response
    }

    /**
     * Returns the SDK's ping code unchanged and needs initDevice to have run.
     */
    fun ping(): Int {
        return device!!.device_pingDevice()
    }

    /**
     * Returns the SDK's cancel result code unchanged; no channel event is sent from here.
     */
    fun cancel(): Int {
        return device!!.device_cancelTransaction()
    }
}
