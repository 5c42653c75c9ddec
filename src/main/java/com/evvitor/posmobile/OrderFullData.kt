/*
 * Groups an Order with its payments and its order lines.
 */
package com.evvitor.posmobile

class OrderFullData {
    var order: Order? = null
    var paymentList: List<Orderpayment>? = null
    var itemList: List<OrderlineAndModifiers>? = null
}
