/*
 * Fills a RecyclerView with a customer-facing view of one order: a header row, one row per order
 * line and one per modifier, then subtotal, tax/payments and total rows. refreshData flattens an
 * OrderFullData into gridItems, and refreshDisplay must be called afterwards so the RecyclerView
 * rebinds. getItemCount and onBindViewHolder both work out what a position means from
 * gridItems.size. Item rows keep their three TextViews as view tags set in onCreateViewHolder, and
 * every bind path and outputTotal reads them back. totalOnly shows no rows at all, while
 * totalsOnly hides the header and keeps only the three summary rows.
 */
package com.evvitor.posmobile.frontfacing

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.evvitor.posmobile.Order
import com.evvitor.posmobile.OrderFullData
import com.evvitor.posmobile.Orderline
import com.evvitor.posmobile.OrderlineAndModifiers
import com.evvitor.posmobile.OrderlineModifier
import com.evvitor.posmobile.Orderpayment
import com.evvitor.posmobile.R
import com.evvitor.posmobile.Utils

/**
 * Adapter showing the order's lines and totals on the front-facing display.
 */
class ItemsAdapter(context: Context) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var mContext: Context = context

    /**
     * Replaced together by refreshData; while order is null the summary rows fall back to 0.0.
     */
    private var order: Order? = null
    private var cartItems: List<OrderlineAndModifiers> = emptyList()
    private var orderPayments: List<Orderpayment> = emptyList()

    private var utils:Utils = Utils()

    /**
     * A row of the flattened list: a null modifier means the order line itself, a non-null one
     * means one modifier row shown under that line.
     */
    private class gridItem(oitem: OrderlineAndModifiers, lmodifier:OrderlineModifier?)
    {
        val orderitem = oitem
        val modifier:OrderlineModifier? = lmodifier
    }

    /**
     * Rows in display order; adapter position p in 1..size maps to gridItems[p - 1].
     */
    private var gridItems:ArrayList<gridItem> = ArrayList<gridItem>()

    private val TYPE_ITEM = 1


    /**
     * Text size in sp applied to every bound TextView; a change only shows on rows bound
     * afterwards, so refreshDisplay is needed.
     */
    private var fontSize = 20f

    /**
     * When true getItemCount returns 0, so the list shows nothing, not even the totals.
     */
    var totalOnly:Boolean = false
    /**
     * When true refreshData leaves gridItems empty and any header created from then on is set to
     * GONE.
     */
    var totalsOnly:Boolean = false

    private var TYPE_HEADER = 0   //variable for viewHolder type

    /**
     * Product id whose order line is shown as a fee in the total row; null turns that breakdown
     * off.
     */
    var feeProductID:Int? = null

    fun setFeeProductId(fromDefault:Int)
    {
        feeProductID = fromDefault
    }

    /**
     * One Cart item ViewHolder used for each Cart item
     */
    class CartItemViewHolder(v: View) : RecyclerView.ViewHolder(v) {

    }
    /**
     * Headers
     */
    class CartHeaderViewHolder(v:View) : RecyclerView.ViewHolder(v) {

    }

    fun setBiggerFont()
    {
        fontSize = 25f
    }


    /**
     * Only position 0 gets the header layout; the three summary rows use the item layout, which is
     * why they can read the cached TextView tags.
     */
    override fun getItemViewType(position: Int): Int {
        return if (isPositionHeader(position)) TYPE_HEADER else
            TYPE_ITEM
    }

    /**
     * Header + grid rows + subtotal, tax and total. Example: two lines, one with a single
     * modifier, give 3 grid rows and 7 positions: 0 header, 1–3 grid, 4 subtotal, 5 tax, 6 total.
     */
    override fun getItemCount(): Int {
        return if (totalOnly) 0
        else {
            gridItems.size + 4
        }
    }

    override fun getItemId(position: Int): Long {
       return cartItems[position-1].item!!.id.toLong()
    }

    /**
     * Called when ViewHolders are created to fill a RecyclerView.
     *
     * @return A new CartItemViewHolder for list items or CartHeaderViewHolder for the header
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layoutIdForListItem: Int

        if (viewType == TYPE_ITEM) {
            layoutIdForListItem = R.layout.cartlist_item
            val rView = LayoutInflater.from(parent.context).inflate(layoutIdForListItem, parent, false)
            // Each TextView is stored as a tag keyed by its own id, so binding can fetch it
            // without searching the view again; header views have no such tags.
            rView.setTag(R.id.cart_product_name, rView.findViewById(R.id.cart_product_name))
            rView.setTag(R.id.cart_product_qty, rView.findViewById(R.id.cart_product_qty))
            rView.setTag(R.id.cart_product_total, rView.findViewById(R.id.cart_product_total))
            return CartItemViewHolder(rView)
        } else if (viewType == TYPE_HEADER) {
            layoutIdForListItem = R.layout.frontfacingitems_header
            val rView = LayoutInflater.from(parent.context).inflate(layoutIdForListItem, parent, false)
            // Decided once when the holder is created, so changing totalsOnly later does not
            // affect a header that already exists.
            if (totalsOnly) {
                rView.setVisibility(View.GONE)
            }
            return CartHeaderViewHolder(rView)
        } else {
            // getItemViewType only returns TYPE_HEADER or TYPE_ITEM.
            throw Exception("Wrong view type in onCreateViewHolder")
        }
    }

    fun setBackground(view: View, cartItem: Orderline) {
        if (cartItem.selected == true)
        {
            // DARKEN keeps the darker of filter and background per channel, so the light green
            // tints selected lines while white leaves the background as it was; getBackground must
            // not be null.
            view.getBackground().setColorFilter(Color.parseColor("#e7eecc"), PorterDuff.Mode.DARKEN);
        }
        else
        {
            view.getBackground().setColorFilter(Color.parseColor("#ffffff"), PorterDuff.Mode.DARKEN);
        }

    }

    /**
     * Writes one labelled amount into an item-layout row: the name column is blanked, the label
     * goes in the qty column and the formatted value in the total column; the cached tags must
     * exist or the !! calls throw.
     */
    fun outputTotal(itemView: View, label:String, value:Double)
    {
        val name:TextView? = itemView.getTag(R.id.cart_product_name) as TextView?
        val qty:TextView? = itemView.getTag(R.id.cart_product_qty) as TextView?
        val ttl:TextView? = itemView.getTag(R.id.cart_product_total) as TextView?
        val total = utils.formatMoney(value)
        name!!.text = ""
        qty!!.text = label
        qty!!.setTextColor(Color.DKGRAY)
        ttl!!.text = total
        name!!.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize)
        qty!!.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize)
        ttl!!.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize)
    }


    /*
     * The onBindViewHolder method populates the RecyclerView.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        /*
            COMMENT BELOW REPRESENTS WHAT IS ON ROW!
         */
        if (position == 0) {
           //First row is the header
        }
        else if (position == gridItems.size+1) {
            //Subtotal line
            if ((order?.discount ?: 0.0) > 0.0) {
                // order cannot be null here because the discount check above needed it, so the !!
                // below only rely on that check.
                val name:TextView? = holder.itemView.getTag(R.id.cart_product_name) as TextView?
                val qty:TextView? = holder.itemView.getTag(R.id.cart_product_qty) as TextView?
                val ttl:TextView? = holder.itemView.getTag(R.id.cart_product_total) as TextView?
                val totalBeforeDiscount = utils.formatMoney(order!!.subtotal)
                val discount = utils.formatMoney(order!!.discount)
                // Three stacked amounts match the three labels. Example: subtotal 50.0, discount
                // 5.0 give formatted 50.0, "-"5.0 and 45.0.
                val amounts = totalBeforeDiscount + "\n-" + discount + "\n" + utils.formatMoney(order!!.subtotal-order!!.discount)
                name!!.text = ""
                name!!.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize)
                qty!!.setTextColor(Color.DKGRAY)
                qty!!.text = "Subtotal:\nDiscount:\nAfter:"
                qty!!.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize)

                ttl!!.text = amounts
                ttl!!.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize)

            }
            else {
                outputTotal(holder.itemView, "Subtotal:", order?.subtotal ?: 0.0)
            }
        }
        else if (position == gridItems.size+2) {
            //Tax line
            if (orderPayments.isNotEmpty()) {
                //Tax followed by the amount paid with each payment and any cash change
                var taxStr = "Tax:"
                // Each payment adds a line with its amount net of change. Example: a cash payment
                // of 20.0 with 3.5 change adds "<name> Paid:" 16.5 and then "Change:" 3.5.
                var taxValStr = utils.formatMoney(order?.tax ?: 0.0)
                val name:TextView? = holder.itemView.getTag(R.id.cart_product_name) as TextView?
                val qty:TextView? = holder.itemView.getTag(R.id.cart_product_qty) as TextView?
                val ttl:TextView? = holder.itemView.getTag(R.id.cart_product_total) as TextView?

                for (x in orderPayments) {
                    taxStr = taxStr + "\n" + x.name + " Paid:"
                    taxValStr = taxValStr + "\n" + utils.formatMoney(x.amount-x.change)

                    // The change line is only added for method_code "cash" with change above zero;
                    // other methods show only the net amount.
                    if (x.method_code == "cash" && x.change > 0.0) {
                        taxStr = taxStr + "\nChange:"
                        taxValStr = taxValStr + "\n" + utils.formatMoney(x.change)
                    }
                }
                name!!.text = ""
                name!!.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize)
                qty!!.setTextColor(Color.DKGRAY)
                qty!!.text = taxStr
                qty!!.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize)

                ttl!!.text = taxValStr
                ttl!!.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize)
            }
            else {
                outputTotal(holder.itemView, "Tax:", order?.tax ?: 0.0)
            }
        }
        else if (position == gridItems.size+3) {
            //Total line
            val feeProductId = feeProductID
            // Copied to a local val so the null check below smart-casts the mutable property.
            if (feeProductId != null) {
                //find the fee product line
                // Only the first grid row whose product matches feeProductID is used as the fee.
                val found = gridItems.firstOrNull() {it.orderitem.item != null && it.orderitem.item!!.product_id == feeProductId}
                // No matching line, or a matching line with no amount above zero, falls back to a
                // single Total row.
                if (found != null) {
                    val fee:Double = found.orderitem.item?.total ?: 0.0
                    if (fee > 0.0) {
                        //create 3 line style like Subtotal/Tax output
                        val name:TextView? = holder.itemView.getTag(R.id.cart_product_name) as TextView?
                        val qty:TextView? = holder.itemView.getTag(R.id.cart_product_qty) as TextView?
                        val ttl:TextView? = holder.itemView.getTag(R.id.cart_product_total) as TextView?
                        val feeTotal = found.orderitem.item?.total ?: 0.0
                        val formattedFee = utils.formatMoney(feeTotal)
                        val orderTotal = order?.total ?: 0.0
                        // The first line is the total without the fee. Example: total 110.0 and
                        // fee 10.0 show 100.0, "-"10.0 and 110.0 against "Total:", the fee name
                        // and "Incl" the fee name.
                        val amounts = utils.formatMoney(orderTotal-feeTotal) + "\n-" + formattedFee + "\n" + utils.formatMoney(orderTotal)
                        name!!.text = ""
                        name!!.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize)
                        qty!!.setTextColor(Color.DKGRAY)
                        qty!!.text = "Total:\n" + found.orderitem.item?.name + ":\nIncl " + found.orderitem.item?.name + ":"
                        qty!!.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize)

                        ttl!!.text = amounts
                        ttl!!.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize)
                    }
                    else {
                        //fee product has no amount
                        outputTotal(holder.itemView, "Total:", order?.total ?: 0.0)
                    }
                }
                else {
                    //no fee product in list
                    outputTotal(holder.itemView, "Total:", order?.total ?: 0.0)
                }
            }
            else {
                outputTotal(holder.itemView, "Total:", order?.total ?: 0.0)
            }

        }
        else {
            // Positions 1..gridItems.size; every order line must have a non-null item or the !!
            // throws.
            val orderItem = gridItems[position - 1]
            val productItem = orderItem.orderitem.item!!

            /* use 3 columns */
            val name:TextView? = holder.itemView.getTag(R.id.cart_product_name) as TextView?
            val qty:TextView? = holder.itemView.getTag(R.id.cart_product_qty) as TextView?
            val ttl:TextView? = holder.itemView.getTag(R.id.cart_product_total) as TextView?

            /* set the text colour each time the list is reloaded */
            name?.setTextColor(Color.DKGRAY)
            qty?.setTextColor(Color.DKGRAY)

            // Modifier row: indented name, its own qty, and price times qty as the amount.
            // Example: price 0.5 and qty 3 show 1.5.
            if (orderItem.modifier != null) {
                holder.itemView.setBackgroundColor(Color.TRANSPARENT)
                name!!.text = " - " + orderItem.modifier.name
                qty!!.text = orderItem.modifier.qty.toString()

                val total = orderItem.modifier.price * orderItem.modifier.qty
                ttl!!.text = utils.formatMoney(total)
            }
            else {
                name!!.text = productItem.name
                qty!!.text = productItem.qty.toString()
                val formattedTotal = utils.formatMoney(productItem.subtotal)
                var ttlToSet:CharSequence = formattedTotal
                ttl!!.text = ttlToSet

                // Discount suffix on the line total: type 1 shows the amount, type 2 also shows
                // discount_value cut to a whole percent, any other type adds nothing. Example:
                // subtotal 20.0, discount 2.0, type 2, value 10.0 show 20.0 then (-2.0, %10).
                if (productItem.discount > 0) {
                    val formattedDiscountAmount = utils.formatMoney(productItem.discount)
                    val formattedDiscountOutput = when(productItem.discount_type) {
                        1 -> {
                            "(-" + formattedDiscountAmount + ")"
                        }
                        2 -> {
                            "(-" + formattedDiscountAmount + ", %" + productItem.discount_value.toInt() + ")"
                        }
                        else -> {
                            ""
                        }
                    }
                    ttlToSet = formattedTotal + formattedDiscountOutput
                    ttl!!.text = ttlToSet
                }
            }
            // Text size is applied on every bind so recycled holders follow the current fontSize.
            name!!.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize)
            qty!!.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize)
            ttl!!.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize)
        }
    }

    /**
     * order, itemList and paymentList must all be non-null or the !! throws; this does not notify
     * the RecyclerView, so call refreshDisplay afterwards.
     */
    fun refreshData(fullOrder: OrderFullData) {
        order = fullOrder.order!!
        cartItems = fullOrder.itemList!!
        orderPayments = fullOrder.paymentList!!
        gridItems.clear()
        // Returning with gridItems empty makes positions 1, 2 and 3 the subtotal, tax and total
        // rows.
        if (totalsOnly)
            return
        // Each line is added before its modifiers, so a line's modifier rows come directly after
        // it.
        for (orderItem in cartItems) {
            var lineItem = gridItem(orderItem, null)
            gridItems.add(lineItem)
            for (lineModifier in orderItem.modifierList ?: emptyList()) {
                lineItem = gridItem(orderItem, lineModifier)
                gridItems.add(lineItem)
            }
        }
    }

    fun refreshDisplay() {
        // Rebinds every row, which is also how a new fontSize reaches rows already on screen.
        notifyDataSetChanged()
    }

    /**
     * Determines if the ViewHolder is the header row.
     *
     * @param position Position of the ViewHolder in the RecyclerView
     * @return True if it is the first ViewHolder, False otherwise
     */
    private fun isPositionHeader(position: Int): Boolean {
        return position == 0
    }
}
