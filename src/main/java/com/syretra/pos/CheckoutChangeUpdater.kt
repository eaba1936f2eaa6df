/*
 * Recomputes the change line from the received-amount field against the payable amount derived
 * from total and the shared discount.
 */
package com.syretra.pos

import android.widget.EditText
import android.widget.TextView

internal class CheckoutChangeUpdater(private val etReceived: EditText, private val changeText: TextView, private val activity: MainActivity, private val total: Double, private val discount: kotlin.jvm.internal.Ref.DoubleRef) : () -> Unit {
    override fun invoke() {
        // Unparseable input shows zero change.
        val rec = parseMoneyInput(etReceived.text.toString())
        // The discount is read at each call, so later discount edits apply; received less than
        // payable shows the shortfall, while equal shows zero change.
        if (rec == null) changeText.setText("找零: ¥0.00")
        else if (rec < checkoutPayable(total, discount)) changeText.setText("还差: " + activity.money(checkoutPayable(total, discount) - rec))
        else changeText.setText("找零: " + activity.money(rec - checkoutPayable(total, discount)))
    }
}
