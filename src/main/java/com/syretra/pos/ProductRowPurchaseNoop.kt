/*
 * Do-nothing action for a product row's purchase slot.
 */
package com.syretra.pos

internal object ProductRowPurchaseNoop : () -> Unit {
    override fun invoke() {}
}
