/*
 * Saves the user typed into the dialog form. It POSTs the username, password and selected role,
 * and on success clears both fields and reloads the list.
 */
package com.syretra.pos

import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class ShowUsersDialogSaveAction(
    private val usernameEdit: EditText,
    private val passwordEdit: EditText,
    private val activity: MainActivity,
    private val roleSel: Ref.ObjectRef<String>,
    private val listBox: LinearLayout,
    private val btnCashier: Button,
    private val btnAdmin: Button,
) : () -> Unit {
    override fun invoke() {
        // The username is trimmed, but the password is sent exactly as typed.
        val u = usernameEdit.text.toString().trim()
        val p = passwordEdit.text.toString()
        // An empty field stops the save before any request is sent.
        if (u.isEmpty() || p.isEmpty()) { activity.toast("请输入用户名和密码"); return }
        Api.request("POST", "/api/users", JSONObject().put("username", u).put("password", p).put("role", roleSel.element)) { r ->
            r.onSuccess { activity.toast("已保存用户 $u"); usernameEdit.setText(""); passwordEdit.setText(""); MainActivity.showUsersDialogLoadUsers(listBox, activity, usernameEdit, roleSel, passwordEdit, btnCashier, btnAdmin) }
            r.onFailure { activity.handleError(it, "保存失败") }
        }
    }
}
