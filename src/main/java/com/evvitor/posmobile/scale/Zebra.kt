/*
 * Acts as the Zebra scanner SDK's event delegate for a MainActivity context. When a scanner
 * appears, it remembers the scanner's id and opens a session, and an established session turns on
 * automatic re-establishment. Barcode events are decoded as UTF-8 and forwarded over the
 * activity's channel, while readWeight sends a read-weight command for the remembered scanner and
 * flattens the XML reply into a map. currentScannerId is the shared state: it is 0 until a scanner
 * appears and again after that scanner disappears. Most methods cast context to MainActivity and
 * require its sdkHandler to be set.
 */
package com.evvitor.posmobile.scale

import android.content.Context
import com.evvitor.posmobile.MainActivity
import com.zebra.scannercontrol.DCSSDKDefs
import com.zebra.scannercontrol.DCSScannerInfo
import com.zebra.scannercontrol.FirmwareUpdateEvent
import com.zebra.scannercontrol.IDcsSdkApiDelegate
import java.util.HashMap
import javax.xml.parsers.DocumentBuilderFactory

class Zebra(var context: Context) :  IDcsSdkApiDelegate {

    /**
     * Id of the most recently appeared scanner, or 0 for none.
     */
    var currentScannerId : Int = 0

    fun getScannerId(): Int {
        return currentScannerId
    }

    // flattens the response XML into a map of node names to text content
    fun parseResponseXml(data: String): Map<String, String> {
        // Only direct children of the root are read, except that an arg-xml child is opened one
        // level and a response node inside it one more. Each name maps to its full text content,
        // and later duplicates overwrite earlier ones. Whitespace #text nodes are skipped at the
        // top level only. A parse failure prints the stack trace and returns whatever was
        // gathered, possibly an empty map.
        val inputStream = data.byteInputStream()
        val mapResponse = HashMap<String, String>()
        try {
            val factory = DocumentBuilderFactory.newInstance()
            val builder = factory.newDocumentBuilder()
            val document = builder.parse(inputStream)
            val rootElement = document.documentElement
            val children = rootElement.childNodes
            for (j in 0 until children.length) {
                when {
                    children.item(j).nodeName != "#text" -> {
                        if (children.item(j).nodeName == "arg-xml") { // get parts if it is arg-xml node
                            for (n in 0 until children.item(j).childNodes.length) {
                                if (children.item(j).childNodes.item(n).nodeName == "response") {
                                    for (k in 0 until children.item(j).childNodes.item(n).childNodes.length) {
                                        val key = children.item(j).childNodes.item(n).childNodes.item(k).nodeName
                                        val value = children.item(j).childNodes.item(n).childNodes.item(k).textContent ?: "null"
                                        mapResponse[key] = value
                                    }
                                } else {
                                    val key = children.item(j).childNodes.item(n).nodeName
                                    val value = children.item(j).childNodes.item(n).textContent ?: "null"
                                    mapResponse[key] = value
                                }
                            }
                        } else {
                            val key = children.item(j).nodeName
                            val value = children.item(j).textContent ?: "null"
                            mapResponse[key] = value
                        }
                    }
                }
            }
        }
        catch (e: Exception) {
            e.printStackTrace()
        }
        return mapResponse
    }

    fun readWeight(): Map<String,String> {
        // The request carries only the scanner id, so with currentScannerId 0 the command targets
        // id 0.
        val inXml = "<inArgs><scannerID>${currentScannerId}</scannerID></inArgs>"
        val outXML = (context as MainActivity).sdkHandler!!.dcssdkExecuteCommandOpCodeInXMLForScanner(
            DCSSDKDefs.DCSSDK_COMMAND_OPCODE.DCSSDK_READ_WEIGHT, inXml
        )
        return parseResponseXml(outXML)
    }

    /**
     * Does nothing unless context is a MainActivity. The barcode bytes must be non-null and the
     * channel set, and the text is sent to kbActionMultiple under the key barcode.
     */
    override fun dcssdkEventBarcode(barcodeData: ByteArray?, barcodeType: Int, fromScannerID: Int) {
        if (context is MainActivity) {
            val barcode: String = String(barcodeData!!, Charsets.UTF_8)
            val channel = (context as MainActivity).channel!!
            channel.invokeMethod("kbActionMultiple", mapOf("barcode" to barcode))
        }
    }

    override fun dcssdkEventCommunicationSessionEstablished(scannerInfo: DCSScannerInfo?) {
        (context as MainActivity).sdkHandler!!.dcssdkEnableAutomaticSessionReestablishment(true, scannerInfo!!.scannerID)
    }

    /**
     * Replaces any earlier id with the newest scanner and starts a session with it; the
     * session-established event then enables automatic re-establishment.
     */
    override fun dcssdkEventScannerAppeared(scannerInfo: DCSScannerInfo?) {
        currentScannerId = scannerInfo!!.scannerID
        (context as MainActivity).sdkHandler!!.dcssdkEstablishCommunicationSession(currentScannerId)
    }

    override fun dcssdkEventScannerDisappeared(scannerId: Int) {
        // Clears the id only when the departing scanner is the current one.
        if (scannerId == currentScannerId) currentScannerId = 0
    }

    /**
     * This and the remaining callbacks are required by the delegate interface and do nothing.
     */
    override fun dcssdkEventBinaryData(p0: ByteArray?, p1: Int) {

    }

    override fun dcssdkEventFirmwareUpdate(p0: FirmwareUpdateEvent?) {

    }

    override fun dcssdkEventImage(p0: ByteArray?, p1: Int) {

    }

    override fun dcssdkEventVideo(p0: ByteArray?, p1: Int) {

    }

    override fun dcssdkEventCommunicationSessionTerminated(p0: Int) {

    }

    override fun dcssdkEventAuxScannerAppeared(p0: DCSScannerInfo?, p1: DCSScannerInfo?) {

    }
}
