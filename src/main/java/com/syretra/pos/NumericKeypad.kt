/*
 * Shows a custom on-screen numeric keypad for number and phone EditTexts, in place of the system
 * keyboard. Only one popup and one target editor exist at a time, held in the singleton's fields.
 * show either retargets an already visible popup in the same window or rebuilds it. Key presses
 * edit the target's text through insert and erase. hide and the popup's dismiss listener reset all
 * of this shared state together.
 */
package com.syretra.pos

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import java.lang.ref.WeakReference

object NumericKeypad {
    private var popup: PopupWindow? = null
    /**
     * Held weakly so the popup does not keep a closed screen's editor alive; every use goes
     * through get() and stops on null.
     */
    private var target = WeakReference<EditText?>(null)
    private var title: TextView? = null
    private var decimal: Button? = null

    /**
     * The input type is split into its class and variation bits with the platform masks.
     */
    fun supports(view: View) = view is EditText && run {
        val kind = view.inputType and InputType.TYPE_MASK_CLASS
        val variation = view.inputType and InputType.TYPE_MASK_VARIATION
        // Numeric passwords stay on the ordinary Android keyboard; only number and phone
        // classes get the keypad.
        (kind == InputType.TYPE_CLASS_NUMBER && variation != InputType.TYPE_NUMBER_VARIATION_PASSWORD) ||
            kind == InputType.TYPE_CLASS_PHONE
    }

