/*
 * Calls Manager directly against the PosLink simulator from POSLinkCreatorWrapper, without the
 * channel, to pin down how requests are built and replies are read. doTransaction fills
 * poslink.PaymentRequest and returns the raw result, and parsePaymentResult turns that into the
 * reply. Tests either inspect the request fields or chain both steps through pay(). Static PosLink
 * switches (approval limit, host code, busy and unreachable counts) steer the simulated terminal
 * and are reset after every test.
 */
package com.evvitor.posmobile

import com.evvitor.posmobile.pax.Manager
import com.evvitor.posmobile.pax.POSLinkCreatorWrapper
import com.evvitor.posmobile.pax.PayRequest
import com.pax.poslink.PosLink
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules that the PAX jobs rest on, against the simulated terminal. */
@RunWith(RobolectricTestRunner::class)
class ManagerTest {
    private val manager = Manager()
    private val poslink = POSLinkCreatorWrapper.create(RuntimeEnvironment.getApplication())
    private val device = Device(device_id = "pax1", int_addr = "AIDL")

    @After
    fun resetTerminal() {
        // These switches are static on PosLink and would otherwise carry into later tests.
        PosLink.approvalLimit = Long.MAX_VALUE
        PosLink.hostCode = ""
        PosLink.busy = 0
        PosLink.unreachable = 0
    }

    /**
     * Builds a CREDIT SALE for the ref, and configure adjusts its fields before use.
     */
    private fun sale(ref: Int, amount: Double = 20.0, configure: PayRequest.() -> Unit = {}): PayRequest =
        PayRequest(amount = amount, tenderType = "CREDIT", transType = "SALE", posRefNo = ref).apply(configure)

    private fun pay(request: PayRequest) =
        manager.parsePaymentResult(poslink, device, request, manager.doTransaction(poslink, device, request))

    @Test
    fun commSettingIsChosenFromIntAddr() {
        fun comm(intAddr: String): List<String> {
            manager.setupComm(poslink, Device(device_id = "AA:BB_print", connection_id = "conn", int_addr = intAddr))
            // A null macAddr reads as "".
            return poslink.GetCommSetting().run { listOf(type, destIP, macAddr ?: "") }
        }
        // For AIDL the IP and MAC are zeroed; USB only sets the type.
        assertEquals(listOf("AIDL", "0.0.0.0", "00:00:00:00:00:00"), comm("AIDL"))
        assertEquals("USB", comm("USB")[0])
        // For BT the MAC is device_id up to the underscore: "AA:BB_print" gives "AA:BB".
        assertEquals(listOf("BLUETOOTH", "0.0.0.0", "AA:BB"), comm("BT"))
        // The TCP: prefix keeps the host without the port and passes the whole device_id as the
        // MAC.
        assertEquals(listOf("TCP", "terminal.local", "AA:BB_print"), comm("TCP:terminal.local:10009"))
        // An address with no prefix becomes HTTP, with or without a port, and connection_id goes
        // in the MAC field.
        assertEquals(listOf("HTTP", "terminal.local", "conn"), comm("terminal.local:10009"))
        assertEquals(listOf("HTTP", "terminal.local", "conn"), comm("terminal.local"))
    }

    @Test
    fun saleRequestCarriesCentsEcrRefTokenTipAndCardType() {
        manager.doTransaction(poslink, device, sale(77, 12.34) {
            posTipAmount = 1.5; tipPrompt = true; token = "TK1"; expDate = "1230"; cardType = "visa"
        })
        val request = poslink.PaymentRequest
        // Amounts go as cents, 12.34 → "1234" and tip 1.5 → "150", and the POS ref becomes
        // ECRRefNum.
        assertEquals(listOf("1234", "150", "77"), listOf(request.Amount, request.TipAmt, request.ECRRefNum))
        // ExtData's tags follow this fixed order, and card type "visa" is sent as "01".
        assertEquals("<Token>TK1</Token><ExpDate>1230</ExpDate><CardType>01</CardType><MOTOECommerceMode>T</MOTOECommerceMode>" +
            "<MOTOECommerceOrderNum>77</MOTOECommerceOrderNum><TipRequest>1</TipRequest>", request.ExtData)

        manager.doTransaction(poslink, device, sale(78) { doTokenRequest = true })
        assertEquals("<TokenRequest>1</TokenRequest>", poslink.PaymentRequest.ExtData)
        manager.doTransaction(poslink, device, sale(79) { transType = "AUTH"; doTokenRequest = true })
        // A token request is only added for SALE; the same flag on AUTH leaves ExtData empty.
        assertEquals("", poslink.PaymentRequest.ExtData)
    }

    @Test
    fun postAuthGivesTheHostRefPerProcessor() {
        manager.doTransaction(poslink, device, sale(80) { transType = "POSTAUTH"; processor = "tsys"; hRefNum = "H9" })
        // tsys takes the host ref in ExtData, while heartland takes it in OrigRefNum.
        assertEquals("<HRefNum>H9</HRefNum>" to "", poslink.PaymentRequest.run { ExtData to OrigRefNum })
        manager.doTransaction(poslink, device, sale(81) { transType = "POSTAUTH"; processor = "heartland"; hRefNum = "H9" })
        assertEquals("" to "H9", poslink.PaymentRequest.run { ExtData to OrigRefNum })
    }

