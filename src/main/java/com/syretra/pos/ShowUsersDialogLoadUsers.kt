/*
 * Handles the result of a user-list request by rebuilding the dialog's list with one text row per
 * user. Tapping a row copies that user's name and role into the shared edit form, updates the role
 * buttons, and moves focus to the password field. Failures go to the activity's error handler.
 */
package com.syretra.pos

import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

internal class ShowUsersDialogLoadUsers(
    private val listBox: LinearLayout,
    private val activity: MainActivity,
    private val usernameEdit: EditText,
    private val roleSel: Ref.ObjectRef<String>,
    private val passwordEdit: EditText,
    private val btnCashier: Button,
    private val btnAdmin: Button,
) : (Result<Any?>) -> Unit {
    override fun invoke(r: Result<Any?>) {
        r.onSuccess { j ->
            j as JSONObject
            // Old rows are cleared first, so reloading after a save does not duplicate entries.
            listBox.removeAllViews()
            // If the "users" key is missing, the list stays empty.
            val arr = j.optJSONArray("users") ?: JSONArray()
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                val name = o.optString("username")
                val role = o.optString("role", "cashier")
                val row = TextView(activity).apply {
                    // Only the role "admin" gets the admin label; any other value, including the
                    // default, shows as cashier.
                    text = "$name   角色: " + if (role == "admin") "管理员" else "收银员"
                    textSize = 15f; setTextColor(CLR_TEXT); setPadding(0, activity.dp(6), 0, activity.dp(6))
                    // Tapping a user fills the form for editing that user
                    setOnClickListener {
                        // The shared role holder is set before the refresh so the buttons reflect
                        // this user's role.
                        usernameEdit.setText(name); roleSel.element = role
                        MainActivity.showUsersDialogRefreshRoleBtns(btnCashier, btnAdmin, roleSel, activity)
                        passwordEdit.showKeyboard()
                    }
                }
                listBox.addView(row, activity.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            }
        }
        r.onFailure { activity.handleError(it, "加载用户失败") }
    }
}
