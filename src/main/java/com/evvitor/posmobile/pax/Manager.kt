/*
 * Drives a PAX payment terminal through a shared PosLink object. Each do* method builds one PAX
 * request (payment, void, adjust, report, batch close or printer), points the PosLink at the
 * device with setupComm, clears the other three request slots and hands off to processTrans.
 * processTrans runs ProcessTrans and folds the outcome into a TransactionResult whose result is
 * "success", "error" or an exception label, keeping the raw response only on an OK call.
 * parsePaymentResult and parsePullResult then turn a stored payment or report response into a
 * PayResponse, reading cent amounts and extra fields out of the ExtData XML fragment with findXML.
 * Every call writes the request slots of the PosLink it is given, so two calls sharing one PosLink
 * at once would overwrite each other's request.
 */
package com.evvitor.posmobile.pax

import android.content.Context
import android.graphics.Bitmap
import com.evvitor.posmobile.Device
import com.pax.poslink.BatchRequest
import com.pax.poslink.CommSetting
import com.pax.poslink.LogSetting
import com.pax.poslink.ManageRequest
import com.pax.poslink.PaymentRequest
import com.pax.poslink.PosLink
import com.pax.poslink.ProcessTransResult
import com.pax.poslink.ReportRequest
import com.pax.poslink.peripheries.POSLinkCashDrawer
import com.pax.poslink.peripheries.POSLinkPrinter
import com.pax.poslink.peripheries.ProcessResult
import java.io.ByteArrayInputStream
import javax.xml.parsers.DocumentBuilderFactory


class Manager {

    /**
     * Renders the amount with two decimals in the default locale; callers strip both '.' and ','
     * so the text becomes cents either way, e.g. 12.5 gives "12.50" or "12,50" and then "1250".
     */
    fun formatForPayment(amount: Double): String {
        return String.format("%.2f", amount)
    }

    /**
     * Each comm builder returns a fresh CommSetting of one connection type with the same timeout
     * and port 10009, and setupComm chooses among them per device.
     */
    fun setAidlComm(): CommSetting {
        val objCommSetting = CommSetting()
        objCommSetting.setTimeOut("300000")
        objCommSetting.setDestIP("0.0.0.0")
        objCommSetting.setDestPort("10009")
        objCommSetting.setMacAddr("00:00:00:00:00:00")
        objCommSetting.setType("AIDL")
        objCommSetting.setBaudRate("9600")
        objCommSetting.setSerialPort("COM1")
        objCommSetting.setEnableProxy(false)
        return objCommSetting
    }

    fun setUsbComm(): CommSetting {
        val objCommSetting = CommSetting()
        objCommSetting.setTimeOut("300000")
        objCommSetting.setDestIP("0.0.0.0")
        objCommSetting.setDestPort("10009")
        objCommSetting.setType("USB")
        objCommSetting.setBaudRate("9600")
        objCommSetting.setSerialPort("COM1")
        objCommSetting.setEnableProxy(false)
        return objCommSetting
    }

    /**
     * Host and MAC come from the caller, and unlike the AIDL, USB and Bluetooth builders no baud
     * rate or serial port is set.
     */
    fun setHttpComm(host: String, mac: String): CommSetting {
        val objCommSetting = CommSetting()
        objCommSetting.setTimeOut("300000")
        objCommSetting.setDestIP(host)
        objCommSetting.setDestPort("10009")
        objCommSetting.setMacAddr(mac)
        objCommSetting.setType("HTTP")
        objCommSetting.setEnableProxy(false)
        return objCommSetting
    }

    fun setBtComm(mac: String): CommSetting {
        val objCommSetting = CommSetting()
        objCommSetting.setTimeOut("300000")
        objCommSetting.setDestIP("0.0.0.0")
        objCommSetting.setDestPort("10009")
        // Every "_print" in the device id is removed before it is used as the Bluetooth MAC, so
        // "X_print" yields "X".
        objCommSetting.setMacAddr(mac.replace("_print",""))
        objCommSetting.setType("BLUETOOTH")
        objCommSetting.setBaudRate("9600")
        objCommSetting.setSerialPort("COM1")
        objCommSetting.setEnableProxy(false)
        return objCommSetting
    }

