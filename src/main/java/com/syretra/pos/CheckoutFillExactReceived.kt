/*
 * Always delegates to MainActivity.fillExactReceived with the shared flags, field, total and
 * discount box. Unlike CheckoutFillDefaultReceived, it does not check receivedIsDefault first.
 */
package com.syretra.pos

import android.widget.EditText
import kotlin.jvm.internal.Ref

internal class CheckoutFillExactReceived(
    private val fillingReceived: Ref.BooleanRef,
    private val etReceived: EditText,
    private val receivedIsDefault: Ref.BooleanRef,
    private val total: Double,
    private val discount: Ref.DoubleRef,
) : () -> Unit {
    override fun invoke() {
        MainActivity.fillExactReceived(fillingReceived, etReceived, receivedIsDefault, total, discount)
    }
}
