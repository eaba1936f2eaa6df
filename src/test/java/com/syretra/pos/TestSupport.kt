package com.syretra.pos

import android.app.AlertDialog
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** The stand-in server from stubs/, on one port for the whole test run and started fresh for each test. */
object StandIn {
    private var process: Process? = null
    val port: Int = System.getProperty("pos.test_port")?.toInt()
        ?: ServerSocket(0).use { it.localPort }.also { System.setProperty("pos.test_port", "$it") }
    val url = "http://127.0.0.1:$port"

    fun start() {
        stop()
        val started = ProcessBuilder("python3", "stubs/server.py", "--port", "$port").redirectErrorStream(true).start()
        process = started
        Runtime.getRuntime().addShutdownHook(Thread { started.destroy() })
        check(started.inputStream.bufferedReader().readLine() == "LISTENING $port")
        System.setProperty("pos.base_url", url)
    }

    fun stop() {
        process?.run { destroy(); waitFor() }
        process = null
    }

    /** A request straight to the stand-in, as admin, to read what the app left there. */
    fun get(path: String): JSONObject = call("GET", path, null)

    fun call(method: String, path: String, body: JSONObject?): JSONObject {
        val login = URL("$url/api/login").openConnection() as HttpURLConnection
        login.requestMethod = "POST"; login.doOutput = true
        login.outputStream.use { it.write("""{"username":"admin","password":"admin123"}""".toByteArray()) }
        val cookie = login.getHeaderField("Set-Cookie").substringBefore(';')
        val c = URL(url + path).openConnection() as HttpURLConnection
        c.requestMethod = method; c.setRequestProperty("Cookie", cookie)
        if (body != null) { c.doOutput = true; c.outputStream.use { it.write(body.toString().toByteArray()) } }
        return JSONObject(c.inputStream.bufferedReader().readText())
    }
}

/** Runs the main looper until [done] holds, letting the app's background requests answer. */
fun idleUntil(timeoutMs: Long = 15_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        if (System.currentTimeMillis() > end) fail("timed out waiting")
        Thread.sleep(20)
    }
}

fun startApp(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

/** The text views of the latest dialog while it shows, then the activity's. */
private fun MainActivity.textViews() =
    listOfNotNull(ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView, window.decorView)
        .flatMap { it.all() }.filterIsInstance<TextView>()

/** The activity's shown text views, dialogs aside. */
fun MainActivity.shown() = window.decorView.all().filterIsInstance<TextView>().filter { it.isShown }

/** The shown view whose text is exactly [text], in the activity or the latest dialog. */
fun MainActivity.find(text: String): TextView =
    textViews().firstOrNull { it.text.toString() == text && it.isShown } ?: throw AssertionError("no view '$text'")

fun MainActivity.has(text: String) = runCatching { find(text) }.isSuccess

fun MainActivity.tap(text: String) { find(text).performClick(); shadowOf(Looper.getMainLooper()).idle() }

fun MainActivity.field(hint: String): TextView = textViews().first { it.hint?.toString() == hint && it.isShown }

fun MainActivity.type(hint: String, text: String) = field(hint).setText(text)

fun latestDialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

/** Clicks the latest dialog's [which] button. */
fun press(which: Int) { latestDialog().getButton(which).performClick(); shadowOf(Looper.getMainLooper()).idle() }

fun MainActivity.login(user: String = "admin", password: String = "admin123") {
    type("用户名", user); type("密码", password); tap("登录")
    idleUntil { has("退出") }
}

/** Types [code] and Enter at scanner speed into the focused window (the latest dialog's, else the activity's). */
fun MainActivity.scan(code: String, keyGapMs: Long = 10, target: View? = null) {
    val root = target ?: ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView ?: window.decorView
    var t = android.os.SystemClock.uptimeMillis()
    fun key(code: Int) {
        root.dispatchKeyEvent(KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0))
        root.dispatchKeyEvent(KeyEvent(t, t, KeyEvent.ACTION_UP, code, 0))
        t += keyGapMs
    }
    code.forEach { key(KeyEvent.KEYCODE_0 + (it - '0')) }
    key(KeyEvent.KEYCODE_ENTER)
    shadowOf(Looper.getMainLooper()).idle()
}