    fun setTcpComm(host: String, mac: String): CommSetting {
        val objCommSetting = CommSetting()
        objCommSetting.setTimeOut("300000")
        objCommSetting.setDestIP(host)
        objCommSetting.setDestPort("10009")
        objCommSetting.setMacAddr(mac)
        objCommSetting.setType("TCP")
        objCommSetting.setEnableProxy(false)
        return objCommSetting
    }

    /**
     * The checks run in order and none of them stops the others, so when several match, the last
     * SetCommSetting wins; doneFlag only records that at least one matched.
     */
    fun setupComm(poslink: PosLink, device: Device) {
        var doneFlag = false
        if (device.int_addr.startsWith("AIDL")) {
            poslink.SetCommSetting(setAidlComm())
            doneFlag = true
        }
        if (device.int_addr.startsWith("USB")) {
            poslink.SetCommSetting(setUsbComm())
            doneFlag = true
        }
        // Bluetooth takes its MAC from device_id, not from int_addr.
        if (device.int_addr.startsWith("BT")) {
            poslink.SetCommSetting(setBtComm(device.device_id))
            doneFlag = true
        }
        if (device.int_addr.contains(":10009")) {
            val ipOnly = device.int_addr.replace(":10009","")
            if (device.int_addr.startsWith("TCP")) {
                poslink.SetCommSetting(setTcpComm(ipOnly.replace("TCP:",""), device.device_id))
            }
            else {
                poslink.SetCommSetting(setHttpComm(ipOnly, device.connection_id))
            }
            doneFlag = true
        }
        if (!doneFlag) {
            poslink.SetCommSetting(setHttpComm(device.int_addr, device.connection_id))
        }
    }

    /**
     * Formats the last response of the given kind as "ResultCode: ResultTxt", or
     * "CommunicationFailure" when that response is null; unknown kinds read the payment response.
     * The void retry test in parsePaymentResult matches on this leading code and on the failure
     * text.
     */
    fun poslinkGetMsg(poslink: PosLink, type: String): String {
        val errorMsg = "CommunicationFailure"
        return when (type) {
            "manage" -> if (poslink.ManageResponse == null) errorMsg else poslink.ManageResponse.ResultCode + ": " + poslink.ManageResponse.ResultTxt
            "report" -> if (poslink.ReportResponse == null) errorMsg else poslink.ReportResponse.ResultCode + ": " + poslink.ReportResponse.ResultTxt
            "payment" -> if (poslink.PaymentResponse == null) errorMsg else poslink.PaymentResponse.ResultCode + ": " + poslink.PaymentResponse.ResultTxt
            "batch" -> if (poslink.BatchResponse == null) errorMsg else poslink.BatchResponse.ResultCode + ": " + poslink.BatchResponse.ResultTxt
            else -> if (poslink.PaymentResponse == null) errorMsg else poslink.PaymentResponse.ResultCode + ": " + poslink.PaymentResponse.ResultTxt
        }
    }

