/*
 * Collects UI diagnostic reports for a point-of-sale app, stores them on disk and uploads them to
 * a server. ScanDiagnostics gathers recorded events on the main thread and batches them over a
 * short delay. It then snapshots the bound screen through captureDiagnosticScreen, which uses
 * diagnosticSensitive to mask text and decide whether a screenshot is allowed. A single worker
 * thread writes each report as a JSON file in a private queue directory. The same thread then
 * posts queued files one at a time with the shared session cookie, deleting each file only after
 * the server confirms its id.
 */
package com.syretra.pos

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import java.io.ByteArrayOutputStream
import java.io.File
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

/**
 * Shared through the companion get(), so every caller uses one event buffer, queue directory and
 * worker thread.
 */
class ScanDiagnostics(context: Context, private val baseUrl: String) {
    private val prefs = context.getSharedPreferences("scan_debug", Context.MODE_PRIVATE)
    private val queue = File(context.filesDir, "scan_debug_queue").apply { mkdirs() }
    private val worker = Executors.newSingleThreadScheduledExecutor()
    private val main = Handler(Looper.getMainLooper())
    /**
     * True while an upload task is scheduled or running, so uploadNow never stacks a second one.
     */
    private val scheduled = AtomicBoolean(false)
    private var activity = WeakReference<Activity?>(null)
    private var screen = WeakReference<View?>(null)
    private var state: (() -> JSONObject)? = null
    private val events = mutableListOf<JSONObject>()
    /**
     * Set from the first record() of a batch until the delayed capture runs; it is only touched on
     * the main thread.
     */
    private var pending = false
    @Volatile private var authenticated = false

    @Volatile
    var lastStatus: String = prefs.getString("last_status", "尚无上传记录") ?: "尚无上传记录"
        private set

    val deviceId: String = prefs.getString("device_id", null) ?: UUID.randomUUID().toString().also {
        prefs.edit().putString("device_id", it).apply()
    }
    val enabled: Boolean get() = prefs.getBoolean("enabled", true)
    /**
     * Reports are recorded and uploaded only while the persisted switch is on and a session is
     * marked authenticated.
     */
    val active: Boolean get() = enabled && authenticated

    fun bind(owner: Activity, provider: () -> JSONObject) { activity = WeakReference(owner); state = provider }
    /**
     * Clears only if the caller is the activity still bound, so a newer activity bound before the
     * old one unbinds keeps its binding.
     */
    fun unbind(owner: Activity) { if (activity.get() === owner) { activity.clear(); state = null; screen.clear() } }
    fun authenticated(value: Boolean) {
        authenticated = value
        if (value) uploadNow() else events.clear()
    }
    fun setEnabled(value: Boolean) {
        prefs.edit().putBoolean("enabled", value).apply()
        if (value) { record("debug_enabled"); uploadNow() } else events.clear()
    }
    fun useScreen(view: View) { screen = WeakReference(view.rootView) }

    fun record(kind: String, detail: JSONObject = JSONObject(), view: View? = null) {
        // Any thread may call this; off the main thread the call is re-posted so the event list
        // and view access stay on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) { main.post { record(kind, detail, view) }; return }
        // The isDestroyed != false test also drops events when no activity is bound, because a
        // null result is not false.
        if (!active || activity.get()?.isDestroyed != false) return
        if (view?.isAttachedToWindow == true) useScreen(view)
        // Caps a batch at 80 events; extra events before the next capture are discarded.
        if (events.size < 80) events.add(JSONObject().put("event", kind).put("time_ms", System.currentTimeMillis()).put("detail", detail))
        // Debounces capture: the first event starts a 650 ms timer, and events arriving meanwhile
        // join the same report.
        if (!pending) {
            pending = true
            main.postDelayed({ pending = false; capture() }, 650)
        }
    }

