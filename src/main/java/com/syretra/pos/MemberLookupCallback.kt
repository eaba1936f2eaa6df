/*
 * Applies a member lookup result to the checkout. On success it stores the member id and shows the
 * name, phone and points in green. On a 404 it clears the member, shows a red hint and opens the
 * registration dialog. Any other error goes to handleError. A stale result, where the phone
 * changed meanwhile, is dropped entirely, including its errors.
 */
package com.syretra.pos

import android.widget.EditText
import android.widget.TextView
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/** 查询会员回: 防手机号变过 + 显示 + 404 引导注册。 */
internal class MemberLookupCallback(
    private val etPhone: EditText,
    private val phone: String,
    private val memberId: Ref.ObjectRef<Int?>,
    private val memberInfo: TextView,
    private val activity: MainActivity,
) : (Result<JSONObject>) -> Unit {
    override fun invoke(result: Result<JSONObject>) {
        // 异步期间手机号可能已被改动,防止错位覆盖
        if (etPhone.text.toString().trim() != phone) return
        // getJSONObject throws if the response has no member object, while optInt yields 0 for a
        // missing id or points.
        result.getOrNull()?.let { j ->
            val mj = j.getJSONObject("member")
            memberId.element = mj.optInt("id")
            val mname = mj.optString("name", "")
            // An empty name shows just the phone; otherwise the label shows the name followed by
            // the phone in parentheses.
            memberInfo.text = "会员: ${if (mname.isNotEmpty()) "$mname($phone)" else phone}   积分: ${mj.optInt("points")}"
            memberInfo.setTextColor(CLR_SUCCESS)
        }
        result.exceptionOrNull()?.let { e ->
            if (e is ApiException && e.code == 404) {
                memberId.element = null
                memberInfo.text = "该手机号未注册会员,可注册后享受积分"
                memberInfo.setTextColor(CLR_DANGER)
                // 引导注册新会员
                activity.showRegisterMemberDialog(phone, MemberRegisteredCallback(memberId, memberInfo, phone))
            } else {
                // Errors other than 404 leave memberId and the label as they were.
                activity.handleError(e, "查询会员失败")
            }
        }
    }
}
