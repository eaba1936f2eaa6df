/*
 * Invoking this no-argument callback object does nothing.
 */
package com.syretra.pos

internal object ShowUsersDialogBtnCashier : () -> Unit {
    override fun invoke() {
    }
}
