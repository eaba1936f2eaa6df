/*
 * Undo that puts removed items back at the cart's front, in their order, as copies, then redraws.
 */
package com.syretra.pos

internal class PosRestoreCartAction(
    private val activity: MainActivity,
    private val removed: List<CartItem>
) : () -> Unit {
    override fun invoke() {
        activity.cart.addAll(0, removed.map { it.copy() })
        activity.refreshCart()
    }
}