    /**
     * With no target, the first test is true but the second is false, so the result is false. A
     * phone-class editor also yields false, so the decimal key is enabled only for number-class
     * editors that have the decimal flag.
     */
    private fun decimalAllowed(): Boolean =
        target.get()?.let { it.inputType and InputType.TYPE_NUMBER_FLAG_DECIMAL != 0 } != false &&
            target.get()?.inputType?.and(InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_NUMBER

    fun show(editor: EditText) {
        // Returns without doing anything for unsupported, detached or unfocused editors, so a late
        // call cannot open a popup for a view that has gone.
        if (!supports(editor) || !editor.isAttachedToWindow || !editor.hasFocus()) return
        // Make sure this editor never opens Android's ordinary keyboard as well.
        editor.showSoftInputOnFocus = false
        (editor.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(editor.windowToken, 0)
        // When the popup is already up in the same window, it is only retargeted, and its title
        // and decimal key are refreshed instead of being rebuilt.
        if (popup?.isShowing == true && target.get()?.windowToken == editor.windowToken) {
            target = WeakReference(editor); title?.text = editor.hint ?: "数字输入"; decimal?.isEnabled = decimalAllowed(); return
        }
        // Any popup from another window is dismissed before the new one is built for this editor.
        hide(); target = WeakReference(editor)
        val context = editor.context
        val panel = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(context.dp(8), context.dp(4), context.dp(8), context.dp(8))
            background = GradientDrawable().apply { setColor(android.graphics.Color.WHITE); cornerRadius = context.dp(12).toFloat(); setStroke(context.dp(1), android.graphics.Color.LTGRAY) }
        }
        val label = TextView(context).apply { text = editor.hint ?: "数字输入"; textSize = 13f; setPadding(context.dp(4), context.dp(2), 0, context.dp(2)) }
        title = label
        panel.addView(label, LinearLayout.LayoutParams(-1, context.dp(28)))
        // Three rows of four keys are built, and a final row is weighted 1:2:1 for the zero, next
        // and done keys.
        row(context, panel, listOf("7", "8", "9", "⌫")); row(context, panel, listOf("4", "5", "6", "清空")); row(context, panel, listOf("1", "2", "3", "."))
        panel.addView(LinearLayout(context).apply {
            addView(button(context, "0") { insert("0") }, LinearLayout.LayoutParams(0, context.dp(46), 1f))
            addView(button(context, "下一项") {
                val current = target.get()
                // Move on to the next EditText below; anything else closes the keypad.
                (current?.focusSearch(View.FOCUS_DOWN) as? EditText)?.also { it.showKeyboard() } ?: hide()
            }, LinearLayout.LayoutParams(0, context.dp(46), 2f))
            addView(button(context, "完成") { hide() }, LinearLayout.LayoutParams(0, context.dp(46), 1f))
        })
        // The width is 320dp, and -2 is WRAP_CONTENT for the height. Passing false for focusable
        // keeps focus on the editor.
        PopupWindow(panel, context.dp(320), -2, false).apply {
            isOutsideTouchable = true; inputMethodMode = PopupWindow.INPUT_METHOD_NOT_NEEDED; elevation = context.dp(10).toFloat()
            setBackgroundDrawable(GradientDrawable().apply { setColor(android.graphics.Color.WHITE); cornerRadius = context.dp(12).toFloat() })
            popup = this
            // State is cleared only if this popup is still the current one, so a stale popup's
            // dismissal cannot wipe a newer popup's target.
            setOnDismissListener { if (popup === this) { popup = null; target.clear(); title = null; decimal = null } }
            // The popup is anchored to the bottom-end corner of the editor's root view, 8dp in
            // from each edge.
            showAtLocation(editor.rootView, Gravity.BOTTOM or Gravity.END, context.dp(8), context.dp(8))
        }
    }
    /**
     * Truncates toward zero; for example, 46 at density 2.75 gives 126.5, which becomes 126
     * pixels.
     */
    private fun Context.dp(value: Int) = (value * resources.displayMetrics.density).toInt()
    private fun button(context: Context, text: String, action: () -> Unit) = Button(context).apply {
        // Buttons cannot take focus, so tapping a key leaves focus and the caret in the target
        // editor.
        this.text = text; textSize = 19f; isAllCaps = false; isFocusable = false; isFocusableInTouchMode = false
        // Clear theme minimum sizes so the buttons share each row evenly.
        minWidth = 0; minimumWidth = 0; minHeight = 0; minimumHeight = 0; setPadding(0, 0, 0, 0)
        contentDescription = if (text == "⌫") "退格" else text; setOnClickListener { action() }
    }
    private fun row(context: Context, panel: LinearLayout, labels: List<String>) {
        val row = LinearLayout(context)
        // The "." button is kept in decimal so that a later retarget can enable or disable it. The
        // 清空 key clears the whole text.
        labels.forEach { label -> row.addView(button(context, label) { when (label) { "⌫" -> erase(); "清空" -> target.get()?.text?.clear(); else -> insert(label) } }.also { if (label == ".") { decimal = it; it.isEnabled = decimalAllowed() } }, LinearLayout.LayoutParams(0, context.dp(46), 1f)) }
        panel.addView(row, LinearLayout.LayoutParams(-1, -2))
    }
    /**
     * A "." is refused when decimals are not allowed or any ASCII or fullwidth dot or comma is
     * already present. The selection bounds are ordered and clamped at 0 because selections may
     * run backwards or be -1. The inserted text replaces the selection, and the caret moves just
     * after it.
     */
    fun insert(text: String) { val editor = target.get() ?: return; if (text == ".") { if (!decimalAllowed() || editor.text.any { it == '.' || it == '．' || it == ',' || it == '，' }) return }; val start = minOf(editor.selectionStart, editor.selectionEnd).coerceAtLeast(0); val end = maxOf(editor.selectionStart, editor.selectionEnd).coerceAtLeast(start); editor.text.replace(start, end, text); editor.setSelection((start + text.length).coerceAtMost(editor.length())) }
    /**
     * Deletes the selection if there is one, otherwise the single character before the caret. It
     * does nothing when the caret is at 0.
     */
    private fun erase() { val editor = target.get() ?: return; val start = minOf(editor.selectionStart, editor.selectionEnd).coerceAtLeast(0); val end = maxOf(editor.selectionStart, editor.selectionEnd).coerceAtLeast(start); if (start != end) editor.text.delete(start, end) else if (start > 0) editor.text.delete(start - 1, start) }
    fun hide() { popup?.dismiss(); popup = null; target.clear(); title = null; decimal = null }
    /**
     * Only closes the popup if the given view is the current target.
     */
    fun hideFor(view: View) { if (target.get() === view) hide() }
    /**
     * Returns the popup's content only while it is showing and its target belongs to the given
     * root view, otherwise null.
     */
    fun visibleViewFor(root: View): View? = popup?.contentView?.takeIf { popup?.isShowing == true && target.get()?.rootView === root }
}
