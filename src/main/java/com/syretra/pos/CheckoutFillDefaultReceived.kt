/*
 * Refills the received-amount field from the payable amount, but only while receivedIsDefault is
 * set.
 */
package com.syretra.pos

import android.widget.EditText
import kotlin.jvm.internal.Ref

/** 实收仍为默认值时按应付金额重新填入。 */
internal class CheckoutFillDefaultReceived(
    private val receivedIsDefault: Ref.BooleanRef,
    private val fillingReceived: Ref.BooleanRef,
    private val etReceived: EditText,
    private val total: Double,
    private val discount: Ref.DoubleRef,
) : () -> Unit {
    override fun invoke() {
        // When the flag is false, the existing received value is left untouched.
        if (receivedIsDefault.element) {
            MainActivity.fillExactReceived(fillingReceived, etReceived, receivedIsDefault, total, discount)
        }
    }
}
