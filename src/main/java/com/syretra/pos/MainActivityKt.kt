package com.syretra.pos

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowInsets
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

private const val BASE_URL = "http://pos.example"

internal val CLR_PRIMARY = Color.parseColor("#2563EB")
internal val CLR_DANGER = Color.parseColor("#DC2626")
internal val CLR_SUCCESS = Color.parseColor("#16A34A")
internal val CLR_BG = Color.parseColor("#F1F5F9")
internal val CLR_CARD = Color.WHITE
internal val CLR_TEXT = Color.parseColor("#1E293B")
internal val CLR_MUTED = Color.parseColor("#64748B")
internal val CLR_BORDER = Color.parseColor("#E2E8F0")

internal fun View.showKeyboard() {
    // A later request bumps the generation, so stale posted callbacks do nothing
    val request = SoftKeyboardRequests.begin(this)
    if (this is EditText && NumericKeypad.supports(this)) {
        setShowSoftInputOnFocus(false)
        if (!hasFocus()) requestFocus()
        val showNumbers = {
            if (request == SoftKeyboardRequests.generation && isAttachedToWindow && hasFocus()) {
                NumericKeypad.show(this)
            }
            Unit
        }
        post(showNumbers)
        return
    }
    if (this is EditText) setShowSoftInputOnFocus(true)
    if (!hasFocus()) requestFocus()
    NumericKeypad.hide()
    var ctx: Context = context
    while (ctx is ContextWrapper && ctx !is Activity) ctx = ctx.baseContext
    val win = (ctx as? Activity)?.window
    if (win != null && win.decorView == rootView) {
        win.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
    }
    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    val show: (Boolean) -> Unit = { restartInput ->
        if (request == SoftKeyboardRequests.generation &&
            isAttachedToWindow &&
            hasFocus() &&
            hasWindowFocus()
        ) {
            try {
                if (restartInput) imm.restartInput(this)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && windowInsetsController != null) {
                    windowInsetsController?.show(WindowInsets.Type.ime())
                } else if (!imm.showSoftInput(this, InputMethodManager.SHOW_FORCED)) {
                    @Suppress("DEPRECATION")
                    imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
                }
            } catch (_: Exception) {
                @Suppress("DEPRECATION")
                imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
            }
        }
        Unit
    }
    post { show(true) }
    postDelayed({
        val visible =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                rootWindowInsets?.isVisible(WindowInsets.Type.ime()) == true
        if (!visible) show(false)
    }, 200)
}

internal fun AlertDialog.fixIme(target: EditText? = null) {
    window?.run {
        clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
            WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN or
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        setBackgroundDrawable(GradientDrawable().apply {
            setColor(CLR_CARD)
            cornerRadius = 16f * this@fixIme.context.resources.displayMetrics.density
        })
    }
    val dv = window?.decorView
    if (dv != null) {
        val token = dv.windowToken
        dv.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) = Unit

            override fun onViewDetachedFromWindow(v: View) {
                SoftKeyboardRequests.cancelFor(dv)
                // Turn off the soft keyboard on every editor of the closed dialog
                fun resetSoftInput(view: View) {
                    if (view is EditText) {
                        view.setShowSoftInputOnFocus(false)
                        NumericKeypad.hideFor(view)
                    }
                    val group = view as? ViewGroup ?: return
                    for (i in 0 until group.childCount) resetSoftInput(group.getChildAt(i))
                }
                resetSoftInput(dv)
                if (!SoftKeyboardRequests.hasFocusedEditor()) {
                    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE)
                        as InputMethodManager
                    imm.hideSoftInputFromWindow(token, 0)
                }
                dv.removeOnAttachStateChangeListener(this)
            }
        })
    }
    if (dv != null && !dv.hasWindowFocus()) {
        dv.viewTreeObserver.addOnWindowFocusChangeListener(object : ViewTreeObserver.OnWindowFocusChangeListener {
            override fun onWindowFocusChanged(hasFocus: Boolean) {
                if (!hasFocus) return
                if (dv.viewTreeObserver.isAlive) dv.viewTreeObserver.removeOnWindowFocusChangeListener(this)
                if (isShowing && target != null && target.hasFocus()) {
                    target.showKeyboard()
                }
            }
        })
    }
    target?.showKeyboard()
}
