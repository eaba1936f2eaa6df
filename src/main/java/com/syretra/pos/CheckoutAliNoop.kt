/*
 * Supplies a shared no-argument callback whose invoke does nothing at all.
 */
package com.syretra.pos

internal object CheckoutAliNoop : () -> Unit { override fun invoke() {} }
