/*
 * Callback that does nothing, shared as one instance wherever no row price action is needed.
 */
package com.syretra.pos

internal object PosRowPriceNoop : () -> Unit {
    override fun invoke() {}
}
