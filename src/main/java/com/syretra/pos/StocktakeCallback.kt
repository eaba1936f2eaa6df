/*
 * Handles a stocktake submission result. On success, it toasts either how many products were
 * corrected or that the counts matched, announces completion, clears the count list and refreshes
 * the count and product views.
 */
package com.syretra.pos

import org.json.JSONObject

internal class StocktakeCallback(
    private val diffs: List<CountItem>,
    private val activity: MainActivity,
) : (Result<Any>) -> Unit {
    override fun invoke(result: Result<Any>) {
        if (result.isSuccess) {
            val json = result.getOrNull() as JSONObject
            // The server's diff_count is used when present, and diffs.size only when it is absent.
            // A value of 0 shows the all-matched message.
            val d = json.optInt("diff_count", diffs.size)
            activity.toast(if (d > 0) "盘点完成,${d} 种商品库存已校准" else "盘点完成,账实相符")
            activity.speak("盘点完成"); activity.countItems.clear(); activity.refreshCountUI(); activity.loadProducts()
        }
        if (result.isFailure) activity.handleError(result.exceptionOrNull()!!, "盘点失败")
    }
}
