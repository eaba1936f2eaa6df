/*
 * Reacts to edits of the discount field and keeps the shared discount box valid. It parses the
 * text, clamps it to the order total and rounds it to cents. It then refreshes the payable label
 * and runs the two shared callbacks, in that order.
 */
package com.syretra.pos

import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView
import kotlin.jvm.internal.Ref

/** 优惠金额输入 TextWatcher: 更新应付并同步实收。 */
internal class CheckoutDiscountWatcher(
    private val discount: Ref.DoubleRef,
    private val total: Double,
    private val payableText: TextView,
    private val activity: MainActivity,
    private val syncDefaultReceived: Ref.ObjectRef<() -> Unit>,
    private val refreshChange: Ref.ObjectRef<() -> Unit>,
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable?) {
        // Example with total 50.00: input 60.456 clamps to 50.0, and input 3.456 becomes
        // rint(345.6)/100 = 3.46. A null Editable or a null from parseMoneyInput sets the discount
        // to 0.0.
        discount.element = s?.toString()?.let { parseMoneyInput(it) }
            ?.let { Math.rint(it.coerceIn(0.0, total) * 100.0) / 100.0 } ?: 0.0
        payableText.text = "应付: ${activity.money(checkoutPayable(total, discount))}"
        // Both callbacks are read from their boxes at call time, so later replacing a box's
        // contents changes what runs here.
        syncDefaultReceived.element.invoke()
        refreshChange.element.invoke()
    }
}