    private fun capture() {
        if (!active || events.isEmpty()) return
        val owner = activity.get() ?: return
        // Prefers the root of the last attached view passed in, falling back to the activity's
        // whole window.
        val target = screen.get()?.takeIf { it.isAttachedToWindow } ?: owner.window.decorView
        val report = JSONObject()
            .put("id", UUID.randomUUID().toString())
            .put("device_id", deviceId)
            .put("app_version", BuildConfig.VERSION_NAME)
            .put("version_code", BuildConfig.VERSION_CODE)
            .put("created_ms", System.currentTimeMillis())
            .put("brand", Build.BRAND)
            .put("model", Build.MODEL)
            .put("android_sdk", Build.VERSION.SDK_INT)
            .put("context", state?.invoke() ?: JSONObject())
            .put("events", JSONArray(events.toList()))
        // Cleared before the screenshot, so events recorded from here on start the next report.
        events.clear()
        // A failed screen capture is swallowed and the report is saved without screen fields or
        // image.
        val shot = try { captureDiagnosticScreen(target) } catch (_: Throwable) { null }
        if (shot != null) report.put("screen_fields", shot.fields).put("screen_state", shot.state)
        worker.execute {
            try {
                val payload = JSONObject().put("report", report)
                shot?.bitmap?.let {
                    try {
                        val bytes = ByteArrayOutputStream().also { s -> it.compress(Bitmap.CompressFormat.JPEG, 45, s) }.toByteArray()
                        // The screenshot is kept only if the JPEG at quality 45 fits in 300 KiB
                        // (307,200 bytes); otherwise the report is saved without it.
                        if (bytes.size <= 307_200) payload.put("screenshot", Base64.encodeToString(bytes, Base64.NO_WRAP))
                    } finally { it.recycle() }
                }
                val file = File(queue, "${report.getString("id")}.json")
                // Written under a .tmp name and then renamed, so queued(), which lists only .json
                // files, never sees a half-written report.
                val tmp = File(queue, "${file.name}.tmp")
                tmp.writeText(payload.toString())
                check(tmp.renameTo(file))
                // queued() is newest first, so this deletes every report beyond the 30 most
                // recent.
                queued().drop(30).forEach { it.delete() }
                updateStatus("待上传 ${queued().size} 份")
                uploadNow()
            } catch (_: Exception) { updateStatus("诊断保存失败") }
        }
    }

    /**
     * Returns .json files sorted newest first, or an empty list if the directory cannot be listed.
     */
    private fun queued() = queue.listFiles { file -> file.extension == "json" }?.sortedByDescending { it.lastModified() }.orEmpty()
    private fun updateStatus(text: String) {
        lastStatus = text
        prefs.edit().putString("last_status", text).apply()
    }

    fun uploadNow(delaySeconds: Long = 0) {
        // Returns early when inactive or when a task is already pending; the flag is cleared in
        // the finally block below.
        if (!active || !scheduled.compareAndSet(false, true)) return
        worker.schedule({
            var waitForRetry = false
            try {
                // Sends the oldest reports first, at most five per run; the finally block
                // schedules another run for the rest.
                for (file in queued().asReversed().take(5)) {
                    if (!active) break
                    // Stops the run if there is no session cookie, leaving files queued.
                    val cookie = Api.cookie ?: break
                    var connection: HttpURLConnection? = null
                    try {
                        connection = URL("$baseUrl/api/scan-debug").openConnection() as HttpURLConnection
                        connection.connectTimeout = 6_000
                        connection.readTimeout = 6_000
                        connection.requestMethod = "POST"
                        // Redirects are not followed, so a redirect response counts as a non-2xx
                        // failure below.
                        connection.instanceFollowRedirects = false
                        connection.setRequestProperty("Cookie", cookie)
                        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                        connection.doOutput = true
                        val bytes = file.readBytes()
                        connection.setFixedLengthStreamingMode(bytes.size)
                        connection.outputStream.use { it.write(bytes) }
                        val code = connection.responseCode
                        // On a non-2xx status the file is kept and the run stops, which makes the
                        // reschedule wait 15 seconds.
                        if (code !in 200..299) {
                            waitForRetry = true
                            updateStatus("上传失败($code)，已缓存，稍后重试")
                            break
                        }
                        val response = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
                        // The file counts as uploaded only if the reply has ok true and echoes the
                        // report id (the file name); otherwise the exception path keeps it.
                        check(response.optBoolean("ok") && response.optString("id") == file.nameWithoutExtension)
                        file.delete()
                        updateStatus("已上传 ${file.nameWithoutExtension.take(8)} · ${SimpleDateFormat("HH:mm:ss", Locale.CHINA).format(Date())}")
                    } catch (_: Exception) {
                        waitForRetry = true
                        updateStatus("暂未上传，已缓存，联网后重试")
                        break
                    } finally { connection?.disconnect() }
                }
            } finally {
                // Continue with the rest of the queue soon, or back off after a failed upload
                scheduled.set(false)
                // Example: after a full successful run of 5 with 3 files left, the next run starts
                // in 1 second; after a failure it starts in 15.
                if (active && queued().isNotEmpty()) uploadNow(if (waitForRetry) 15 else 1)
            }
        }, delaySeconds, TimeUnit.SECONDS)
    }

