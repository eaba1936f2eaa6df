/*
 * Handles the registration response. If the response already contains the member, it finishes at
 * once through onDone. Otherwise it looks the member up by phone, and RegisterMemberLookupCallback
 * then calls the same onDone.
 */
package com.syretra.pos

import java.net.URLEncoder
import org.json.JSONObject

/** showRegisterMemberDialog 的回调类。 */
class RegisterMemberPhoneCallback(
    private val activity: MainActivity,
    private val onDone: (Int, String) -> Unit,
    private val name: String,
    private val phone: String,
) : (Result<JSONObject>) -> Unit {

        override fun invoke(result: Result<JSONObject>) {
            result.onSuccess { obj ->
                val existing = obj.optJSONObject("member")
                if (existing != null) {
                    activity.toast("会员注册成功")
                    onDone.invoke(existing.optInt("id"), existing.optString("name", name))
                } else {
                    // Encoding keeps characters such as + or spaces inside the query value; for
                    // example "+86 1" becomes "%2B86+1".
                    val encoded = URLEncoder.encode(phone, "UTF-8")
                    Api.request("GET", "/api/members/lookup?phone=$encoded", null, onDone = RegisterMemberLookupCallback(
                        activity,
                        onDone,
                        name,
                    ))
                }
            }.onFailure { activity.handleError(it, "注册失败") }
        }
    }
