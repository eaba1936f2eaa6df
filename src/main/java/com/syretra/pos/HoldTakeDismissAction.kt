/*
 * Closes the held-orders dialog once taking a hold has succeeded.
 */
package com.syretra.pos

import android.app.AlertDialog

/** 取单成功回调: 关 dialog。 */
internal class HoldTakeDismissAction(
    private val dlg: AlertDialog,
) : () -> Unit {
    override fun invoke() {
        dlg.dismiss()
    }
}