    companion object {
        /**
         * Double-checked locking; only the first call's context and baseUrl are used, and later
         * baseUrl values are ignored.
         */
        @Volatile private var instance: ScanDiagnostics? = null
        fun get(context: Context, baseUrl: String): ScanDiagnostics =
            instance ?: synchronized(this) { instance ?: ScanDiagnostics(context.applicationContext, baseUrl).also { instance = it } }
    }
}

/**
 * Marks a text view as sensitive if its input type is a password or phone type, or if its hint
 * (or, for non-editable views, its text) contains one of the listed label words.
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
    // Every phone-class field is masked, whatever its variation.
    if (inputClass == InputType.TYPE_CLASS_PHONE) return true
    val labels = listOf("密码", "手机", "电话", "会员", "付款码")
    return labels.any { label ->
        (view.hint?.contains(label) ?: false) || (view !is EditText && view.text.contains(label))
    }
}

fun captureDiagnosticScreen(root: View): DiagnosticScreen {
    val views = mutableListOf<TextView>()
    fun walk(view: View) {
        // Views not shown (hidden themselves or under a hidden parent) and their children are
        // skipped.
        if (!view.isShown) return
        if (view is TextView) views += view
        if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
    }
    walk(root)
    // If the numeric keypad helper returns a view, its text views are collected too and it is
    // drawn over the screenshot later.
    val keypad = NumericKeypad.visibleViewFor(root)
    keypad?.let(::walk)
    val texts = JSONArray()
    val redactions = mutableListOf<Rect>()
    var sensitiveVisible = false
    val rootLocation = IntArray(2).also(root::getLocationOnScreen)
    // Only the first 160 collected text views are reported or checked for redaction.
    views.take(160).forEach { view ->
        val rect = Rect()
        // Views with no visible area on screen are left out entirely.
        if (!view.getGlobalVisibleRect(rect)) return@forEach
        val sensitive = diagnosticSensitive(view)
        if (sensitive) {
            // Global rects are screen-based, so subtracting the root's screen position gives
            // root-relative coordinates that match the canvas before scaling.
            redactions += Rect(rect).apply {
                offset(-rootLocation[0], -rootLocation[1])
            }
            // Password fields, by hint or by masking, block the whole screenshot; other sensitive
            // fields are only covered by gray boxes.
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
    // Asking the focused view for an input connection fills in the input type and IME options it
    // would give the keyboard; without focus they stay at their defaults.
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
    // No bitmap is made when a password field is visible or the root has no size; the text list
    // and state are still returned.
    if (sensitiveVisible || root.width <= 0 || root.height <= 0) {
        return DiagnosticScreen(
            texts,
            null,
            snapshot.put("screenshot", "suppressed_sensitive_or_empty_window")
        )
    }
    // Caps the longer side at 1280 px without upscaling: a 1080x2400 root gives a scale of 0.533
    // and a 576x1280 bitmap.
    val scale = min(1f, 1280f / max(root.width, root.height))
    val bitmap = Bitmap.createBitmap(
        max(1, (root.width * scale).toInt()),
        max(1, (root.height * scale).toInt()),
        Bitmap.Config.RGB_565
    )
    val canvas = Canvas(bitmap)
    canvas.drawColor(Color.WHITE)
    // Scaling the canvas lets the root, keypad offset and redaction boxes all be given in unscaled
    // root coordinates.
    canvas.scale(scale, scale)
    root.draw(canvas)
    keypad?.let { view ->
        val location = IntArray(2).also(view::getLocationOnScreen)
        canvas.save()
        // Moves the origin to the keypad's offset from the root so it is drawn where it appears on
        // screen.
        canvas.translate(
            (location[0] - rootLocation[0]).toFloat(),
            (location[1] - rootLocation[1]).toFloat()
        )
        view.draw(canvas)
        canvas.restore()
    }
    val cover = Paint().apply { color = Color.DKGRAY }
    // Drawn last, so the boxes cover sensitive fields in both the root and the keypad drawing.
    redactions.forEach { canvas.drawRect(it, cover) }
    return DiagnosticScreen(texts, bitmap, snapshot.put("screenshot", "app_window_redacted"))
}
