package com.syretra.pos

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.max
import kotlin.math.min

/**
 * Password variations, number passwords and every phone field count as sensitive, as does any view
 * whose hint contains one of the labels. An EditText's own contents are never checked against the
 * labels, only its hint.
 */
fun diagnosticSensitive(view: TextView): Boolean {
    val inputClass = view.inputType and InputType.TYPE_MASK_CLASS
    val variation = view.inputType and InputType.TYPE_MASK_VARIATION
    if (inputClass == InputType.TYPE_CLASS_TEXT && variation in listOf(
            InputType.TYPE_TEXT_VARIATION_PASSWORD,
            InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
            InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD
        )) return true
    if (inputClass == InputType.TYPE_CLASS_NUMBER &&
        variation == InputType.TYPE_NUMBER_VARIATION_PASSWORD
    ) return true
    if (inputClass == InputType.TYPE_CLASS_PHONE) return true
    val labels = listOf("密码", "手机", "电话", "会员", "付款码")
    return labels.any { label ->
        (view.hint?.contains(label) ?: false) || (view !is EditText && view.text.contains(label))
    }
}

/**
 * Collects at most 160 shown text views in tree order. The keypad view from NumericKeypad is
 * walked after root, so its text views come last.
 */
fun captureDiagnosticScreen(root: View): DiagnosticScreen {
    val views = mutableListOf<TextView>()
    fun walk(view: View) {
        if (!view.isShown) return
        if (view is TextView) views += view
        if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
    }
    walk(root)
    val keypad = NumericKeypad.visibleViewFor(root)
    keypad?.let(::walk)
    val texts = JSONArray()
    val redactions = mutableListOf<Rect>()
    var sensitiveVisible = false
    val rootLocation = IntArray(2).also(root::getLocationOnScreen)
    views.take(160).forEach { view ->
        val rect = Rect()
        // Views with no visible area are skipped entirely: they are neither listed nor covered.
        if (!view.getGlobalVisibleRect(rect)) return@forEach
        val sensitive = diagnosticSensitive(view)
        if (sensitive) {
            // Cover rectangles are shifted relative to root to match the canvas, which draws root
            // at its origin.
            redactions += Rect(rect).apply {
                offset(-rootLocation[0], -rootLocation[1])
            }
            // Only password-like fields suppress the whole screenshot. Other sensitive views are
            // just painted over.
            sensitiveVisible = sensitiveVisible || view.hint?.contains("密码") == true ||
                    view.transformationMethod is PasswordTransformationMethod
        }
        texts.put(
            JSONObject()
                .put("text", if (sensitive) "[已遮蔽]" else view.text.toString().take(300))
                .put("hint", view.hint?.toString()?.take(100).orEmpty())
                .put("focused", view.hasFocus())
                .put("input_type", view.inputType)
                .put("editable", view is EditText)
                .put("error", if (sensitive) "" else view.error?.toString().orEmpty())
        )
    }
    val focused = root.findFocus()
    val inputInfo = EditorInfo().also { focused?.onCreateInputConnection(it) }
    val visibleFrame = Rect().also(root::getWindowVisibleDisplayFrame)
    val snapshot = JSONObject()
        .put("app_numeric_keypad_visible", keypad != null)
        .put("focus_hint", (focused as? TextView)?.hint?.toString().orEmpty())
        .put("editor_input_type", inputInfo.inputType)
        .put("ime_options", inputInfo.imeOptions)
        .put("window_height", root.height)
        .put("visible_height", visibleFrame.height())
        .put(
            "ime_active",
            (root.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).isActive(focused)
        )
    // A zero-size root gives no usable bitmap, so it is handled like the sensitive case.
    if (sensitiveVisible || root.width <= 0 || root.height <= 0) {
        return DiagnosticScreen(
            texts,
            null,
            snapshot.put("screenshot", "suppressed_sensitive_or_empty_window")
        )
    }
    // The longest side is capped at 1280 px and never upscaled. For example, a 1920x1080 root
    // gives scale 0.667 and a 1280x720 bitmap.
    val scale = min(1f, 1280f / max(root.width, root.height))
    val bitmap = Bitmap.createBitmap(
        max(1, (root.width * scale).toInt()),
        max(1, (root.height * scale).toInt()),
        Bitmap.Config.RGB_565
    )
    val canvas = Canvas(bitmap)
    canvas.drawColor(Color.WHITE)
    canvas.scale(scale, scale)
    root.draw(canvas)
    // The keypad is drawn at its offset from root, so it appears in the image even though it is
    // not walked as part of root's tree.
    keypad?.let { view ->
        val location = IntArray(2).also(view::getLocationOnScreen)
        canvas.save()
        canvas.translate(
            (location[0] - rootLocation[0]).toFloat(),
            (location[1] - rootLocation[1]).toFloat()
        )
        view.draw(canvas)
        canvas.restore()
    }
    val cover = Paint().apply { color = Color.DKGRAY }
    // Covers go on last, in the scaled space, over both root and keypad content.
    redactions.forEach { canvas.drawRect(it, cover) }
    return DiagnosticScreen(texts, bitmap, snapshot.put("screenshot", "app_window_redacted"))
}
