/*
 * Callback that does nothing, shared as one instance wherever no row quantity action is needed.
 */
package com.syretra.pos

internal object PosRowQtyNoop : () -> Unit {
    override fun invoke() {}
}
