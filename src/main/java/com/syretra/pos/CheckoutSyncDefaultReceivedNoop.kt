/*
 * Supplies a shared no-argument callback whose invoke performs no synchronisation.
 */
package com.syretra.pos

internal object CheckoutSyncDefaultReceivedNoop : () -> Unit { override fun invoke() {} }
