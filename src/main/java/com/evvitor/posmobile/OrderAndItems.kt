/*
 * Pairs one Order with its order lines; both start null.
 */
package com.evvitor.posmobile

class OrderAndItems {
    var order:Order? = null
    var itemList:List<OrderlineAndModifiers>? = null
}
