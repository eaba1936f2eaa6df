/*
 * Handles the stock-in response from the purchase dialog. On success it shows the new stock,
 * closes the dialog and reloads products. Failures go to handleError.
 */
package com.syretra.pos

import android.app.AlertDialog
import org.json.JSONObject

/** showPurchaseDialog 的回调类。 */
class ShowPurchaseDialogResultCallback(
    private val p: Product,
    private val qty: Int?,
    private val activity: MainActivity,
    private val dlg: AlertDialog,
) : (Result<JSONObject>) -> Unit {

        override fun invoke(result: Result<JSONObject>) {
            result.onSuccess { obj ->
                val updated = obj.optJSONObject("product")
                // The server's stock is preferred. Without a product object, stock is estimated as
                // old stock plus qty (stock 12 and qty 5 shows 17), so qty must be non-null there.
                val newStock = updated?.optInt("stock") ?: (p.stock + qty!!)
                activity.toast("进货成功,库存 $newStock")
                dlg.dismiss()
                activity.loadProducts()
            }.onFailure { activity.handleError(it, "进货失败") }
        }
    }
