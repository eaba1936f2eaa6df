/*
 * Reports the password-change result as a success toast, or through the activity's error handler
 * with a failure label.
 */
package com.syretra.pos

import org.json.JSONObject

/** showPasswordDialog: 修改密码结果处理器 */
internal class PasswordChangeResultHandler(
    private val activity: MainActivity,
) : (Result<JSONObject>) -> Unit {
    override fun invoke(res: Result<JSONObject>) {
        res.onSuccess { activity.toast("密码修改成功") }
        res.onFailure { e -> activity.handleError(e, "修改失败") }
    }
}
