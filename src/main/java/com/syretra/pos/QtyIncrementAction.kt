/*
 * Adds one to a purchase item's quantity, unbounded, then refreshes the purchase UI.
 */
package com.syretra.pos

internal class QtyIncrementAction(private val item: PurchaseItem, private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        item.qty++
        activity.refreshPurchaseUI()
    }
}
