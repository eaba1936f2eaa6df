/*
 * Lowers a purchase item's quantity by one and refreshes, but at one it does nothing at all.
 */
package com.syretra.pos

internal class QtyDecrementAction(private val item: PurchaseItem, private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        if (item.qty > 1) {
            item.qty--
            activity.refreshPurchaseUI()
        }
    }
}
