/*
 * Callback that does nothing, shared as one instance wherever no product row edit applies.
 */
package com.syretra.pos

internal object ProductRowEditNoop : () -> Unit {
    override fun invoke() {}
}
