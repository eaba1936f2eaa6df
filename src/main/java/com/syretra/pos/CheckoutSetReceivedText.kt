/*
 * Writes a fixed label into the received-amount field, which also fires any TextWatcher attached
 * to it.
 */
package com.syretra.pos

import android.widget.EditText

internal class CheckoutSetReceivedText(
    private val etReceived: EditText,
    private val label: String,
) : () -> Unit {
    override fun invoke() {
        etReceived.setText(label)
    }
}
