/*
 * Handles a stock-in submission result. On success, it toasts the item count and the total,
 * announces completion, empties the purchase list and refreshes the purchase and product views.
 */
package com.syretra.pos

import org.json.JSONObject

internal class PurchaseCallback(
    private val activity: MainActivity,
    private val kinds: Int,
    private val totalAmt: Double,
) : (Result<Any>) -> Unit {
    override fun invoke(result: Result<Any>) {
        if (result.isSuccess) {
            val json = result.getOrNull() as JSONObject
            // The server's count and total_amount are shown when present. The locally known kinds
            // and totalAmt fill in only when the response omits them.
            activity.toast("入库成功: ${json.optInt("count", kinds)} 种商品,共 ${activity.money(json.optDouble("total_amount", totalAmt))}")
            activity.speak("进货完成")
            activity.purchaseItems.clear(); activity.refreshPurchaseUI(); activity.loadProducts()
        }
        if (result.isFailure) activity.handleError(result.exceptionOrNull()!!, "入库失败")
    }
}
