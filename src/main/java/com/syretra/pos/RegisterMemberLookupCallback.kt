/*
 * Completes member registration from a follow-up lookup. On success it reports that registration
 * succeeded and passes the member's id and name to onDone. Errors go to handleError.
 */
package com.syretra.pos

import org.json.JSONObject

/** showRegisterMemberDialog 的回调类。 */
class RegisterMemberLookupCallback(
    private val activity: MainActivity,
    private val onDone: (Int, String) -> Unit,
    private val name: String,
) : (Result<JSONObject>) -> Unit {

        override fun invoke(result: Result<JSONObject>) {
            result.onSuccess { obj ->
                val m = obj.getJSONObject("member")
                activity.toast("会员注册成功")
                // optInt yields 0 when id is absent, and the name falls back to the name the user
                // entered.
                onDone.invoke(m.optInt("id"), m.optString("name", name))
            }.onFailure { activity.handleError(it, "注册后查询失败") }
        }
    }
