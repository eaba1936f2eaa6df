/*
 * Supplies a shared no-argument callback that does nothing, standing in where no change refresh is
 * wanted.
 */
package com.syretra.pos

internal object CheckoutRefreshChangeNoop : () -> Unit { override fun invoke() {} }
