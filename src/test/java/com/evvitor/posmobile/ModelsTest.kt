/*
 * Builds each model from a map or a JSONObject, converts it back, and compares the fields of
 * interest as one list per assertion, so a failure shows every value at once. The Order cases
 * start from the JobsTest order fixture. The Order read back from JSON then exercises the
 * additional settings, which are kept as JSON text in additional.
 */
package com.evvitor.posmobile

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Locale

/** The models' map and JSON conversions, Order's additional settings, and Utils' dates and money. */
@RunWith(RobolectricTestRunner::class)
class ModelsTest {
    /**
     * The fixture's order map, with customer_id 0 and an additional map added; + gives a new map
     * in which these keys win. reward_balance is a string and points an Int, so the typed getters
     * are tried on both.
     */
    private val orderMap = (JobsTest.order()["order"] as Map<String, Any?>) + ("customer_id" to 0) +
        ("additional" to hashMapOf("reward_balance" to "12.5", "points" to 3))

    @Test
    fun orderMapJsonAndAdditionalSettings() {
        val order = Order().fromMap(orderMap)
        // getAdditional gives the stored value as it is, getAdditionalDouble parses "12.5" to
        // 12.5, and the missing key x gives "" and 0.
        assertEquals(listOf("12.5", 3, 12.5, "", 0), with(order) {
            listOf(getAdditional("reward_balance"), getAdditionalInt("points"), getAdditionalDouble("reward_balance"), getAdditional("x"), getAdditionalInt("x"))
        })
        val json = order.toJSON()
        assertEquals(3, json.getJSONObject("additional").getInt("points"))
        assertEquals(listOf(1, "o-1", 21.6, "A1"), order.toMap().run { listOf(get("id"), get("guid"), get("total"), order.toString()) })
        // The JSON gets status null and an empty last_update. The assertion expects status to fall
        // back to new, last_update to keep the "kept" set in the constructor, and customer_id 0 to
        // come back as null.
        val back = Order(last_update = "kept").fromJSON(json.put("status", JSONObject.NULL).put("last_update", ""))
        assertEquals(listOf(null, "new", "kept", "ANA"), listOf(back.customer_id, back.status, back.last_update, back.customer_name))
        assertEquals(order.getAdditional("reward_balance"), back.getAdditional("reward_balance"))

        back.additional = ""
        back.setAdditional("a", "x")
        back.setAdditional("b", 2)
        back.setAdditional2("c", "y", "d", "z")
        // Arguments go key then value. The last pair rewrites a, so a holds 9 rather than the x
        // set above, and b is gone after removeAdditional.
        back.setAdditionalEbt("e", 1.5, "f", 1, "g", 2.5, "h", 3.5, "i", 4.5, "a", 9)
        back.removeAdditional("b")
        assertEquals(mapOf("a" to 9, "c" to "y", "d" to "z", "e" to 1.5, "f" to 1, "g" to 2.5, "h" to 3.5, "i" to 4.5),
            JSONObject(back.additional).let { o -> o.keys().asSequence().associateWith { o.get(it) } })
    }

    @Test
    fun orderlineDefaultsDifferBetweenMapAndJson() {
        val line = Orderline().apply { fromMap(mapOf("id" to 1, "guid" to "l", "name" to "Tea")) }
        // None of these keys is in the map, so the values are fromMap's defaults.
        assertEquals(listOf(1, 1.0, false, 0, 1), listOf(line.discount_type, line.qty, line.print, line.parent_id, line.tax_class_id))
        val json = line.copy(additional = "x", parent_id = null).toJSON()
        assertEquals("" to false, json.getString("additional") to json.has("parent_id"))
        // print ends up absent from the JSON, and fromJSON's default for it is true, where
        // fromMap's is false.
        val back = Orderline().fromJSON(json.put("print", JSONObject.NULL).apply { remove("print") })
        assertEquals(listOf(true, null, "Tea"), listOf(back.print, back.parent_id, back.name))
    }

    @Test
    fun paymentAndModifierConversions() {
        val payment = Orderpayment(tip_amount = 1.0).apply {
            fromMap(mapOf("id" to 2, "order_id" to 1, "method_code" to "cash", "name" to "Cash", "amount" to 20.0))
        }
        // The map has no tip_amount or change: change defaults to 0.0 and the tip set in the
        // constructor stays.
        assertEquals(listOf(20.0, 0.0, 1.0), listOf(payment.amount, payment.change, payment.tip_amount))
        val json = payment.copy(order_id = null).toJSON()
        assertFalse(json.has("order_id"))
        assertEquals(payment.copy(order_id = null), Orderpayment().fromJSON(json))

        val modifier = OrderlineModifier(id = 1, order_item_id = 2, modifier_id = 3, name = "Cheese", price = 0.5)
        assertEquals(modifier, OrderlineModifier().fromJSON(modifier.toJSON()))
        assertEquals(0.0, OrderlineModifier().fromJSON(modifier.toJSON().apply { remove("qty") }).qty, 0.0)
        assertEquals(0.0, OrderlineModifier().apply { fromMap(mapOf("id" to 1, "order_item_id" to 2, "modifier_id" to 3,
            "name" to "Cheese", "price" to 0.5, "modgroup_name" to "")) }.qty, 0.0)
    }

    @Test
    fun datesAreUtcAndMoneyFollowsTheLocale() {
        val utils = Utils()
        // 1700000000 seconds after the epoch is 2023-11-14T22:13:20 UTC, so a string with no zone
        // is read as UTC. The microseconds .123456 keep only 123 ms, and .5Z gives 500 ms.
        assertEquals(1700000000000, utils.parseDateTime("2023-11-14T22:13:20").time)
        assertEquals(1700000000123, utils.parseDateTime("2023-11-14T22:13:20.123456").time)
        assertEquals(1700000000500, utils.parseDateTime("2023-11-14T22:13:20.5Z").time)
        // Sets the default locale for the rest of the JVM, and formatMoney follows it: a dollar
        // sign, comma grouping, and the minus sign in front.
        Locale.setDefault(Locale.US)
        assertEquals("$1,234.50", utils.formatMoney(1234.5))
        assertEquals("-$2.00", utils.formatMoney(-2.0))
        // No additional, or a key it lacks, gives "", and the Int 1 comes back as the text 1.
        assertEquals(listOf("", "1", ""), listOf(Device().getAdditional("a"), Device(additional = "{\"a\": 1}").getAdditional("a"),
            Device(additional = "{}").getAdditional("a")))
    }
}