    @Test
    fun tokenSaleUsesTheCardOfAnEarlierTokenRequest() {
        val token = pay(sale(82) { doTokenRequest = true }).token
        // The later sale carries only the token, yet it gets the same last digits back.
        val reply = pay(sale(83, 5.0) { this.token = token })
        assertEquals(listOf("success", 5.0, "1111", token), listOf(reply.result, reply.amount, reply.digits, reply.token))
    }

    @Test
    fun partialApprovalIsVoidedUnlessAllowed() {
        // The simulator approves at most this many cents, so a 20.0 sale is approved for 10.0.
        PosLink.approvalLimit = 1000
        val refused = pay(sale(90))
        assertEquals("error" to "Voided a partial approval", refused.result to refused.message)
        assertTrue(PosLink.events.last().startsWith("VOID of 90 "))
        // With allowPartial the partial amount is accepted and flagged.
        val allowed = pay(sale(91) { allowPartial = true })
        assertEquals(listOf("success", 10.0, true), listOf(allowed.result, allowed.amount, allowed.is_partial))
    }

    @Test
    fun partialVoidIsRetriedWhileTheTerminalIsBusy() {
        PosLink.approvalLimit = 1000
        val request = sale(92)
        val approved = manager.doTransaction(poslink, device, request)
        // The void is retried past two busy answers and still succeeds, and likewise past two
        // unreachable ones.
        PosLink.busy = 2
        assertEquals("Voided partial", manager.parsePaymentResult(poslink, device, request, approved).message)
        PosLink.unreachable = 2
        assertEquals("Voided partial", manager.parsePaymentResult(poslink, device, request, approved).message)
        // Eleven busy answers exhaust the retries, and the reply reports the last error.
        PosLink.busy = 11
        val unvoided = manager.parsePaymentResult(poslink, device, request, approved)
        assertEquals("error" to "Got a partial approval. Tried to void it, but failed. Error: 100003: BUSY", unvoided.result to unvoided.message)
    }

    @Test
    fun demoModeApprovalIsRefusedUnlessAllowed() {
        // parsePaymentResult rejects an approval with this host code with the demo-mode message
        // unless allowDemoMode is set.
        PosLink.hostCode = "88888888"
        assertEquals("Payment was done in demo mode, and demo mode is disabled", pay(sale(93)).message)
        assertEquals("success", pay(sale(94) { allowDemoMode = true }).result)
    }

    @Test
    fun duplicateReadsAsApproved() {
        val first = pay(sale(95))
        // Resending ref 95 makes the terminal answer "duplicate".
        val again = manager.doTransaction(poslink, device, sale(95))
        assertEquals("error" to "duplicate", again.result to again.msg)
        // parsePaymentResult reads the duplicate as success and returns the first sale's ref_num.
        val reply = manager.parsePaymentResult(poslink, device, sale(95), again)
        assertEquals("success" to first.ref_num, reply.result to reply.ref_num)
    }

    @Test
    fun adjustSendsTheAmountPerProcessor() {
        val ref = pay(sale(96)).ref_num
        fun adjust(processor: String, hostRef: String = "H$ref"): List<String> {
            // Arguments: POS ref 96, the terminal ref, amount 20.0, tip 3.0, the host ref and the
            // processor.
            manager.doAdjust(poslink, device, 96, ref, 20.0, 3.0, hostRef, processor)
            return poslink.PaymentRequest.run { listOf(Amount, ExtData, OrigRefNum) }
        }
        // heartland sends the amount plus the tip, (20.0 + 3.0) × 100 = "2300", and tsys sends the
        // tip alone; both use HRefNum.
        assertEquals(listOf("2300", "<HRefNum>H$ref</HRefNum>", ""), adjust("heartland"))
        assertEquals(listOf("300", "<HRefNum>H$ref</HRefNum>", ""), adjust("tsys"))
        // paymentlogistics and "other" send the tip with the terminal ref in OrigRefNum.
        assertEquals(listOf("300", "", ref), adjust("paymentlogistics", ""))
        assertEquals(listOf("300", "", ref), adjust("other"))
    }

    @Test
    fun voidByHostRefAndUnknownRefs() {
        pay(sale(97))
        // The host ref is "H" followed by the terminal RefNum, so a void works with an empty
        // terminal ref.
        assertEquals("success", manager.doVoid(poslink, device, "97", "", "H${poslink.PaymentResponse.RefNum}").result)
        // An unknown terminal ref comes back as the terminal's error code and text.
        assertEquals("100023: NOT FOUND", manager.doVoid(poslink, device, "97", "no-such-ref").msg)
        // Pulling a ref that was never paid turns the NOT FOUND result into an error reply.
        val pulled = manager.parsePullResult(device, sale(98), manager.doPull(poslink, device, "98"))
        assertEquals("error" to "100023: NOT FOUND", pulled.result to pulled.message)
    }
}
