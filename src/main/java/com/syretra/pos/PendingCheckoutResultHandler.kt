/*
 * Completes a pending checkout from the server's order once the query succeeds, or asks the user
 * to retry after reconnecting.
 */
package com.syretra.pos

import org.json.JSONObject

/** showPendingCheckout: 待确认结账的查询结果 */
internal class PendingCheckoutResultHandler(
    private val activity: MainActivity,
) : (Result<JSONObject>) -> Unit {
    override fun invoke(res: Result<JSONObject>) {
        // Reset before either branch runs, so it is cleared on success and on failure alike.
        activity.recoveryBusy = false
        res.onSuccess {
            val o = it.getJSONObject("order")
            activity.completeCheckout(o)
        }
        res.onFailure { activity.toast("结果待确认，请恢复网络后再点结账查询") }
    }
}
