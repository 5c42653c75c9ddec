/*
 * Drives the customer display's loyalty dialogs by tapping its views, typing on the dialog's
 * on-screen keyboard and pressing its buttons, while Dart's in-memory customer list answers the
 * app's customer calls. Two customers exist before each test: ANA with a phone, email and status,
 * and EVA with only a phone. The order is shown with loyalty and email collection enabled and a
 * default customer group of 3. The tests check the calls sent to Dart and the toasts shown.
 */
package com.evvitor.posmobile

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Loyalty on the customer display: find, create and edit a customer through Dart, and each message. */
@RunWith(RobolectricTestRunner::class)
class LoyaltyTest {
    private val dart = Dart()

    init {
        dart.customers += mutableMapOf("id" to 7, "guid" to "g-7", "customer_name" to "ANA", "phone_number" to "5550001111",
            "email" to "ana@example.com", "status" to "active")
        // EVA's phone is the one that the last edit in emptyFieldsAndClashesShowTheirMessages
        // clashes with.
        dart.customers += mutableMapOf("id" to 8, "guid" to "g-8", "customer_name" to "EVA", "phone_number" to "5550008888")
        dart.attachDisplay()
    }

    private fun show(customerGuid: String? = null) {
        val order = JobsTest.order("{\"enable_loyalty\": \"true\", \"collect_email\": \"true\", \"default_customer_group\": \"3\"}")
        // Replaces customer_guid in the order fixture: null leaves the order without a customer,
        // while "g-7" makes the create button edit ANA.
        val withCustomer = order + ("order" to (order["order"] as Map<*, *>) + ("customer_guid" to customerGuid))
        repeat(2) { dart.call("submitFrontFacing", withCustomer) }
    }

    private fun sent(method: String) = dart.calls.filter { it.method == method }.map { it.arguments }

    private fun toast() = ShadowToast.getTextOfLatestToast()

    @Test
    fun findAssignsTheCustomerByPhone() {
        show()
        dart.tap(R.id.customer_enter_info)
        // The lookup matches phone_number exactly, so the partial "555" below finds nothing.
        dart.type("5550001111")
        dart.button(true)
        assertEquals("g-7", ((sent("assignCustomer").single() as Map<*, *>)["customer"] as Map<*, *>)["guid"])
        dart.tap(R.id.customer_enter_info)
        dart.type("555")
        dart.button(true)
        assertEquals("Phone not found.", toast())
    }

    @Test
    fun createSendsTheCustomerThenItsEmail() {
        show()
        dart.tap(R.id.customer_create)
        dart.type("BO")
        dart.type("SPACE")
        dart.button(true)
        // The typed phone ends in 3; DEL removes it and 2 replaces it, giving 5550002222, while
        // SPACE left the name as "BO ".
        dart.type("5550002223")
        dart.type("DEL")
        dart.type("2")
        dart.button(true)
        dart.type("bo@example.com")
        dart.button(true)
        val created = dart.customers.last()
        // id 3 comes from the Dart helper, which numbers inserts as list size plus one; status
        // starts as "pending".
        assertEquals(listOf(3, "BO ", "5550002222", "pending", "bo@example.com"),
            listOf("id", "customer_name", "phone_number", "status", "email").map { created[it] })
        // The new customer takes default_customer_group 3 from the order's additional settings.
        assertEquals(3, (sent("insertCustomer").single() as Map<*, *>).let { (it["customer"] as Map<*, *>)["customer_group"] })
        // The email goes out in its own updateEmailByGuid call after the insert and assign, with a
        // runSync before and after.
        assertEquals(listOf("runSync", "assignCustomer", "updateEmailByGuid", "runSync"),
            dart.calls.map { it.method }.filter { it != "findCustomer" && it != "insertCustomer" })
    }

    @Test
    fun editUpdatesTheOrdersCustomer() {
        show("g-7")
        dart.tap(R.id.customer_create)
        // The name field opens prefilled with "ANA", so one DEL leaves "AN".
        dart.type("DEL")
        dart.button(true)
        dart.button(true)
        // The phone is accepted unchanged and the neutral button then leaves the email step, so
        // only guid, name and phone are sent.
        dart.button(false)
        assertEquals(listOf("AN", "5550001111"), listOf(dart.customers[0]["customer_name"], dart.customers[0]["phone_number"]))
        assertEquals(mapOf("guid" to "g-7", "phone_number" to "5550001111", "customer_name" to "AN"), sent("updateCustomerData").single())
    }

    @Test
    fun emptyFieldsAndClashesShowTheirMessages() {
        show()
        dart.tap(R.id.customer_create)
        // Ok is pressed on an empty name field.
        dart.button(true)
        assertEquals("Name is empty", toast())
        dart.tap(R.id.customer_create)
        dart.type("BO")
        dart.button(true)
        dart.button(true)
        assertEquals("Phone is empty", toast())
        dart.type("5550001111")
        dart.button(true)
        // A phone that ANA already has is rejected when creating a customer.
        assertEquals("Phone already exists. Please use 'Find' button.", toast())
        dart.tap(R.id.customer_create)
        dart.type("BO")
        dart.button(true)
        dart.type("5550003333")
        dart.button(true)
        dart.button(true)
        assertEquals("Email is empty", toast())
        dart.type("ana@example.com")
        dart.button(true)
        // An email that ANA already has is rejected with its own message.
        assertEquals("Customer already exists! Use 'Find' button.", toast())
        show("g-7")
        dart.tap(R.id.customer_create)
        dart.button(true)
        // Ten DELs clear ANA's ten-digit phone so that EVA's number can be typed.
        repeat(10) { dart.type("DEL") }
        dart.type("5550008888")
        dart.button(true)
        assertEquals("Phone already exists on another customer. Please use 'Find' button.", toast())
    }
}
