/*
 * Pairs one Orderline with its modifiers; both start null.
 */
package com.evvitor.posmobile

class OrderlineAndModifiers {
    var item:Orderline? = null
    var modifierList:List<OrderlineModifier>? = null
}
