/*
 * Takes a held order by posting its id and the current cart items to /api/holds/take. The dialog
 * is closed only by the callback handed to startHoldOperation.
 */
package com.syretra.pos

import android.app.AlertDialog
import org.json.JSONObject

/** 取出挂单: 购物车锁定时不操作,当前购物车以 swap_items 一并提交。 */
internal class HoldTakeAction(
    private val activity: MainActivity,
    private val holdId: Int,
    private val dlg: AlertDialog,
) : () -> Unit {
    override fun invoke() {
        // While the cart is locked, the tap is ignored with no feedback.
        if (activity.cartLocked()) return
        val body = JSONObject()
            .put("id", holdId)
            .put("swap_items", activity.buildItemsJson())
        activity.startHoldOperation("/api/holds/take", body, HoldTakeDismissAction(dlg))
    }
}
