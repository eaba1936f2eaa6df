/*
 * Undo for one removed cart item; the index is clamped, so index 5 in a 2-item cart inserts at the
 * end.
 */
package com.syretra.pos

internal class PosReinsertCartItemAction(
    private val activity: MainActivity,
    private val index: Int,
    private val removed: CartItem
) : () -> Unit {
    override fun invoke() {
        activity.cart.add(index.coerceIn(0, activity.cart.size), removed); activity.refreshCart()
    }
}
