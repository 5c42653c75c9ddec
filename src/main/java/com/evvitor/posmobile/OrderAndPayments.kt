/*
 * Pairs one Order with its payments; both start null.
 */
package com.evvitor.posmobile

class OrderAndPayments {
    var order:Order? = null
    var paymentList:List<Orderpayment>? = null
}
