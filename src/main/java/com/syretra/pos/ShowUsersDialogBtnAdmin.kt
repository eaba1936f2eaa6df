/*
 * Invoking this no-argument callback object does nothing.
 */
package com.syretra.pos

internal object ShowUsersDialogBtnAdmin : () -> Unit {
    override fun invoke() {
    }
}
