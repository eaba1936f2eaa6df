/*
 * Login button handler. It checks both inputs, and it refuses to log in as a different account
 * while a pending checkout or hold key exists in prefs. Otherwise it posts the credentials. On
 * success it stores the cookie, username and role in prefs and the activity, then opens the main
 * screen.
 */
package com.syretra.pos

import android.widget.EditText
import org.json.JSONObject

/** 登录按钮事件处理器 */
internal class LoginButtonAction(
    private val etUser: EditText,
    private val etPass: EditText,
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        val user = etUser.text.toString().trim()
        // The username is trimmed but the password is used exactly as typed.
        val pass = etPass.text.toString()
        if (user.isEmpty() || pass.isEmpty()) {
            activity.toast("请输入用户名和密码")
            return
        }
        // 待确认键存在且账号不同时不发起登录请求
        if ((activity.prefs.contains("pending_checkout") || activity.prefs.contains("pending_hold")) &&
            user != activity.prefs.getString("username", user)
        ) {
            activity.toast("请使用上一笔操作的账号重新登录并核实结果")
            return
        }
        val body = JSONObject().put("username", user).put("password", pass)
        Api.request("POST", "/api/login", body) { res ->
            // onSuccess/onFailure 是 Result 扩展函数,处理顺序无关
            res.onSuccess { d ->
                Api.cookie?.let { activity.prefs.edit().putString("cookie", it).apply() }
                val u = d.optString("username", user)
                activity.username = u
                // A response without a role field is treated as admin.
                activity.role = d.optString("role", "admin")
                activity.prefs.edit().putString("username", activity.username).putString("role", activity.role)
                    .putString("last_username", activity.username).apply()
                activity.toast("登录成功,欢迎 ${activity.username}(${activity.roleLabel()})")
                activity.showMain()
            }
            res.onFailure { e -> activity.handleError(e, "登录失败") }
        }
    }
}