    /**
     * Wraps the ExtData fragment in one root element so several sibling tags parse as a single
     * document, then returns the text of the first top-level element named node; nested elements
     * are not searched. A missing tag, malformed input, or an empty element (its absent first
     * child throws inside the try) yields "". Example: data
     * "<TipAmount>300</TipAmount><Token>ab</Token>" with node "Token" returns "ab".
     */
    fun findXML(data: String, node: String): String {
        var returnString = ""
        val xmlToParse = "<root>$data</root>"
        val inputStream = ByteArrayInputStream(xmlToParse.toByteArray())
        try {
            val factory = DocumentBuilderFactory.newInstance()
            try {
                // With this feature on, a fragment containing a DOCTYPE makes parse throw, which
                // the outer catch turns into "".
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
            } catch (e: Exception) {
                // Not every platform parser supports this feature.
            }
            val builder = factory.newDocumentBuilder()
            val document = builder.parse(inputStream)
            val elem = document.documentElement
            val nodes = elem.childNodes
            for (i in 0 until nodes.length) {
                val child = nodes.item(i)
                if (child.nodeName == node) {
                    returnString = child.firstChild.nodeValue
                    break
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return returnString
    }


    /**
     * Builds a PayResponse from a local detail report instead of a payment response, with the same
     * field mapping as parsePaymentResult but no void: a short approval is only flagged in
     * is_partial.
     */
    fun parsePullResult(device: Device, request: PayRequest, transResult: TransactionResult): PayResponse {
        // Proceeds for a success and for the "duplicate" error, since processTrans stores a
        // response only on an OK call, where result is "success" or "error"; any other error, a
        // timeout or an exception falls through to the bare result at the end.
        if (transResult.reportResponse != null && !(transResult.result=="error" && transResult.msg != "duplicate")) {
            // Amounts arrive as cent strings: ApprovedAmount "2350" becomes 23.50, and an
            // unparsable value becomes 0.0.
            var paxAmount: Double = transResult.reportResponse!!.ApprovedAmount.toDoubleOrNull() ?: 0.0
            paxAmount /= 100.0
            val paxTipRaw: String = findXML(transResult.reportResponse!!.ExtData, "TipAmount")
            val paxTip = if (paxTipRaw.isNotEmpty()) paxTipRaw.toDouble() / 100.0 else 0.0
            val paxCashbackRaw: String = findXML(transResult.reportResponse!!.ExtData, "CashBackAmount")
            val paxCashback = if (paxCashbackRaw.isNotEmpty()) paxCashbackRaw.toDouble() / 100.0 else 0.0
            val paxMerchantFeeRaw: String = findXML(transResult.reportResponse!!.ExtData, "MerchantFee")
            val paxMerchantFee = if (paxMerchantFeeRaw.isNotEmpty()) paxMerchantFeeRaw.toDouble() / 100.0 else 0.0

            val paxNameOnCard: String = findXML(transResult.reportResponse!!.ExtData, "PLNameOnCard")
            val paxToken: String = findXML(transResult.reportResponse!!.ExtData, "Token")
            // For the paymentlogistics processor the host reference returned is HostCode; all
            // others read the HRef tag from ExtData.
            val paxHref: String = if (request.processor == "paymentlogistics") {
                transResult.reportResponse!!.HostCode
            } else {
                findXML(transResult.reportResponse!!.ExtData, "HRef")
            }

            val paxExpDate: String = findXML(transResult.reportResponse!!.ExtData, "ExpDate")
            val paxBatchNum: String = findXML(transResult.reportResponse!!.ExtData, "BatchNum")
            val paxAppLabel: String = findXML(transResult.reportResponse!!.ExtData, "APPLAB")
            // Partial means the approval fell short of the requested amount by a cent or more: a
            // request of 20.00 with 15.00 approved gives true, while 20.00 or more approved gives
            // false.
            val paxPartialFlag: Boolean = !(paxAmount >= request.amount || request.amount - paxAmount < 0.01)

            // If this is in demo mode and the request does not allow demo mode, don't allow this.
            if (transResult.reportResponse!!.HostCode == "88888888" && !request.allowDemoMode) {
                return PayResponse(result = "error", message="Payment was done in demo mode, and demo mode is disabled")
            }

            // amount is the approved total minus its extras: ApprovedAmount 2350 with TipAmount
            // 300 and MerchantFee 50 returns 23.50 - 3.00 - 0.50 = 20.00, with tip, cashback and
            // fee reported separately.
            return PayResponse(
                result = "success",
                amount = paxAmount - paxTip - paxCashback - paxMerchantFee,
                card_type = transResult.reportResponse!!.CardType,
                host_code = transResult.reportResponse!!.HostCode,
                digits = transResult.reportResponse!!.BogusAccountNum,
                ref_num = transResult.reportResponse!!.RefNum,
                auth_code = transResult.reportResponse!!.AuthCode,
                card_name = paxNameOnCard,
                device_id = device.device_id,
                batchNum = paxBatchNum,
                tip_amount = paxTip,
                cashback = paxCashback,
                fee = paxMerchantFee,
                is_partial = paxPartialFlag,
                token = paxToken,
                href = paxHref,
                expdate = paxExpDate,
                applab = paxAppLabel,
            )
        }

        // Passes on the processTrans outcome, using "Comm error" and an empty message when those
        // fields are null.
        return PayResponse(
            result = transResult.result ?: "Comm error",
            message = transResult.msg ?: "",
        )
    }

    /**
     * Asks the terminal for a local detail report over all EDC types with requestId as the ECR
     * reference number; the answer lands in reportResponse for parsePullResult.
     */
    fun doPull(poslink: PosLink?, payDevice: Device, requestId: String): TransactionResult {
        setupComm(poslink!!, payDevice)
        LogSetting.setOutputPath(poslink.appDataFolder)

        val reportRequest = ReportRequest()
        reportRequest.ECRRefNum = requestId
        reportRequest.TransType = reportRequest.ParseTransType("LOCALDETAILREPORT")
        reportRequest.EDCType = reportRequest.ParseEDCType("ALL")

        // Nulling the other three slots leaves the report as the only request on the shared
        // PosLink when ProcessTrans runs; every do* method below does the same for its own
        // request.
        poslink.PaymentRequest = null
        poslink.ManageRequest = null
        poslink.BatchRequest = null
        poslink.ReportRequest = reportRequest
        return processTrans(poslink, "report")
    }

    /**
     * Voids a credit transaction with an empty amount. The original is identified by the terminal
     * reference refNum, or, when hostRefNum is given, only by an HRefNum tag in ExtData.
     */
    fun doVoid(
        poslink: PosLink,
        paymentDevice: Device,
        posRefNum: String,
        refNum: String,
        hostRefNum: String = "",
    ): TransactionResult {
        val paymentRequest = PaymentRequest()
        paymentRequest.TenderType = paymentRequest.ParseTenderType(PaxConstants.TENDER_TYPE_CREDIT)
        paymentRequest.TransType = paymentRequest.ParseTransType(PaxConstants.TRANS_TYPE_VOID)
        paymentRequest.Amount = ""
        if (hostRefNum.isEmpty()) {
            paymentRequest.OrigRefNum = refNum
        } else {
            paymentRequest.ExtData = "<HRefNum>$hostRefNum</HRefNum>"
        }
        // The prefix keeps the void's ECR reference apart from the sale's, e.g. posRefNum "123"
        // becomes "v123".
        paymentRequest.ECRRefNum = "v$posRefNum" //v=void

        setupComm(poslink, paymentDevice)
        LogSetting.setOutputPath(poslink.appDataFolder)
        LogSetting.setLogFileName("paymentlog.log")

        poslink.ManageRequest = null
        poslink.ReportRequest = null
        poslink.BatchRequest = null
        poslink.PaymentRequest = paymentRequest
        return processTrans(poslink, "payment")
    }

    /**
     * Same mapping and acceptance rule as parsePullResult, read from paymentResponse, but it may
     * send void requests on the same poslink before answering. The partial check runs before the
     * demo check, so a disallowed partial in demo mode is voided rather than rejected as demo.
     */
    fun parsePaymentResult(poslink: PosLink, device: Device, request: PayRequest, transResult: TransactionResult): PayResponse {
        if (transResult.paymentResponse != null && !(transResult.result=="error" && transResult.msg != "duplicate")) {
            var paxAmount: Double = transResult.paymentResponse!!.ApprovedAmount.toDoubleOrNull() ?: 0.0
            paxAmount /= 100.0
            val paxTipRaw: String = findXML(transResult.paymentResponse!!.ExtData, "TipAmount")
            val paxCashbackRaw: String = findXML(transResult.paymentResponse!!.ExtData, "CashBackAmount")
            val paxTip = if (paxTipRaw.isNotEmpty()) paxTipRaw.toDouble() / 100.0 else 0.0
            val paxCashback = if (paxCashbackRaw.isNotEmpty()) paxCashbackRaw.toDouble() / 100.0 else 0.0
            val paxMerchantFeeRaw: String = findXML(transResult.paymentResponse!!.ExtData, "MerchantFee")
            val paxMerchantFee = if (paxMerchantFeeRaw.isNotEmpty()) paxMerchantFeeRaw.toDouble() / 100.0 else 0.0

            val paxNameOnCard: String = findXML(transResult.paymentResponse!!.ExtData, "PLNameOnCard")
            val paxToken: String = findXML(transResult.paymentResponse!!.ExtData, "Token")
            val paxHref: String = if (request.processor == "paymentlogistics") {
                transResult.paymentResponse!!.HostCode
            } else {
                findXML(transResult.paymentResponse!!.ExtData, "HRef")
            }
            val paxExpDate: String = findXML(transResult.paymentResponse!!.ExtData, "ExpDate")
            val paxBatchNum: String = findXML(transResult.paymentResponse!!.ExtData, "BatchNum")
            val paxAppLabel: String = findXML(transResult.paymentResponse!!.ExtData, "APPLAB")
            val paxPartialFlag: Boolean = !(paxAmount >= request.amount || request.amount - paxAmount < 0.01)

            // If this is a partial approval and the request does not allow partial approvals,
            // void this transaction.
            if (paxPartialFlag && !request.allowPartial) {
                // A busy terminal (100003), or one that gave no response, is asked again.
                fun voidMayRetry(attempt: TransactionResult) = attempt.msg?.startsWith("100003") == true || attempt.msg == null || attempt.msg == "CommunicationFailure"
                // Waits one second before the first void. It reuses the sale's RefNum and posRefNo
                // without a host reference, so doVoid takes its OrigRefNum path.
                Thread.sleep(1000)
                val voidResult = doVoid(
                    poslink=poslink,
                    paymentDevice=device,
                    posRefNum=request.posRefNo.toString(),
                    refNum=transResult.paymentResponse!!.RefNum
                )
                // A first void that succeeds returns at once; a retryable failure enters the loop,
                // and any other failure skips straight to the final message.
                if (voidResult.result == "success") {
                    return PayResponse(result = "error", message="Voided a partial approval")
                } else if (voidMayRetry(voidResult)) {
                    // Retry the void up to ten times, one second apart.
                    for (i in 0..9) {
                        Thread.sleep(1000)
                        val voidResultRetry = doVoid(
                            poslink=poslink,
                            paymentDevice=device,
                            posRefNum=request.posRefNo.toString(),
                            refNum=transResult.paymentResponse!!.RefNum
                        )
                        if (voidResultRetry.result == "success") {
                            return PayResponse(result = "error", message="Voided partial")
                        } else if (!voidMayRetry(voidResultRetry)) {
                            return PayResponse(result = "error", message="Got a partial approval. Tried to void it, but failed due to unknown reason. Error: ${voidResultRetry.msg}")
                        }
                    }
                }
                // Reached when the first failure was not retryable or when all ten retries stayed
                // retryable; either way the message quotes the first attempt, e.g. its "100003:
                // ..." text after eleven busy replies.
                return PayResponse(result = "error", message="Got a partial approval. Tried to void it, but failed. Error: ${voidResult.msg}")
            }

            // If this is in demo mode and the request does not allow demo mode, don't allow this.
            if (transResult.paymentResponse!!.HostCode == "88888888" && !request.allowDemoMode) {
                return PayResponse(result = "error", message="Payment was done in demo mode, and demo mode is disabled")
            }

            return PayResponse(
                result = "success",
                amount = paxAmount - paxTip - paxCashback - paxMerchantFee,
                card_type = transResult.paymentResponse!!.CardType,
                host_code = transResult.paymentResponse!!.HostCode,
                digits = transResult.paymentResponse!!.BogusAccountNum,
                ref_num = transResult.paymentResponse!!.RefNum,
                auth_code = transResult.paymentResponse!!.AuthCode,
                card_name = paxNameOnCard,
                device_id = device.device_id,
                batchNum = paxBatchNum,
                tip_amount = paxTip,
                cashback = paxCashback,
                fee = paxMerchantFee,
                is_partial = paxPartialFlag,
                token = paxToken,
                href = paxHref,
                expdate = paxExpDate,
                applab = paxAppLabel,
            )
        }

        return PayResponse(
            result = transResult.result ?: "Comm error",
            message = transResult.msg ?: "",
        )
    }

    /**
     * Runs whatever request is set on poslink and condenses the outcome: ERROR and any other
     * non-OK code give result "error" with a message, and exceptions give "Interrupted Exception"
     * or "General Exception" with the exception text. type must name the slot that was filled,
     * because it selects which response is read.
     */
    fun processTrans(poslink: PosLink, type: String): TransactionResult {
        val result = TransactionResult()
        try {
            val transResult = poslink.ProcessTrans()
            when (transResult.Code) {
                ProcessTransResult.ProcessTransResultCode.ERROR -> {
                    result.result = "error"
                    result.msg = poslinkGetMsg(poslink, type)
                }
                ProcessTransResult.ProcessTransResultCode.TimeOut -> {
                    result.result = "error"
                    result.msg = "Timeout"
                }
                ProcessTransResult.ProcessTransResultCode.OK -> {
                    val responseCode: String
                    // The response is stored even when its code is an error, which lets the parse
                    // methods read the details of a duplicate.
                    when (type) {
                        "manage" -> {
                            responseCode = poslink.ManageResponse.ResultCode
                            result.manageResponse = poslink.ManageResponse
                        }
                        "report" -> {
                            responseCode = poslink.ReportResponse.ResultCode
                            result.reportResponse = poslink.ReportResponse
                        }
                        "payment" -> {
                            responseCode = poslink.PaymentResponse.ResultCode
                            result.paymentResponse = poslink.PaymentResponse
                        }
                        "batch" -> {
                            responseCode = poslink.BatchResponse.ResultCode
                            result.batchResponse = poslink.BatchResponse
                        }
                        else -> {
                            responseCode = poslink.PaymentResponse.ResultCode
                            result.paymentResponse = poslink.PaymentResponse
                        }
                    }
                    // On OK the terminal's own code decides: "000000" is success, "100011" becomes
                    // the "duplicate" error that the parse methods still accept, and anything else
                    // is an error carrying "ResultCode: ResultTxt".
                    if (responseCode == "000000") {
                        result.result = "success"
                    }
                    else if (responseCode == "100011") {
                        result.result = "error"
                        result.msg = "duplicate"
                    }
                    else {
                        result.result = "error"
                        result.msg = poslinkGetMsg(poslink, type)
                    }
                }

                else -> {
                    result.result = "error"
                    result.msg = "Unknown"
                }
            }
        } catch (e: InterruptedException) {
            e.printStackTrace()
            result.result = "Interrupted Exception"
            result.msg = e.message
        } catch (e: Exception) {
            e.printStackTrace()
            result.result = "General Exception"
            result.msg = e.message
        }
        return result
    }

    /**
     * Turns a PayRequest into a PaymentRequest: tender and transaction type, reference numbers,
     * token and card details and tip options go into fields and ExtData tags, amounts go as cent
     * strings, and the payment runs through processTrans as type "payment".
     */
    fun doTransaction(poslink: PosLink, paymentDevice: Device, payRequest: PayRequest): TransactionResult {
        val paymentRequest = PaymentRequest()
        //Step 1: Set the payment method
        paymentRequest.TenderType = paymentRequest.ParseTenderType(payRequest.tenderType)

        //Step 2: Set the transaction type (Sale, etc)
        paymentRequest.TransType = paymentRequest.ParseTransType(payRequest.transType)

        // Only a post-auth with both a processor and a host reference gets an original reference;
        // otherwise a sale may ask for a token instead, and the two branches never both apply.
        if (payRequest.transType == PaxConstants.TRANS_TYPE_POSTAUTH && payRequest.processor.isNotEmpty() && payRequest.hRefNum.isNotEmpty()) {
            // tsys takes the host reference in ExtData, other processors in OrigRefNum.
            if (payRequest.processor == "tsys") {
                // This assignment replaces ExtData, and later tags such as TipRequest are appended
                // after it.
                paymentRequest.ExtData = "<HRefNum>${payRequest.hRefNum}</HRefNum>"
            } else {
                paymentRequest.OrigRefNum = payRequest.hRefNum
            }
        } else if (payRequest.transType == PaxConstants.TRANS_TYPE_SALE && payRequest.token.isEmpty() && payRequest.doTokenRequest) {
            // If it's a sale, and they're not already paying with a token, and the caller asked for
            // a token, do a token request.
            paymentRequest.ExtData += "<TokenRequest>1</TokenRequest>"
        }

        // Set the ECR reference number for this payment.
        if (payRequest.posRefNo.toString().isNotEmpty()) {
            // posRefNo is preferred; otherwise order id and part number are joined as text, e.g.
            // order 512 with part 2 gives "5122".
            paymentRequest.ECRRefNum = payRequest.posRefNo.toString()
        }
        else {
            paymentRequest.ECRRefNum = payRequest.orderId.toString() + payRequest.partNo
        }

        // If this is a return or a sale, supply the token and the card details.
        if ((payRequest.transType == PaxConstants.TRANS_TYPE_RETURN || payRequest.transType == PaxConstants.TRANS_TYPE_SALE)) {
            if (payRequest.token.isNotEmpty()) {
                paymentRequest.ExtData += "<Token>${payRequest.token}</Token>"
            }
            if (payRequest.expDate.isNotEmpty()) {
                paymentRequest.ExtData += "<ExpDate>${payRequest.expDate}</ExpDate>"
            }
            if (payRequest.cardType.isNotEmpty()) {
                val reportRequestObj = ReportRequest()
                // The parsed card type is padded to two digits, e.g. a value printing as "3" is
                // sent as "03".
                paymentRequest.ExtData += "<CardType>" + reportRequestObj.ParseCardType(payRequest.cardType).toString().padStart(2, '0') + "</CardType>"
            }
            // A token sale is marked for MOTO/e-commerce with the ECR reference as the order
            // number, so ECRRefNum must be set above before this runs.
            if (payRequest.token.isNotEmpty() && payRequest.transType == PaxConstants.TRANS_TYPE_SALE) {
                paymentRequest.ExtData += "<MOTOECommerceMode>T</MOTOECommerceMode>"
                paymentRequest.ExtData += "<MOTOECommerceOrderNum>${paymentRequest.ECRRefNum}</MOTOECommerceOrderNum>"
            }
        }

        //Step 3: Set the amount in cents
        paymentRequest.Amount = formatForPayment(payRequest.amount).replace(".","").replace(",","")

        //Step 3a: If a tip amount is given, set it in cents as well
        if (payRequest.posTipAmount>0.00) {
            // A tip of 2.5 is sent as "250"; a zero or negative tip leaves TipAmt unset.
            paymentRequest.TipAmt = formatForPayment(payRequest.posTipAmount).replace(".","").replace(",","")
        }

        //Step 3b: If tip prompting is requested, prompt the user for tip.
        if (payRequest.tipPrompt) {
            paymentRequest.ExtData += "<TipRequest>1</TipRequest>"
        }

        //Step 4: Set the payment device to use
        setupComm(poslink, paymentDevice)

        //Step 5: Send the transaction to the PAX
        LogSetting.setOutputPath(poslink.appDataFolder)
        LogSetting.setLogFileName("paymentlog.log")

        poslink.ManageRequest = null
        poslink.ReportRequest = null
        poslink.BatchRequest = null
        poslink.PaymentRequest = paymentRequest
        return processTrans(poslink, "payment")
    }

    /**
     * Sets up comm and logging on poslink, then hands the bitmap to the POSLinkPrinter instance
     * for the given context. Both listener callbacks are empty, so the returned "success" is
     * produced without waiting for the print outcome and does not reflect it.
     */
    fun doPrintImage(poslink: PosLink, appContext: Context, printDevice: Device, bitmap: Bitmap): TransactionResult {
        // The image itself is printed through POSLinkPrinter, not through poslink.
        setupComm(poslink, printDevice)

        //Set the log folder
        LogSetting.setOutputPath(poslink.appDataFolder)
        LogSetting.setLogFileName("printlog.log")

        val poslinkPrinter = POSLinkPrinter.getInstance(appContext)
        poslinkPrinter.print(
            bitmap, 0, object : POSLinkPrinter.PrintListener {
                override fun onSuccess() {
                }
                override fun onError(processResult: ProcessResult) {
                }
            }
        )
        return TransactionResult(result = "success")
    }

    /**
     * Prints text as one copy through a PRINTER manage request, so the answer is read as a manage
     * response.
     */
    fun doPrintText(poslink: PosLink, printDevice: Device, text: String): TransactionResult {
        //Step 1: Set the payment device to use
        setupComm(poslink, printDevice)
        //Step 2: Send this request to the PAX device
        LogSetting.setOutputPath(poslink.appDataFolder)
        LogSetting.setLogFileName("printlog.log")

        //Step 2.1: Strip `<invert>` tags, and if the string begins with `__LOGO__`, remove this from the string
        val printTextNoInvert = text.replace("<invert>", "")
        // Order matters: "<invert>__LOGO__Hello" first loses its tags, becoming "__LOGO__Hello",
        // and only then its prefix, leaving "Hello"; a __LOGO__ that is not at the start stays.
        val printTextNoLogo = printTextNoInvert.removePrefix("__LOGO__")

        //Step 2.2: Send the print to the printer
        val manageRequest = ManageRequest()
        manageRequest.PrintData = printTextNoLogo
        manageRequest.PrintCopy = "1"
        manageRequest.TransType = manageRequest.ParseTransType("PRINTER")
        
        poslink.PaymentRequest = null
        poslink.ReportRequest = null
        poslink.BatchRequest = null
        poslink.ManageRequest = manageRequest
        return processTrans(poslink, "manage")
    }

    /**
     * Opens the cash drawer through the POSLinkCashDrawer instance for the context; unlike the
     * other calls it uses no PosLink or comm setting and returns nothing.
     */
    fun doOpenDrawer(context: Context) {
        val cashDrawer = POSLinkCashDrawer.getInstance(context)
        cashDrawer.open()
    }

    /**
     * Sends a credit adjust whose amount is normally just the tip, addressed either by host
     * reference or by terminal reference.
     */
    fun doAdjust(
        poslink: PosLink,
        payDevice: Device,
        requestId: Int,
        refNum: String,
        paymentAmount: Double,
        tipAmount: Double,
        hostRefNum: String,
        hostAdjustMethod: String,
    ): TransactionResult {
        setupComm(poslink, payDevice)

        LogSetting.setOutputPath(poslink.appDataFolder)

        val paymentRequest = PaymentRequest()
        paymentRequest.Amount = formatForPayment(tipAmount).replace(".","").replace(",","") //This is the tip amount, not the total amount.
        // HRefNum addressing applies only for tsys, heartland and paymentlogistics with a
        // non-empty host reference; every other case identifies the original by refNum. Example:
        // payment 20.00 with tip 3.00 sends "2300" for heartland and "300" otherwise.
        if (hostRefNum.isNotEmpty() && (hostAdjustMethod == "tsys" || hostAdjustMethod == "heartland" || hostAdjustMethod == "paymentlogistics")) {
            paymentRequest.ExtData = "<HRefNum>$hostRefNum</HRefNum>"
            if (hostAdjustMethod == "heartland") {
                // Heartland gets the total amount, payment plus tip.
                paymentRequest.Amount = formatForPayment(paymentAmount + tipAmount).replace(".","").replace(",","")
            }
        } else {
            paymentRequest.OrigRefNum = refNum
        }
        // requestId becomes the ECR reference as plain digits, e.g. 42 gives "42".
        paymentRequest.ECRRefNum = requestId.toString()
        paymentRequest.TransType = paymentRequest.ParseTransType(PaxConstants.TRANS_TYPE_ADJUST)
        paymentRequest.TenderType = paymentRequest.ParseTenderType(PaxConstants.TENDER_TYPE_CREDIT)

        poslink.PaymentRequest = paymentRequest
        poslink.ManageRequest = null
        poslink.BatchRequest = null
        poslink.ReportRequest = null

        return processTrans(poslink, "payment")
    }

    /**
     * Closes the batch for all EDC types; the answer is kept as batchResponse, and on failure the
     * message is read from BatchResponse.
     */
    fun doBatchClose(poslink: PosLink, paymentDevice: Device): TransactionResult {
        setupComm(poslink, paymentDevice)

        LogSetting.setOutputPath(poslink.appDataFolder)

        val batchRequest = BatchRequest()
        batchRequest.TransType = batchRequest.ParseTransType("BATCHCLOSE")
        batchRequest.EDCType = batchRequest.ParseEDCType("ALL")

        poslink.PaymentRequest = null
        poslink.ReportRequest = null
        poslink.ManageRequest = null
        poslink.BatchRequest = batchRequest
        return processTrans(poslink, "batch")
    }

}
