/*
 * Checks the rows ItemsAdapter builds for the customer display by creating and binding each view
 * holder and reading its name, quantity and total texts. The fixed order has a discounted Burger
 * line with one modifier, a Fee line whose product_id is 99, and the order totals. Rows come in
 * this order: header, lines and their modifiers, then the Subtotal, Tax and Total rows. The
 * totalsOnly and totalOnly flags shrink that list.
 */
package com.evvitor.posmobile

import android.widget.FrameLayout
import android.widget.TextView
import com.evvitor.posmobile.frontfacing.ItemsAdapter
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Locale

/** The customer display's rows: lines and modifiers, discount, payments and change, the fee product, totals modes. */
@RunWith(RobolectricTestRunner::class)
class ItemsAdapterTest {
    private val context = RuntimeEnvironment.getApplication()
    private val adapter = ItemsAdapter(context)

    init {
        // Currency strings such as "$16.00" depend on the US default locale, which is set before
        // any row is bound.
        Locale.setDefault(Locale.US)
    }

    private fun data(discount: Double = 0.0, payments: List<Orderpayment> = emptyList()) = OrderFullData().apply {
        order = Order(subtotal = 20.0, discount = discount, tax = 1.6, total = 21.6)
        itemList = listOf(
            OrderlineAndModifiers().apply {
                // The expected text "$16.00(-$2.00, %10)" combines subtotal 16.0, discount 2.0 and
                // discount_value 10.0.
                item = Orderline(id = 1, name = "Burger", qty = 2.0, subtotal = 16.0, discount = 2.0, discount_type = 2, discount_value = 10.0, total = 14.0)
                // Shown as qty times price, 3 × 0.5 = $1.50, under the name " - Cheese".
                modifierList = listOf(OrderlineModifier(id = 1, order_item_id = 1, name = "Cheese", qty = 3.0, price = 0.5))
            },
            OrderlineAndModifiers().apply { item = Orderline(id = 2, name = "Fee", qty = 1.0, product_id = 99, subtotal = 1.0, total = 1.0) })
        paymentList = payments
    }

    /** The texts of each row, from the header (empty) to the total. */
    private fun rows(): List<List<String>> = (0 until adapter.itemCount).map { position ->
        val holder = adapter.onCreateViewHolder(FrameLayout(context), adapter.getItemViewType(position))
        adapter.onBindViewHolder(holder, position)
        // mapNotNull drops the views a row's layout lacks, so the header gives an empty list and
        // each total row gives an empty name.
        listOf(R.id.cart_product_name, R.id.cart_product_qty, R.id.cart_product_total)
            .mapNotNull { (holder.itemView.findViewById<TextView>(it))?.text?.toString() }
    }

    @Test
    fun linesModifiersAndPlainTotals() {
        adapter.refreshData(data())
        assertEquals(listOf(emptyList(), listOf("Burger", "2.0", "$16.00(-$2.00, %10)"), listOf(" - Cheese", "3.0", "$1.50"),
            listOf("Fee", "1.0", "$1.00"), listOf("", "Subtotal:", "$20.00"), listOf("", "Tax:", "$1.60"), listOf("", "Total:", "$21.60")), rows())
    }

    @Test
    fun discountPaymentsChangeAndFeeProduct() {
        // The Fee line's product_id matches, so its 1.00 is taken out of Total (21.6 − 1.0 =
        // $20.60) and shown again as Fee and Incl Fee.
        adapter.setFeeProductId(99)
        // Cash Paid shows the amount minus the change: 20.0 − 2.5 = $17.50.
        val cash = Orderpayment(name = "Cash", method_code = "cash", amount = 20.0, change = 2.5)
        val card = Orderpayment(name = "Card", method_code = "card", amount = 4.1)
        adapter.refreshData(data(discount = 2.0, payments = listOf(cash, card)))
        // With a discount, the subtotal row gains Discount and After lines (20.00 − 2.00 = 18.00)
        // inside the same row.
        assertEquals(listOf(listOf("", "Subtotal:\nDiscount:\nAfter:", "$20.00\n-$2.00\n$18.00"),
            listOf("", "Tax:\nCash Paid:\nChange:\nCard Paid:", "$1.60\n$17.50\n$2.50\n$4.10"),
            listOf("", "Total:\nFee:\nIncl Fee:", "$20.60\n-$1.00\n$21.60")), rows().takeLast(3))
    }

    @Test
    fun totalsOnlyAndTotalOnly() {
        adapter.totalsOnly = true
        adapter.refreshData(data())
        // drop(1) removes the header, and only the three total rows remain.
        assertEquals(listOf("Subtotal:", "Tax:", "Total:"), rows().drop(1).map { it[1] })
        adapter.totalOnly = true
        // With totalOnly also set, the adapter reports no rows at all.
        assertEquals(0, adapter.itemCount)
    }
}
