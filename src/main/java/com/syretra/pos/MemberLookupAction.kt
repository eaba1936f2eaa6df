/*
 * Looks up a member by the phone typed in the field. It trims the input, rejects empty input with
 * a toast and URL-encodes the phone, then issues a GET whose result goes to MemberLookupCallback.
 */
package com.syretra.pos

import android.widget.EditText
import android.widget.TextView
import java.net.URLEncoder
import kotlin.jvm.internal.Ref

/** 手机号查询会员: GET /api/members/lookup。 */
internal class MemberLookupAction(
    private val etPhone: EditText,
    private val activity: MainActivity,
    private val memberId: Ref.ObjectRef<Int?>,
    private val memberInfo: TextView,
) : () -> Unit {
    override fun invoke() {
        val phone = etPhone.text.toString().trim()
        if (phone.isEmpty()) {
            activity.toast("请输入手机号")
            return
        }
        // Encoding keeps characters such as + or & from breaking the query string.
        val q = URLEncoder.encode(phone, "UTF-8")
        // The trimmed phone is captured so the callback can detect edits made while the request is
        // pending.
        Api.request("GET", "/api/members/lookup?phone=$q", null, onDone = MemberLookupCallback(etPhone, phone, memberId, memberInfo, activity))
    }
}
