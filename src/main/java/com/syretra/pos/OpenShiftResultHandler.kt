/*
 * Handles the open-shift result. On success it toasts and calls loadShift with the same status,
 * button and history containers. On failure it passes the error to the error handler.
 */
package com.syretra.pos

import android.widget.LinearLayout
import org.json.JSONObject

/** showOpenShiftDialog: 开班结果处理器 */
internal class OpenShiftResultHandler(
    private val activity: MainActivity,
    private val statusBox: LinearLayout,
    private val btnRow: LinearLayout,
    private val historyBox: LinearLayout,
) : (Result<JSONObject>) -> Unit {
    override fun invoke(res: Result<JSONObject>) {
        res.onSuccess {
            activity.toast("已开班")
            activity.loadShift(statusBox, btnRow, historyBox)
        }
        res.onFailure { e -> activity.handleError(e, "开班失败") }
    }
}
