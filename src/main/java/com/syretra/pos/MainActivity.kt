/*
 * Runs the whole point-of-sale screen in one activity: login, a main frame with a tab bar, and tab
 * views rebuilt from in-memory lists on every switch. Scans reach ScanInterceptorLayout roots and
 * are routed by the open tab to selling, product editing, purchasing or counting. Server calls go
 * through Api.request, whose main-thread callbacks update the lists and redraw. Checkouts and
 * holds save a pending marker in preferences before sending, and it locks the cart until the
 * server's answer or a result query clears it. Top-level helpers drive the soft keyboard and
 * numeric keypad; the companion object holds dialog handlers that take their state as parameters.
 */
package com.syretra.pos

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.ContextWrapper
import android.content.DialogInterface
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowInsets
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.net.URLEncoder
import java.util.Locale
import java.util.UUID
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

/**
 * Paths are appended directly and every path used here starts with '/', so this base has no
 * trailing slash.
 */
private const val BASE_URL = "http://pos.example"

/**
 * Internal so the whole module shares one palette; in styleButton CLR_BORDER also fills disabled
 * buttons and CLR_MUTED colours their text.
 */
internal val CLR_PRIMARY = Color.parseColor("#2563EB")
internal val CLR_DANGER = Color.parseColor("#DC2626")
internal val CLR_SUCCESS = Color.parseColor("#16A34A")
internal val CLR_BG = Color.parseColor("#F1F5F9")
internal val CLR_CARD = Color.WHITE
internal val CLR_TEXT = Color.parseColor("#1E293B")
internal val CLR_MUTED = Color.parseColor("#64748B")
internal val CLR_BORDER = Color.parseColor("#E2E8F0")

/**
 * Opens the right input for this view: the app's numeric keypad for an EditText that NumericKeypad
 * supports, otherwise the system IME. Each deferred attempt is checked against the request
 * generation taken at the start.
 */
internal fun View.showKeyboard() {
    // A later request bumps the generation, so stale posted callbacks do nothing
    val request = SoftKeyboardRequests.begin(this)
    // Keypad path: the system IME is kept off this field's focus, and the keypad opens on the next
    // frame, once focus has moved; nothing below runs for it.
    if (this is EditText && NumericKeypad.supports(this)) {
        setShowSoftInputOnFocus(false)
        if (!hasFocus()) requestFocus()
        // The guard is checked when the posted block runs, because by then the field may be
        // detached, unfocused or superseded by a newer request.
        val showNumbers = {
            if (request == SoftKeyboardRequests.generation && isAttachedToWindow && hasFocus()) {
                NumericKeypad.show(this)
            }
            Unit
        }
        post(showNumbers)
        return
    }
    // IME path: soft input on focus is turned back on, since numberField and the dialog reset in
    // fixIme turn it off, and the keypad is hidden so the two never show together.
    if (this is EditText) setShowSoftInputOnFocus(true)
    if (!hasFocus()) requestFocus()
    NumericKeypad.hide()
    var ctx: Context = context
    // Unwraps wrappers such as themed contexts until an Activity, or the end of the chain, is
    // reached.
    while (ctx is ContextWrapper && ctx !is Activity) ctx = ctx.baseContext
    val win = (ctx as? Activity)?.window
    // The activity window's flag is cleared only for a view that lives in that window; a dialog's
    // own window flags are handled by fixIme.
    if (win != null && win.decorView == rootView) {
        win.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
    }
    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    // restartInput is true on the first try, to rebind the IME to this field, and false on the
    // retry. Window focus is also required, which a dialog only gets after it has been shown.
    val show: (Boolean) -> Unit = { restartInput ->
        if (request == SoftKeyboardRequests.generation &&
            isAttachedToWindow &&
            hasFocus() &&
            hasWindowFocus()
        ) {
            try {
                if (restartInput) imm.restartInput(this)
                // API 30 and above ask the window's insets controller for the IME; older devices
                // go through InputMethodManager, falling back to SHOW_IMPLICIT when SHOW_FORCED
                // returns false.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && windowInsetsController != null) {
                    windowInsetsController?.show(WindowInsets.Type.ime())
                } else if (!imm.showSoftInput(this, InputMethodManager.SHOW_FORCED)) {
                    @Suppress("DEPRECATION")
                    imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
                }
            } catch (_: Exception) {
                // Any exception from the calls above ends in one plain implicit request.
                @Suppress("DEPRECATION")
                imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
            }
        }
        Unit
    }
    // Two attempts: one on the next frame, and a retry 200 ms later unless API 30+ insets already
    // report the IME as visible. Below API 30 visible is always false, so the retry always runs
    // and its own guard drops it when stale.
    post { show(true) }
    postDelayed({
        val visible =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                rootWindowInsets?.isVisible(WindowInsets.Type.ime()) == true
        if (!visible) show(false)
    }, 200)
}

/**
 * Prepares a shown dialog's window for typing, opens the keyboard for target if one is given, and
 * on close turns off soft input for every editor the dialog held.
 */
internal fun AlertDialog.fixIme(target: EditText? = null) {
    window?.run {
        // Cleared so the dialog window can take focus and host the IME.
        clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
            WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
        // The IME never opens by itself when the dialog shows; showKeyboard decides, and
        // ADJUST_RESIZE shrinks the window instead of letting the keyboard cover its fields.
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN or
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        setBackgroundDrawable(GradientDrawable().apply {
            setColor(CLR_CARD)
            cornerRadius = 16f * this@fixIme.context.resources.displayMetrics.density
        })
    }
    val dv = window?.decorView
    if (dv != null) {
        // Taken now, while the decor view is attached; after detach the view has no window token
        // left to pass to hideSoftInputFromWindow.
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
                    // Depth-first walk over the whole tree; a view that is not a group ends its
                    // branch here.
                    val group = view as? ViewGroup ?: return
                    for (i in 0 until group.childCount) resetSoftInput(group.getChildAt(i))
                }
                resetSoftInput(dv)
                // The IME is hidden only when SoftKeyboardRequests reports no focused editor left,
                // so an editor focused elsewhere keeps its keyboard.
                if (!SoftKeyboardRequests.hasFocusedEditor()) {
                    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE)
                        as InputMethodManager
                    imm.hideSoftInputFromWindow(token, 0)
                }
                // One-shot: the listener removes itself after the first detach.
                dv.removeOnAttachStateChangeListener(this)
            }
        })
    }
    // Until the dialog gains window focus, the IME path of showKeyboard gives up, so the keyboard
    // is tried again once focus arrives.
    if (dv != null && !dv.hasWindowFocus()) {
        dv.viewTreeObserver.addOnWindowFocusChangeListener(object : ViewTreeObserver.OnWindowFocusChangeListener {
            override fun onWindowFocusChanged(hasFocus: Boolean) {
                if (!hasFocus) return
                // Removed on the first gain of focus, so later focus changes don't reopen the
                // keyboard.
                if (dv.viewTreeObserver.isAlive) dv.viewTreeObserver.removeOnWindowFocusChangeListener(this)
                // Only while the dialog is still open and the target still holds focus.
                if (isShowing && target != null && target.hasFocus()) {
                    target.showKeyboard()
                }
            }
        })
    }
    // First attempt right away; the keypad path needs no window focus, and the listener above
    // retries the IME path.
    target?.showKeyboard()
}

/** The base URL of the backend: the `pos.base_url` setting, else [BASE_URL]. */
internal fun posBaseUrl(): String = System.getProperty("pos.base_url") ?: BASE_URL

/** The checkout's amount due: total less the current discount, never below zero, in cents. */
internal fun checkoutPayable(total: Double, discount: Ref.DoubleRef): Double =
    Math.rint((total - discount.element).coerceAtLeast(0.0) * 100.0) / 100.0

/** An amount as plain text with two decimals, e.g. 7.00. */
internal fun amountText(value: Double): String = String.format(Locale.US, "%.2f", value)

/** showHoldsDialog 中: 加载挂单列表 */
internal fun showHoldsDialogLoad(listBox: LinearLayout, activity: MainActivity, dialog: AlertDialog) {
    // The dialog is already showing; HoldsLoadHandler fills listBox when the answer comes, with
    // the activity and dialog passed along.
    Api.request("GET", "/api/holds", null, HoldsLoadHandler(listBox, activity, dialog))
}

/**
 * All app state lives in these fields; view fields such as cartBox or purchaseBox point at the
 * views of the last built tab and are null until that tab is first built.
 */
class MainActivity : Activity() {
    /**
     * Chooses fill, border and text colour in styleButton; NORMAL is a white button with a grey
     * border and dark text.
     */
    enum class BtnStyle { NORMAL, PRIMARY, DANGER, SUCCESS }
    /**
     * Declaration order is the order of the tab buttons in showMain, and label is each button's
     * text.
     */
    enum class Tab(val label: String) {
        CASHIER("收银"), PRODUCTS("商品"), PURCHASE("进货"), STOCKTAKE("盘点"), ORDERS("订单"), REPORTS("报表"), SHIFT("交班")
    }

    /**
     * Private 'pos' preferences holding the session cookie, user, role, cached products, printer
     * address and the pending_checkout and pending_hold markers; the markers outlive a restart, so
     * a locked cart stays locked.
     */
    lateinit var prefs: SharedPreferences
    /**
     * Main-looper handler that runs the undo bar's auto-hide timer.
     */
    val uiHandler = Handler(Looper.getMainLooper())
    var username = ""
    var role = ""
    /**
     * Survives a return to the login screen, so showMain reopens the last tab.
     */
    var currentTab = Tab.CASHIER
    /**
     * Set while the main frame is showing; showLogin sets it back to null.
     */
    var catalogStatus: TextView? = null
    /**
     * The shop's product list: filled from the cached copy at start and patched in place by
     * cacheSavedProduct; every search and local barcode match reads it.
     */
    val products = mutableListOf<Product>()
    /**
     * Bumped by cacheSavedProduct after each local change to the list.
     */
    var productsVersion = 0
    /**
     * Counts local saves; loadProducts hands the value at request time to its callback, so a list
     * fetched before a later save can be told apart.
     */
    var productEditsVersion = 0
    val cart = mutableListOf<CartItem>()
    /**
     * The purchase and stocktake lists live here, not in their views, so they survive tab switches
     * and are redrawn from scratch by refreshPurchaseUI and refreshCountUI.
     */
    val purchaseItems = mutableListOf<PurchaseItem>()
    val countItems = mutableListOf<CountItem>()
    var mgmtSearch: EditText? = null
    /**
     * Barcode-dictionary area under the products search; hidden when the search is blank or no
     * unstocked entry matched.
     */
    var dictSection: LinearLayout? = null
    /**
     * Keeps showPendingCheckout from starting a second result query; set just before the query and
     * cleared there on a 404.
     */
    var recoveryBusy = false
    /**
     * Day window for the slow-moving stock query: 30 at start, then 7, 30 or 90 from the reports
     * buttons.
     */
    var reportDays = 30

    private lateinit var speech: OfflineSpeech
    private lateinit var diagnostics: ScanDiagnostics
    private lateinit var catalog: LocalBarcodeCatalog
    /**
     * Frame under the tab bar whose single child showTab replaces.
     */
    private var content: FrameLayout? = null
    private val tabButtons = mutableMapOf<Tab, Button>()
    private var posSearch: EditText? = null
    /**
     * Backing list of the cashier ListView; item-click positions index into it, so it only changes
     * inside applyProductFilter, which notifies the adapter right after.
     */
    private val posFiltered = mutableListOf<Product>()
    private var posAdapter: BaseAdapter? = null
    private val mgmtFiltered = mutableListOf<Product>()
    private var mgmtAdapter: BaseAdapter? = null
    private var cartBox: LinearLayout? = null
    private var cartTotal: TextView? = null
    private var undoBar: LinearLayout? = null
    private var undoText: TextView? = null
    /**
     * A no-op whenever the undo bar is hidden, so a late tap can't replay an old undo.
     */
    private var undoAction: () -> Unit = PosUndoNoop
    /**
     * One Runnable instance, so showUndo can cancel the pending auto-hide before scheduling a new
     * one.
     */
    private val hideUndoLater = Runnable { hideUndo() }
    private var purchaseBox: LinearLayout? = null
    private var purchaseTotal: TextView? = null
    private var countBox: LinearLayout? = null
    private var statsBox: LinearLayout? = null
    private var lowBox: LinearLayout? = null
    private var purBox: LinearLayout? = null
    private var slowSummary: TextView? = null
    private var slowBox: LinearLayout? = null

    /**
     * Restores state before any view exists: cached products, a cart waiting on a checkout or
     * hold, and the saved session; then it opens main or login.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = getSharedPreferences("pos", Context.MODE_PRIVATE)
        speech = OfflineSpeech(this, SpeechEventHandler(this)).also { it.prepare() }
        // Diagnostics and the barcode catalog are both obtained for the current base URL;
        // diagnostics is given diagnosticState as the source of its snapshot of this activity.
        diagnostics = ScanDiagnostics.get(this, posBaseUrl())
        diagnostics.bind(this) { diagnosticState() }
        catalog = LocalBarcodeCatalog.get(this, posBaseUrl())
        // The last product list shows at once; the server's answer replaces it
        prefs.getString("products_cache", null)?.let { cached ->
            val arr = runCatching { JSONArray(cached) }.getOrDefault(JSONArray())
            // A corrupt cache gave an empty array above, so start-up continues with no products
            // instead of failing.
            products.addAll((0 until arr.length()).map { parseProduct(arr.getJSONObject(it)) })
        }
        // A cart whose checkout or hold awaits its result comes back with it
        val pending = prefs.getString("pending_checkout", null)?.let(::JSONObject)
            ?: prefs.getString("pending_hold", null)?.let { JSONObject(it).getJSONObject("body") }
        // A checkout marker is the request body itself, while a hold marker wraps it as path plus
        // body; a pending checkout wins when both exist, and a body without items falls back to
        // swap_items.
        pending?.let { setCart(it.optJSONArray("items") ?: it.optJSONArray("swap_items")) }
        // Api keeps the cookie only in memory, so the saved one is put back before any request.
        Api.cookie = prefs.getString("cookie", null)
        username = prefs.getString("username", "") ?: ""
        role = prefs.getString("role", "cashier") ?: "cashier"
        // Both a cookie and a username are needed to skip the login screen.
        if (Api.cookie != null && username.isNotEmpty()) showMain() else showLogin()
    }

    /**
     * Releases speech and detaches diagnostics from this activity before it goes.
     */
    override fun onDestroy() {
        speech.close()
        diagnostics.unbind(this)
        super.onDestroy()
    }

    // ---- helpers shared with the other files ----

    fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
    /**
     * The -1 and -2 sizes used throughout are MATCH_PARENT and WRAP_CONTENT; a 0 size with a
     * weight takes a share of the leftover space.
     */
    fun lp(width: Int, height: Int, weight: Float = 0f) = LinearLayout.LayoutParams(width, height, weight)
    fun hLayout() = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
    fun vLayout() = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    /**
     * Yuan sign plus two decimals, e.g. 12.5 gives ¥12.50.
     */
    fun money(value: Double) = "¥" + amountText(value)
    fun toast(message: String) = Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    /**
     * Any role other than admin, including an empty one, shows the cashier label.
     */
    fun roleLabel() = if (role == "admin") "管理员" else "收银员"
    /**
     * Borrows the payLabel extension declared inside Printer.
     */
    fun payMethodLabel(method: String) = with(Printer) { method.payLabel() }

    /**
     * Minimum widths are zeroed so short labels such as '-' fit in the 44dp buttons of the
     * quantity rows.
     */
    fun makeButton(text: String, style: BtnStyle = BtnStyle.NORMAL, action: () -> Unit): Button = Button(this).apply {
        this.text = text; textSize = 15f; isAllCaps = false
        minWidth = 0; minimumWidth = 0; setPadding(dp(14), 0, dp(14), 0)
        styleButton(this, style)
        setOnClickListener { action() }
    }

    /** Colours a button by style; a disabled one turns grey. */
    internal fun styleButton(button: Button, style: BtnStyle) {
        val color = when (style) {
            BtnStyle.PRIMARY -> CLR_PRIMARY; BtnStyle.DANGER -> CLR_DANGER; BtnStyle.SUCCESS -> CLR_SUCCESS; BtnStyle.NORMAL -> CLR_CARD
        }
        // NORMAL gets a grey border; coloured styles stroke with their own fill, so no border
        // shows.
        fun shape(fill: Int) = GradientDrawable().apply {
            setColor(fill); cornerRadius = dp(8).toFloat(); setStroke(dp(1), if (style == BtnStyle.NORMAL) CLR_BORDER else fill)
        }
        // A StateListDrawable uses the first state set that matches, so the disabled entry must
        // come before the empty catch-all.
        button.background = StateListDrawable().apply {
            addState(intArrayOf(-android.R.attr.state_enabled), shape(CLR_BORDER))
            addState(intArrayOf(), shape(color))
        }
        // Same first-match order for the text: muted grey when disabled, otherwise dark on NORMAL
        // and white on coloured styles.
        button.setTextColor(ColorStateList(
            arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf()),
            intArrayOf(CLR_MUTED, if (style == BtnStyle.NORMAL) CLR_TEXT else Color.WHITE)
        ))
    }

    fun reportLine(label: String, value: String): View = hLayout().apply {
        setPadding(0, dp(4), 0, dp(4))
        // Fixed 200dp label column, with the value in the remaining width.
        addView(TextView(this@MainActivity).apply { text = label; textSize = 15f; setTextColor(CLR_MUTED) }, lp(dp(200), -2))
        addView(TextView(this@MainActivity).apply { text = value; textSize = 15f; setTextColor(CLR_TEXT); setTypeface(null, Typeface.BOLD) }, lp(0, -2, 1f))
    }

    /** A 401 ends a saved session and goes back to login; anything else is shown with its cause. */
    fun handleError(e: Throwable, prefix: String = "请求失败") {
        // Only with a saved cookie: a 401 when none is saved falls through to the plain message
        // below.
        if (e is ApiException && e.code == 401 && prefs.contains("cookie")) {
            endSession()
            toast("登录已过期，请重新登录")
            return
        }
        // Server errors show the server's own text; any other failure, such as a timeout, gets a
        // general network message.
        toast("$prefix: " + if (e is ApiException) e.message else "网络异常，请检查网络")
    }

    fun speak(text: String) = speech.speak(text)
    /**
     * Drops trailing zeros and then a trailing point, so 12.50 reads 12.5 and 10.00 reads 10,
     * followed by the yuan word.
     */
    fun speakMoney(value: Double) = amountText(value).trimEnd('0').trimEnd('.') + "元"
    fun debugEvent(kind: String, detail: JSONObject = JSONObject(), view: View? = null) = diagnostics.record(kind, detail, view)

    /**
     * Snapshot for diagnostics: open tab, user, cart and product counts, plus the catalog's own
     * state.
     */
    private fun diagnosticState(): JSONObject = JSONObject().put("tab", currentTab.name).put("username", username)
        .put("cart_items", cart.size).put("products", products.size).put("catalog", catalog.diagnosticState())

    private fun title(text: String) = TextView(this).apply {
        this.text = text; textSize = 17f; setTextColor(CLR_TEXT); setTypeface(null, Typeface.BOLD); setPadding(0, dp(8), 0, dp(6))
    }
    private fun muted(text: String = "") = TextView(this).apply { this.text = text; textSize = 14f; setTextColor(CLR_MUTED) }
    private fun card() = GradientDrawable().apply { setColor(CLR_CARD); cornerRadius = dp(12).toFloat() }
    private fun padded(vararg views: View) = vLayout().apply {
        setPadding(dp(20), dp(12), dp(20), dp(4)); views.forEach { addView(it, lp(-1, -2)) }
    }

    private fun textField(hint: String, password: Boolean = false) = EditText(this).apply {
        this.hint = hint; setSingleLine()
        if (password) inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
    }

    /** A number or phone field that types on the app's numeric keypad. */
    private fun numberField(hint: String, type: Int = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL) = EditText(this).apply {
        // Soft input on focus is off, so the system IME never pops up by itself; showKeyboard
        // picks keypad or IME.
        this.hint = hint; inputType = type; setSingleLine(); showSoftInputOnFocus = false
        // Both focus and click call showKeyboard, since tapping a field that already has focus
        // fires no focus change.
        setOnFocusChangeListener { v, hasFocus -> if (hasFocus) v.showKeyboard() }
        setOnClickListener { it.showKeyboard() }
        addOnAttachStateChangeListener(KeypadHideOnDetach())
    }

    /**
     * Runs action after every change with the full text, never null; a programmatic setText fires
     * it too, which is why several views call setText before attaching it.
     */
    private fun EditText.onChanged(action: (String) -> Unit) = addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) = action(s?.toString().orEmpty())
    })

    // ---- login, session, main frame ----

    fun showLogin() {
        // Dropped so nothing keeps pointing at the label of the main frame being replaced.
        catalogStatus = null
        val etUser = textField("用户名").apply { setText(prefs.getString("last_username", "")) }
        val etPass = textField("密码", password = true)
        val form = vLayout().apply {
            background = card(); setPadding(dp(28), dp(20), dp(28), dp(20))
            addView(title("收银系统登录"), lp(-1, -2))
            addView(etUser, lp(-1, -2)); addView(etPass, lp(-1, -2))
            // LoginButtonAction reads both fields when the button is tapped.
            addView(makeButton("登录", BtnStyle.PRIMARY, LoginButtonAction(etUser, etPass, this@MainActivity)), lp(-1, dp(48)))
            addView(muted("版本 ${BuildConfig.VERSION_NAME}"), lp(-2, -2))
        }
        setContentView(vLayout().apply {
            gravity = Gravity.CENTER; setBackgroundColor(CLR_BG)
            addView(form, lp(dp(380), -2))
        })
    }

    /**
     * Only the saved cookie is removed, so the next launch starts at login; username, role and
     * cached data stay in preferences.
     */
    private fun endSession() {
        prefs.edit().remove("cookie").apply()
        diagnostics.authenticated(false)
        showLogin()
    }

    /**
     * The logout request's answer is ignored; the login screen shows without waiting for it.
     */
    fun doLogout() {
        Api.request("POST", "/api/logout", JSONObject(), LogoutResultIgnorer)
        endSession()
    }

    /**
     * Builds the frame of top bar, tab row and content area; it runs again after each login, so it
     * clears what a previous build left.
     */
    fun showMain() {
        diagnostics.authenticated(true)
        // A ScanInterceptorLayout root, so scans anywhere in the main frame reach onScan.
        val root = ScanInterceptorLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setBackgroundColor(CLR_BG)
            // Holds focus when no field does, so scanner keys reach it
            isFocusable = true; isFocusableInTouchMode = true
        }
        root.onScan = { code, target -> onScan(code, target) }
        root.onDiagnostic = { debugEvent("scan_trace", it, root) }
        root.debugActive = { diagnostics.active }
        val bar = hLayout().apply { gravity = Gravity.CENTER_VERTICAL; setPadding(dp(12), dp(6), dp(12), dp(6)); setBackgroundColor(CLR_CARD) }
        bar.addView(title("收银台 · $username(${roleLabel()})"), lp(-2, -2))
        catalogStatus = muted().apply {
            setPadding(dp(16), 0, dp(8), 0)
            // Tapping the catalog status starts another catalog sync.
            setOnClickListener { catalog.sync(CatalogStatusHandler(this@MainActivity)) }
        }
        bar.addView(catalogStatus, lp(0, -2, 1f))
        bar.addView(makeButton("语音试听") { speak("语音试听，收款${speakMoney(12.5)}") }, lp(-2, dp(40)))
        bar.addView(makeButton("打印机") { choosePrinter() }, lp(-2, dp(40)))
        bar.addView(makeButton("诊断") { showDiagnosticsDialog() }, lp(-2, dp(40)))
        bar.addView(makeButton("改密码") { showPasswordDialog() }, lp(-2, dp(40)))
        // Only admins get the user-management button.
        if (role == "admin") bar.addView(makeButton("用户") { showUsersDialog() }, lp(-2, dp(40)))
        bar.addView(makeButton("退出", BtnStyle.DANGER) { doLogout() }, lp(-2, dp(40)))
        root.addView(bar, lp(-1, -2))
        val tabs = hLayout().apply { setPadding(dp(8), dp(6), dp(8), dp(6)) }
        // Cleared because a re-login rebuilds the tab row, and the old buttons must not be
        // restyled.
        tabButtons.clear()
        for (tab in Tab.values()) tabs.addView(makeButton(tab.label) { showTab(tab) }.also { tabButtons[tab] = it }, lp(0, dp(44), 1f))
        root.addView(tabs, lp(-1, -2))
        content = FrameLayout(this)
        // Height 0 with weight 1 gives the content all the height left under the two bars.
        root.addView(content, lp(-1, 0, 1f))
        setContentView(root)
        showTab(currentTab)
        // Focus goes to the root last, after showTab has built the content, so scanner keys land
        // in the interceptor.
        root.requestFocus()
        // The catalog syncs and the product list reloads on every entry to the main frame.
        catalog.sync(CatalogStatusHandler(this))
        loadProducts()
    }

    /**
     * Rebuilds the tab's view from scratch on every switch, so state that must last lives in the
     * activity's lists, not in the views.
     */
    fun showTab(tab: Tab) {
        currentTab = tab
        tabButtons.forEach { (t, b) -> styleButton(b, if (t == tab) BtnStyle.PRIMARY else BtnStyle.NORMAL) }
        val view = when (tab) {
            Tab.CASHIER -> buildCashierView()
            Tab.PRODUCTS -> buildProductsView()
            Tab.PURCHASE -> buildPurchaseView()
            Tab.STOCKTAKE -> buildStocktakeView()
            Tab.ORDERS -> buildOrdersView()
            Tab.REPORTS -> buildReportsView()
            Tab.SHIFT -> buildShiftView()
        }
        content?.removeAllViews()
        content?.addView(view, FrameLayout.LayoutParams(-1, -1))
    }

    /** A scanned code goes by the open tab; the view focused when the burst began is logged with it. */
    private fun onScan(code: String, target: View?) {
        debugEvent("scan", JSONObject().put("code", code).put("tab", currentTab.name), target)
        when (currentTab) {
            // Cashier: a known product is sold; an unknown code opens a new-product dialog that
            // adds the saved product to the cart, unless the cart is locked.
            Tab.CASHIER -> findProduct(code, ::sell) { if (!cartBusy()) showProductDialog(null, code, null, autoAddToCart = true) }
            // Products: a known code opens its editor, an unknown one a blank new-product form
            // with the code filled in.
            Tab.PRODUCTS -> findProduct(code, { showProductDialog(it, null, null) }) { showProductDialog(null, code, null) }
            Tab.PURCHASE -> findProduct(code, ::addToPurchase) { showProductDialog(null, code, null, autoAddToPurchase = true) }
            // Stocktake never creates a product; an unknown code is only reported.
            Tab.STOCKTAKE -> findProduct(code, ::addToCount) { toast("商品不存在: $code") }
            else -> toast("请在收银、商品、进货或盘点页扫码")
        }
    }

    /** The loaded list first, then the server; a code the shop doesn't have runs [missing]. */
    private fun findProduct(code: String, found: (Product) -> Unit, missing: () -> Unit) {
        // An exact barcode match in the loaded list needs no request; the return leaves
        // findProduct from inside let.
        products.firstOrNull { it.barcode == code }?.let { found(it); return }
        // Encoded so any character in a scanned code stays within this path segment.
        Api.request("GET", "/api/products/barcode/" + URLEncoder.encode(code, "UTF-8"), null) { r ->
            r.onSuccess { found(parseProduct(it.getJSONObject("product"))) }
            // Only a 404 means the shop doesn't have the code; every other failure is reported
            // instead.
            r.onFailure { if (it is ApiException && it.code == 404) missing() else handleError(it, "查询商品失败") }
        }
    }

    // ---- products ----

    fun parseProduct(j: JSONObject) = Product(j.optInt("id"), j.optString("name"), j.optString("barcode"),
        j.optDouble("price", 0.0), j.optInt("stock"), j.optDouble("cost_price", 0.0), j.optInt("low_stock"))

    /**
     * The answer goes to ProductsLoadCallback with the edit count taken now and the optional
     * onDone.
     */
    fun loadProducts(onDone: (() -> Unit)? = null) {
        Api.request("GET", "/api/products", null, ProductsLoadCallback(productEditsVersion, this, onDone))
    }

    /** A saved product replaces its copy in the list at once; an older list answer in flight is refetched. */
    fun cacheSavedProduct(p: JSONObject) {
        // Bumped before anything else, so the value a list request took at its start no longer
        // equals it.
        productEditsVersion++
        val saved = parseProduct(p)
        val index = products.indexOfFirst { it.id == saved.id }
        // Replaces by id, or appends a product that wasn't in the list.
        if (index >= 0) products[index] = saved else products.add(saved)
        productsVersion++
        applyProductFilter(); applyMgmtFilter()
    }

    private fun filtered(field: EditText?): List<Product> {
        // A null field, when that tab was never built, counts as an empty keyword.
        val keyword = field?.text?.toString()?.trim().orEmpty()
        // An empty keyword keeps every product; names match case-insensitively and barcodes as a
        // plain substring, so '690' finds every code containing it.
        return products.filter { keyword.isEmpty() || it.name.contains(keyword, true) || it.barcode.contains(keyword) }
    }

    /**
     * Refills in place instead of reassigning, since the adapter holds this very list.
     */
    fun applyProductFilter() {
        posFiltered.clear(); posFiltered.addAll(filtered(posSearch)); posAdapter?.notifyDataSetChanged()
    }

    fun applyMgmtFilter() {
        mgmtFiltered.clear(); mgmtFiltered.addAll(filtered(mgmtSearch)); mgmtAdapter?.notifyDataSetChanged()
    }

    /**
     * The adapter reads items by reference, so refilling posFiltered or mgmtFiltered plus
     * notifyDataSetChanged is enough; item ids are product ids.
     */
    private fun productAdapter(items: List<Product>, row: (Product, View?) -> View) = object : BaseAdapter() {
        override fun getCount() = items.size
        override fun getItem(position: Int) = items[position]
        override fun getItemId(position: Int) = items[position].id.toLong()
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?) = row(items[position], convertView)
    }

    /** A search field with the first matching products under it; tapping one picks it. */
    private fun productPicker(onPick: (Product) -> Unit): View {
        val search = textField("搜索商品名称/条码添加")
        val results = vLayout()
        // Each edit rebuilds the results: nothing for a blank keyword, else at most the first 8
        // matches.
        search.onChanged { keyword ->
            results.removeAllViews()
            if (keyword.isNotBlank()) filtered(search).take(8).forEach { p ->
                results.addView(TextView(this).apply {
                    text = "${p.name}   ${p.barcode}   库存 ${p.stock}"; textSize = 15f; setTextColor(CLR_PRIMARY)
                    setPadding(0, dp(6), 0, dp(6))
                    // Clearing the search after a pick fires onChanged with an empty text, which
                    // empties the results.
                    setOnClickListener { onPick(p); search.setText("") }
                }, lp(-1, -2))
            }
        }
        return vLayout().apply { addView(search, lp(-1, -2)); addView(results, lp(-1, -2)) }
    }

    // ---- cashier tab ----

    private fun buildCashierView(): View {
        val left = vLayout().apply { background = card(); setPadding(dp(12), dp(8), dp(12), dp(8)) }
        // Stored so applyProductFilter filters by this field.
        val search = textField("搜索商品名称/条码").also { posSearch = it }
        search.onChanged { applyProductFilter() }
        left.addView(search, lp(-1, -2))
        // Recycled rows are reused as TextViews and only their text is rewritten.
        posAdapter = productAdapter(posFiltered) { p, convertView ->
            ((convertView as? TextView) ?: TextView(this@MainActivity).apply {
                textSize = 16f; setTextColor(CLR_TEXT); setPadding(dp(8), dp(10), dp(8), dp(10))
            }).apply { text = "${p.name}   ${money(p.price)}   库存 ${p.stock}" }
        }
        applyProductFilter()
        left.addView(ListView(this).apply {
            adapter = posAdapter
            // The position indexes posFiltered, the list this adapter shows.
            setOnItemClickListener { _, _, position, _ -> sell(posFiltered[position]) }
        }, lp(-1, 0, 1f))

        val right = vLayout().apply { background = card(); setPadding(dp(12), dp(8), dp(12), dp(8)) }
        right.addView(title("购物车"), lp(-1, -2))
        cartBox = vLayout()
        right.addView(ScrollView(this).apply { addView(cartBox) }, lp(-1, 0, 1f))
        undoText = muted()
        undoBar = hLayout().apply {
            gravity = Gravity.CENTER_VERTICAL; visibility = View.GONE
            addView(undoText, lp(0, -2, 1f))
            // The action is copied before hideUndo resets it to a no-op, then run.
            addView(makeButton("撤销", BtnStyle.PRIMARY) { val action = undoAction; hideUndo(); action() }, lp(-2, dp(40)))
        }
        right.addView(undoBar, lp(-1, -2))
        cartTotal = TextView(this).apply { textSize = 20f; setTextColor(CLR_TEXT); setTypeface(null, Typeface.BOLD) }
        right.addView(cartTotal, lp(-1, -2))
        right.addView(hLayout().apply {
            addView(makeButton("挂单") { holdCart() }, lp(0, dp(52), 1f))
            addView(makeButton("取单") { showHoldsDialog() }, lp(0, dp(52), 1f))
            addView(makeButton("清空", BtnStyle.DANGER) { clearCart() }, lp(0, dp(52), 1f))
            // Checkout gets twice the width of the other three buttons.
            addView(makeButton("结账", BtnStyle.SUCCESS) { checkout() }, lp(0, dp(52), 2f))
        }, lp(-1, -2))
        // Fills the new cart views at once, including the locked prefix if a marker is pending.
        refreshCart()
        return hLayout().apply {
            setPadding(dp(8), dp(4), dp(8), dp(8))
            addView(left, lp(0, -1, 1f).apply { rightMargin = dp(8) })
            addView(right, lp(0, -1, 1f))
        }
    }

    /**
     * Either pending marker locks the cart; they sit in preferences, so the lock holds across
     * restarts until an answer clears them.
     */
    fun cartLocked() = prefs.contains("pending_checkout") || prefs.contains("pending_hold")

    /** True, with a word to the cashier, while a checkout or hold awaits its result. */
    private fun cartBusy(): Boolean {
        if (!cartLocked()) return false
        toast("上一笔操作结果待确认，请先点结账或挂单核实")
        return true
    }

    /**
     * A product already in the cart gains one; a new line starts at 1 with the product's current
     * price.
     */
    fun addToCart(p: Product) {
        if (cartBusy()) return
        cart.firstOrNull { it.productId == p.id }?.let { it.qty++ } ?: cart.add(CartItem(p.id, p.name, p.barcode, p.price, 1))
        refreshCart()
    }

    private fun sell(p: Product) {
        // Checked here as well so a locked cart doesn't trigger the spoken price, which addToCart
        // alone wouldn't prevent.
        if (cartBusy()) return
        addToCart(p)
        speak("${p.name} ${speakMoney(p.price)}")
    }

    /**
     * Redraws every cart row and the total from cart; each row's index and item are captured for
     * its buttons.
     */
    fun refreshCart() {
        val box = cartBox ?: return
        box.removeAllViews()
        cart.forEachIndexed { index, item ->
            box.addView(hLayout().apply {
                gravity = Gravity.CENTER_VERTICAL; setPadding(0, dp(3), 0, dp(3))
                addView(TextView(this@MainActivity).apply { text = item.name; textSize = 16f; setTextColor(CLR_TEXT) }, lp(0, -2, 1f))
                // Price and quantity are display-only buttons with no-op actions.
                addView(makeButton(money(item.price), action = PosRowPriceNoop), lp(-2, dp(40)))
                addView(makeButton("-") { changeQty(item, -1) }, lp(dp(44), dp(40)))
                addView(makeButton("${item.qty}", action = PosRowQtyNoop), lp(dp(56), dp(40)))
                addView(makeButton("+") { changeQty(item, 1) }, lp(dp(44), dp(40)))
                addView(makeButton("移除", BtnStyle.DANGER) { removeCartItem(index) }, lp(-2, dp(40)))
            }, lp(-1, -2))
        }
        if (cart.isEmpty()) box.addView(muted("购物车为空，请扫码或点选商品"), lp(-1, -2))
        // The total is the sum of price times qty, e.g. 2 × 3.50 plus 1 × 4.00 gives ¥11.00 for 3
        // items.
        cartTotal?.text = (if (cartLocked()) "结果待确认 · " else "") +
            "合计: ${money(cart.sumOf { it.price * it.qty })}   共 ${cart.sumOf { it.qty }} 件"
    }

    private fun changeQty(item: CartItem, delta: Int) {
        // Quantity never falls below 1 here: at qty 1 a '-' is ignored, and the line must be
        // removed instead.
        if (cartBusy() || item.qty + delta < 1) return
        item.qty += delta
        refreshCart()
    }

    private fun removeCartItem(index: Int) {
        if (cartBusy()) return
        // The index comes from the last redraw, and every cart change redraws, so it points at
        // this row's item.
        val removed = cart.removeAt(index)
        refreshCart()
        // Undo puts the item back at the same index.
        showUndo("已移除 ${removed.name}", PosReinsertCartItemAction(this, index, removed))
    }

    private fun clearCart() {
        // An empty cart has nothing to clear, so no undo is offered.
        if (cartBusy() || cart.isEmpty()) return
        // Copied before clearing, since the list itself is emptied next.
        val removed = cart.toList()
        cart.clear()
        refreshCart()
        showUndo("已清空购物车", PosRestoreCartAction(this, removed))
    }

    private fun showUndo(message: String, action: () -> Unit) {
        undoAction = action
        undoText?.text = message
        undoBar?.visibility = View.VISIBLE
        // One timer only: the previous hide is cancelled so each new undo gets its full 8 seconds.
        uiHandler.removeCallbacks(hideUndoLater)
        uiHandler.postDelayed(hideUndoLater, 8_000)
    }

    private fun hideUndo() {
        undoAction = PosUndoNoop
        undoBar?.visibility = View.GONE
    }

    /**
     * Items JSON in the shape setCart reads back: product_id, name, barcode, price and qty.
     */
    fun buildItemsJson() = JSONArray(cart.map { it.toJson() })

    private fun setCart(items: JSONArray?) {
        // Replaces the whole cart; null items leave it empty.
        cart.clear()
        // With items null the loop has no iterations, so the !! is only reached with an array.
        for (i in 0 until (items?.length() ?: 0)) items!!.getJSONObject(i).let {
            cart.add(CartItem(it.optInt("product_id"), it.optString("name"), it.optString("barcode"), it.optDouble("price"), it.optInt("qty")))
        }
        refreshCart()
    }

    // ---- held orders ----

    private fun holdCart() {
        // A hold still awaiting its answer is resent instead of a new one being started.
        if (prefs.contains("pending_hold")) return resumePendingHold()
        if (cartBusy()) return
        if (cart.isEmpty()) { toast("购物车为空"); return }
        val etName = textField("挂单名称(可选)")
        AlertDialog.Builder(this).setTitle("挂单").setView(padded(etName))
            .setPositiveButton("挂单") { _, _ ->
                val body = JSONObject().put("name", etName.text.toString().trim()).put("items", buildItemsJson())
                // The name is optional, so an empty one is sent as it is.
                startHoldOperation("/api/holds", body) { toast("已挂单"); speak("已挂单") }
            }
            .setNegativeButton("取消", null).show().fixIme(etName)
    }

    fun showHoldsDialog() {
        // The dialog opens empty and showHoldsDialogLoad fills listBox when the list arrives.
        val listBox = vLayout()
        val dialog = AlertDialog.Builder(this).setTitle("挂单列表")
            .setView(ScrollView(this).apply { addView(listBox) })
            .setNegativeButton("关闭", null).show()
        showHoldsDialogLoad(listBox, this, dialog)
    }

    /**
     * Marked pending with its request id until the answer comes; the cart stays locked meanwhile and
     * then becomes the cart that the server returns.
     */
    fun startHoldOperation(path: String, body: JSONObject, onSuccess: () -> Unit) {
        // Refuses while a checkout or hold is already pending.
        if (cartBusy()) return
        // A fresh id for each new operation; a resend reuses the saved body and therefore the same
        // id.
        body.put("request_id", UUID.randomUUID().toString())
        // Saved with its path before sending, so resumePendingHold can replay exactly this request
        // after a lost answer or a restart.
        prefs.edit().putString("pending_hold", JSONObject().put("path", path).put("body", body).toString()).apply()
        // Shows the locked prefix on the total while the request is out.
        refreshCart()
        sendHold(path, body, onSuccess)
    }

    private fun sendHold(path: String, body: JSONObject, onSuccess: () -> Unit) {
        // Success clears the marker, then the cart becomes the items the server returns, empty
        // when it sends none.
        Api.request("POST", path, body) { r ->
            r.onSuccess { d ->
                prefs.edit().remove("pending_hold").apply()
                setCart(d.optJSONArray("items"))
                onSuccess()
            }
            r.onFailure { e ->
                // The server answered, so nothing was done; without an answer the result stays pending
                if (e is ApiException) { prefs.edit().remove("pending_hold").apply(); refreshCart() }
                handleError(e, "挂单操作失败")
            }
        }
    }

    /** The same request again: the server answers a repeated request id with its first result. */
    private fun resumePendingHold() {
        // No marker means there is nothing to resume.
        val pending = JSONObject(prefs.getString("pending_hold", null) ?: return)
        // Sent with the saved path and body, so the request id matches the first attempt.
        sendHold(pending.getString("path"), pending.getJSONObject("body")) { toast("挂单操作已完成") }
    }

    // ---- checkout ----

    private fun checkout() {
        // Order matters: a pending checkout is resolved first, then a pending hold, and only a
        // free, non-empty cart opens the dialog.
        when {
            prefs.contains("pending_checkout") -> showPendingCheckout()
            prefs.contains("pending_hold") -> resumePendingHold()
            cart.isEmpty() -> toast("购物车为空")
            else -> showCheckoutDialog()
        }
    }

    /**
     * Fixes the total and the item JSON when it opens; the Ref cells are mutable state shared with
     * the separate listener objects that its fields and buttons use.
     */
    fun showCheckoutDialog() {
        val total = cart.sumOf { it.price * it.qty }
        val cartItemsJson = buildItemsJson()
        // Discount starts at 0.0, so the payable first equals the total.
        val discount = Ref.DoubleRef()
        val payMethod = Ref.ObjectRef<String?>().apply { element = "cash" }
        val memberId = Ref.ObjectRef<Int?>()
        // Null until the first submit creates an id; kept for resubmits and cleared when the
        // server refuses a payment.
        val requestId = Ref.ObjectRef<String?>()
        // True while a payment request is out, so neither the confirm button nor a scan can send a
        // second one.
        val paying = Ref.BooleanRef()
        val dlg = Ref.ObjectRef<AlertDialog?>()
        // True while the received field holds the auto-filled payable rather than a typed amount.
        val receivedIsDefault = Ref.BooleanRef().apply { element = true }
        // True only during the setText in fillExactReceived, so a watcher on the received field
        // can tell that fill from typing.
        val fillingReceived = Ref.BooleanRef()
        // No-op placeholders until the real updaters are built below; the cells are handed to
        // watchers by reference.
        val refreshChange = Ref.ObjectRef<() -> Unit>().apply { element = CheckoutRefreshChangeNoop }
        val syncDefaultReceived = Ref.ObjectRef<() -> Unit>().apply { element = CheckoutSyncDefaultReceivedNoop }

        // A ScanInterceptorLayout, so a scan while the dialog is open goes to box.onScan.
        val box = ScanInterceptorLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(20), dp(8), dp(20), dp(8)) }
        box.addView(title("合计: ${money(total)}   共 ${cart.sumOf { it.qty }} 件"), lp(-1, -2))
        val etDiscount = numberField("优惠金额")
        box.addView(etDiscount, lp(-1, -2))
        val payableText = title("应付: ${money(total)}").apply { textSize = 22f }
        box.addView(payableText, lp(-1, -2))

        val etPhone = numberField("会员手机号(可选)", InputType.TYPE_CLASS_PHONE)
        val memberInfo = muted()
        etPhone.addTextChangedListener(CheckoutMemberWatcher(memberId, memberInfo))
        box.addView(hLayout().apply {
            addView(etPhone, lp(0, -2, 1f))
            addView(makeButton("查询会员", action = MemberLookupAction(etPhone, this@MainActivity, memberId, memberInfo)), lp(-2, dp(44)))
        }, lp(-1, -2))
        box.addView(memberInfo, lp(-1, -2))

        // Created with no-op actions; their real listeners are set once cashBox and qrBox exist.
        // Cash starts selected.
        val tags = listOf(
            makeButton("现金", BtnStyle.PRIMARY, CheckoutCashNoop),
            makeButton("微信", action = CheckoutWxNoop),
            makeButton("支付宝", action = CheckoutAliNoop),
        )
        box.addView(hLayout().apply { tags.forEach { addView(it, lp(0, dp(48), 1f)) } }, lp(-1, -2))

        val cashBox = vLayout()
        val etReceived = numberField("实收金额")
        val changeText = title("找零: ¥0.00")
        cashBox.addView(etReceived, lp(-1, -2))
        cashBox.addView(hLayout().apply {
            // The exact button fills the current payable; 50, 100 and 200 put that amount in the
            // received field.
            addView(makeButton("刚好", action = CheckoutFillExactReceived(fillingReceived, etReceived, receivedIsDefault, total, discount)), lp(0, dp(44), 1f))
            for (amount in listOf("50", "100", "200")) addView(makeButton(amount, action = CheckoutSetReceivedText(etReceived, amount)), lp(0, dp(44), 1f))
        }, lp(-1, -2))
        cashBox.addView(changeText, lp(-1, -2))
        // NoOpAction is replaced at once by the listener that carries the checkout state.
        cashBox.addView(makeButton("确认收款", BtnStyle.SUCCESS, NoOpAction).apply {
            setOnClickListener(ItemClickListener(paying, this@MainActivity, payMethod, etReceived, cartItemsJson, memberId, discount, requestId, total, box, dlg))
        }, lp(-1, dp(52)))
        box.addView(cashBox, lp(-1, -2))

        val qrStatus = title("")
        val icon = ImageView(this)
        // Focusable so it can hold focus while waiting for the customer's code to be scanned.
        val qrBox = vLayout().apply {
            gravity = Gravity.CENTER_HORIZONTAL; visibility = View.GONE; isFocusable = true; isFocusableInTouchMode = true
            addView(icon, lp(dp(64), dp(64)))
            addView(qrStatus, lp(-2, -2))
        }
        box.addView(qrBox, lp(-1, -2))
        // Same order as tags, so tag i selects codes[i].
        val codes = listOf("cash", "wechat", "alipay")
        tags.forEachIndexed { i, tag ->
            tag.setOnClickListener(TagClickListener(payMethod, codes[i], etReceived, tags, cashBox, qrBox, qrStatus, payableText, this, icon))
        }
        box.onScan = CheckoutCodeScanListener(payMethod, paying, this, cartItemsJson, discount, memberId, requestId, qrStatus, box, dlg)

        refreshChange.element = CheckoutChangeUpdater(etReceived, changeText, this, total, discount)
        syncDefaultReceived.element = CheckoutFillDefaultReceived(receivedIsDefault, fillingReceived, etReceived, total, discount)
        etDiscount.addTextChangedListener(CheckoutDiscountWatcher(discount, total, payableText, this, syncDefaultReceived, refreshChange))
        etReceived.addTextChangedListener(CheckoutReceivedWatcher(fillingReceived, receivedIsDefault, refreshChange))
        // Runs after the watchers are attached, with fillingReceived set, so the received field
        // starts equal to the payable.
        fillExactReceived(fillingReceived, etReceived, receivedIsDefault, total, discount)

        dlg.element = AlertDialog.Builder(this).setTitle("结账")
            .setView(ScrollView(this).apply { addView(box) })
            .setNegativeButton("取消", null).show()
        // The keyboard goes to the received field when the dialog opens.
        dlg.element!!.fixIme(etReceived)
    }

    /** Saved before the request goes, so an answer that never comes leaves the checkout to recover. */
    private fun markCheckoutPending(body: JSONObject) {
        // The body already carries the request_id, which showPendingCheckout uses to ask for the
        // result.
        prefs.edit().putString("pending_checkout", body.toString()).apply()
        refreshCart()
    }

    /** Asks the server for the pending request's result, so an order is never charged twice. */
    fun showPendingCheckout() {
        // Ignored while a result query is already out.
        if (recoveryBusy) return
        // No marker means there is nothing to recover, and recoveryBusy stays false.
        val requestId = JSONObject(prefs.getString("pending_checkout", null) ?: return).optString("request_id")
        recoveryBusy = true
        toast("正在查询上一笔结账结果…")
        // Queried by request id; a 404 is handled here, and every other answer, success or error,
        // goes to PendingCheckoutResultHandler.
        Api.request("GET", "/api/checkout/result?request_id=" + URLEncoder.encode(requestId, "UTF-8"), null) { r ->
            if ((r.exceptionOrNull() as? ApiException)?.code == 404) {
                // The server never took it: nothing was charged
                recoveryBusy = false
                prefs.edit().remove("pending_checkout").apply()
                refreshCart()
                toast("上一笔结账未成交，可重新结账")
            } else PendingCheckoutResultHandler(this)(r)
        }
    }

    fun completeCheckout(o: JSONObject) {
        // The marker goes first, unlocking the cart, before the cart is emptied.
        prefs.edit().remove("pending_checkout").apply()
        cart.clear()
        hideUndo()
        refreshCart()
        // Falls back to the total when the order has no payable field.
        val payable = o.optDouble("payable", o.optDouble("total"))
        toast("收款成功 ${money(payable)}，找零 ${money(o.optDouble("change"))}")
        speak("收款成功 ${speakMoney(payable)}")
        // Has effect only while the reports tab is open.
        refreshStats()
        // Reloaded so stock figures reflect the sale.
        loadProducts()
        // Printing only runs with a chosen printer; a failure is just toasted and the sale stands.
        prefs.getString("printer_address", null)?.let { address ->
            Printer.print(o, address) { r -> r.onFailure { toast("小票打印失败: ${it.message}") } }
        }
    }

    fun showRegisterMemberDialog(phone: String, onDone: (Int, String) -> Unit) {
        val etName = textField("会员姓名(可选)")
        AlertDialog.Builder(this).setTitle("注册会员").setView(padded(muted("手机号: $phone"), etName))
            .setPositiveButton("注册") { _, _ ->
                val name = etName.text.toString().trim()
                // RegisterMemberPhoneCallback gets onDone along with the name and phone that were
                // sent.
                Api.request("POST", "/api/members", JSONObject().put("phone", phone).put("name", name),
                    RegisterMemberPhoneCallback(this, onDone, name, phone))
            }
            .setNegativeButton("取消", null).show().fixIme(etName)
    }

    private fun choosePrinter() {
        try {
            // No Bluetooth adapter gives an empty list, handled like having no paired printers.
            val devices = BluetoothAdapter.getDefaultAdapter()?.bondedDevices?.toList().orEmpty()
            if (devices.isEmpty()) { toast("没有已配对的蓝牙打印机，请先在系统设置中配对"); return }
            val names = devices.map { "${it.name ?: "未知设备"}  ${it.address}" }.toTypedArray()
            AlertDialog.Builder(this).setTitle("选择小票打印机")
                .setItems(names) { _, i ->
                    prefs.edit().putString("printer_address", devices[i].address).apply()
                    toast("已选择打印机: ${names[i]}")
                }
                .setNegativeButton("取消", null).show()
        } catch (e: SecurityException) {
            // Listing bonded devices needs BLUETOOTH_CONNECT from Android 12, so it is requested
            // here and the cashier must tap the printer button again.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) requestPermissions(arrayOf(Manifest.permission.BLUETOOTH_CONNECT), 1)
            toast("没有蓝牙权限,请允许后重试")
        }
    }

    // ---- product management tab ----

    private fun buildProductsView(): View {
        // Stored so applyMgmtFilter and the stale-answer check in loadDict read this field.
        val search = textField("搜索商品名称/条码").also { mgmtSearch = it }
        // Each edit refilters at once; a non-blank keyword also starts a dictionary query, and
        // loadDict drops answers for older keywords.
        search.onChanged { keyword ->
            applyMgmtFilter()
            if (keyword.isBlank()) dictSection?.visibility = View.GONE else loadDict(keyword.trim())
        }
        dictSection = vLayout().apply { visibility = View.GONE }
        // Recycled rows keep their layout of a label and three buttons; only text, colour and
        // click actions are reset below.
        mgmtAdapter = productAdapter(mgmtFiltered) { p, convertView ->
            val row = convertView as? LinearLayout ?: hLayout().apply {
                gravity = Gravity.CENTER_VERTICAL; setPadding(dp(8), dp(4), dp(8), dp(4))
                addView(TextView(this@MainActivity).apply { textSize = 15f }, lp(0, -2, 1f))
                addView(makeButton("编辑", action = ProductRowEditNoop), lp(-2, dp(40)))
                addView(makeButton("进货", action = ProductRowPurchaseNoop), lp(-2, dp(40)))
                addView(makeButton("删除", BtnStyle.DANGER, ProductRowDeleteNoop), lp(-2, dp(40)))
            }
            // Stock at or below the threshold counts as low, so 5 in stock with low_stock 5 is
            // flagged.
            val low = p.stock <= p.lowStock
            (row.getChildAt(0) as TextView).apply {
                text = "${p.name}   ${p.barcode}   售价 ${money(p.price)}   进价 ${money(p.costPrice)}   库存 ${p.stock}" + if (low) "(库存低)" else ""
                setTextColor(if (low) CLR_DANGER else CLR_TEXT)
            }
            // Recycled rows keep their buttons, so each bind sets this product's actions
            row.getChildAt(1).setOnClickListener { showProductDialog(p, null, null) }
            row.getChildAt(2).setOnClickListener { showPurchaseDialog(p) }
            row.getChildAt(3).setOnClickListener { confirmDeleteProduct(p) }
            row
        }
        applyMgmtFilter()
        return vLayout().apply {
            setPadding(dp(12), dp(4), dp(12), dp(8))
            addView(hLayout().apply {
                addView(search, lp(0, -2, 1f))
                addView(makeButton("新增商品", BtnStyle.PRIMARY) { showProductDialog(null, null, null) }, lp(-2, dp(44)))
            }, lp(-1, -2))
            addView(dictSection, lp(-1, -2))
            addView(ListView(this@MainActivity).apply { adapter = mgmtAdapter; background = card() }, lp(-1, 0, 1f))
        }
    }

    /** Barcode-dictionary entries for the keyword that the shop doesn't stock yet; a tap adds one. */
    fun loadDict(keyword: String) {
        Api.request("GET", "/api/dict?q=" + URLEncoder.encode(keyword, "UTF-8"), null) { r ->
            val section = dictSection ?: return@request
            // One query goes out per keystroke, so an answer for a keyword no longer in the search
            // box is dropped.
            if (mgmtSearch?.text?.toString()?.trim() != keyword) return@request
            r.onSuccess { d ->
                section.removeAllViews()
                section.addView(muted("条码库匹配(点击新增):"), lp(-1, -2))
                val items = d.optJSONArray("items") ?: JSONArray()
                // Barcodes the shop already stocks are skipped, and at most 10 entries are listed.
                val stocked = products.map { it.barcode }.toSet()
                var shown = 0
                for (i in 0 until items.length()) {
                    val item = items.getJSONObject(i)
                    val barcode = item.optString("barcode")
                    if (barcode in stocked || shown >= 10) continue
                    shown++
                    val needsChinese = item.optBoolean("needs_chinese")
                    val name = item.optString("name")
                    section.addView(TextView(this).apply {
                        // A missing name or the needs_chinese flag shows the placeholder instead
                        // of the name.
                        text = "${if (needsChinese || name.isEmpty()) "(中文名待补充)" else name}   $barcode"
                        textSize = 15f; setTextColor(CLR_PRIMARY); setPadding(0, dp(6), 0, dp(6))
                        setOnClickListener { ShowDictProductAction(this@MainActivity, barcode, needsChinese, name)() }
                    }, lp(-1, -2))
                }
                // Hidden when every entry was skipped.
                section.visibility = if (shown > 0) View.VISIBLE else View.GONE
            }
            r.onFailure { handleError(it, "查询条码库失败") }
        }
    }

    /**
     * product null means a new product; barcode and name only prefill a new form, and the two auto
     * flags send the saved product to the cart or the purchase list.
     */
    fun showProductDialog(product: Product?, barcode: String?, name: String?, autoAddToCart: Boolean = false, autoAddToPurchase: Boolean = false) {
        val box = ScanInterceptorLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(20), dp(8), dp(20), dp(8)) }
        val etBarcode = textField("条码").apply { setText(product?.barcode ?: barcode.orEmpty()) }
        val lookupNotice = muted()
        val etName = textField("商品名称").apply { setText(product?.name ?: name.orEmpty()) }
        val etPrice = numberField("售价").apply { product?.let { setText(amountText(it.price)) } }
        // A new product starts with stock 0 and a low-stock threshold of 5.
        val etStock = numberField("库存", InputType.TYPE_CLASS_NUMBER).apply { setText("${product?.stock ?: 0}") }
        val etCost = numberField("进价").apply { product?.let { setText(amountText(it.costPrice)) } }
        val etLow = numberField("低库存提醒数量", InputType.TYPE_CLASS_NUMBER).apply { setText("${product?.lowStock ?: 5}") }
        // Cost and threshold stay folded away unless opened, or revealed when one of them is
        // refused on save.
        val more = vLayout().apply { visibility = View.GONE; addView(etCost, lp(-1, -2)); addView(etLow, lp(-1, -2)) }
        listOf(etBarcode, lookupNotice, etName, etPrice, etStock).forEach { box.addView(it, lp(-1, -2)) }
        box.addView(makeButton("更多选项", action = ToggleMoreAction(more)), lp(-2, dp(40)))
        box.addView(more, lp(-1, -2))
        val lookup = { code: String -> lookupName(code, box, etBarcode, etName, etPrice, lookupNotice) }
        // A barcode of a usual length, typed or scanned in, looks up its name
        etBarcode.onChanged { text -> text.trim().takeIf { it.length in listOf(8, 12, 13, 14) && it.all(Char::isDigit) }?.let(lookup) }
        // A scan sets the barcode text, which then runs the length check and lookup above.
        box.onScan = { code, _ -> etBarcode.setText(code) }
        val dlg = Ref.ObjectRef<AlertDialog?>()
        // The positive button gets no listener here, so a tap can't close the dialog by default;
        // the show listener installs the real save handler.
        dlg.element = AlertDialog.Builder(this).setTitle(if (product == null) "新增商品" else "编辑商品")
            .setView(ScrollView(this).apply { addView(box) })
            .setPositiveButton("保存", null).setNegativeButton("取消", null).create()
        dlg.element!!.setOnShowListener(DialogShowListener(dlg, autoAddToCart, this, etBarcode, etName, etPrice, etStock, etCost, etLow, product, box, more, autoAddToPurchase))
        dlg.element!!.show()
        // The barcode was set before the change listener existed, so a scanned unknown code is
        // looked up here explicitly.
        if (product == null && name == null && !barcode.isNullOrEmpty()) lookup(barcode)
    }

    /** The local catalog first, then the online lookup when the catalog has no hit. */
    private fun lookupName(code: String, box: LinearLayout, etBarcode: EditText, etName: EditText, etPrice: EditText, notice: TextView) {
        // Captured so fillRecognizedName leaves alone a name typed while the lookup ran.
        val nameBeforeLookup = etName.text.toString()
        // Start time, passed on with the local result.
        val started = SystemClock.elapsedRealtime()
        notice.text = "正在识别条码…"
        catalog.lookup(code) { r ->
            LookupNameLocalCallback(this, code, started, box, etBarcode, notice, nameBeforeLookup, etName, etPrice)(r)
            // The online lookup runs only after a local miss, while the barcode still holds this
            // code and the notice is still on screen.
            if (r.getOrNull() == null && etBarcode.text.toString().trim() == code && notice.isAttachedToWindow) {
                Api.request("GET", "/api/lookup/" + URLEncoder.encode(code, "UTF-8"), null,
                    LookupNameOnlineCallback(this, code, box, etBarcode, notice, nameBeforeLookup, etName, etPrice))
            }
        }
    }

    fun showPurchaseDialog(p: Product) {
        val etQty = numberField("进货数量", InputType.TYPE_CLASS_NUMBER)
        val etCost = numberField("进价").apply { setText(amountText(p.costPrice)) }
        val dialog = AlertDialog.Builder(this).setTitle("进货: ${p.name}")
            .setView(padded(muted("当前库存 ${p.stock}"), etQty, etCost))
            .setPositiveButton("确认进货", null).setNegativeButton("取消", null).create()
        // The positive button is replaced after show, so invalid input keeps the dialog open.
        dialog.setOnShowListener {
            dialog.fixIme(etQty)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // Only a positive whole number counts: 0, -3 or 2.5 are refused.
                val qty = etQty.text.toString().trim().toIntOrNull()?.takeIf { it > 0 }
                val cost = parseMoneyInput(etCost.text.toString())
                // Either field invalid keeps the dialog open with a message.
                if (qty == null || cost == null) { toast("请输入正确的数量和进价"); return@setOnClickListener }
                Api.request("POST", "/api/purchase", JSONObject().put("product_id", p.id).put("qty", qty).put("cost_price", cost),
                    ShowPurchaseDialogResultCallback(p, qty, this, dialog))
            }
        }
        dialog.show()
    }

    fun confirmDeleteProduct(p: Product) {
        AlertDialog.Builder(this).setTitle("删除商品").setMessage("确定删除「${p.name}」吗?")
            .setPositiveButton("删除") { _, _ -> Api.request("POST", "/api/products/delete", JSONObject().put("id", p.id), DeleteProductCallback(this)) }
            .setNegativeButton("取消", null).show()
    }

    // ---- purchase and stocktake tabs ----

    private fun listTab(picker: View, list: LinearLayout, summary: TextView, vararg buttons: Button) = vLayout().apply {
        setPadding(dp(12), dp(4), dp(12), dp(8))
        addView(picker, lp(-1, -2))
        addView(ScrollView(this@MainActivity).apply { background = card(); addView(list) }, lp(-1, 0, 1f))
        addView(hLayout().apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(summary, lp(0, -2, 1f))
            buttons.forEach { addView(it, lp(-2, dp(48))) }
        }, lp(-1, -2))
    }

    private fun buildPurchaseView(): View {
        purchaseBox = vLayout().apply { setPadding(dp(8), dp(4), dp(8), dp(4)) }
        purchaseTotal = title("")
        // Picks and scans both go through addToPurchase.
        val view = listTab(productPicker(::addToPurchase), purchaseBox!!, purchaseTotal!!,
            makeButton("清空") { purchaseItems.clear(); refreshPurchaseUI() },
            makeButton("确认入库", BtnStyle.PRIMARY) { confirmPurchase() })
        refreshPurchaseUI()
        return view
    }

    fun addToPurchase(p: Product) {
        // A repeat adds one to the line; a new line starts at 1 with the product's cost price.
        purchaseItems.firstOrNull { it.product.id == p.id }?.let { it.qty++ } ?: purchaseItems.add(PurchaseItem(p, 1, p.costPrice))
        refreshPurchaseUI()
    }

    private fun showPurchaseTotal() {
        // E.g. 3 at 2.50 and 1 at 4.00 shows 2 kinds with a total of ¥11.50.
        purchaseTotal?.text = "共 ${purchaseItems.size} 种 · 合计 ${money(purchaseItems.sumOf { it.qty * it.cost })}"
    }

    fun refreshPurchaseUI() {
        val box = purchaseBox ?: return
        box.removeAllViews()
        for (item in purchaseItems) {
            // Each row's cost field writes straight into its item; text that doesn't parse keeps
            // the last good cost.
            val etCost = numberField("进价").apply {
                setText(amountText(item.cost))
                // Attached after setText, so drawing the row doesn't count as an edit.
                onChanged { text -> parseMoneyInput(text)?.let { item.cost = it; showPurchaseTotal() } }
            }
            box.addView(hLayout().apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(TextView(this@MainActivity).apply { text = "${item.product.name}(库存 ${item.product.stock})"; textSize = 15f; setTextColor(CLR_TEXT) }, lp(0, -2, 1f))
                addView(makeButton("-", action = QtyDecrementAction(item, this@MainActivity)), lp(dp(44), dp(40)))
                addView(TextView(this@MainActivity).apply { text = "${item.qty}"; textSize = 16f; gravity = Gravity.CENTER }, lp(dp(56), -2))
                addView(makeButton("+", action = QtyIncrementAction(item, this@MainActivity)), lp(dp(44), dp(40)))
                addView(etCost, lp(dp(120), -2))
                addView(makeButton("移除", BtnStyle.DANGER) { purchaseItems.remove(item); refreshPurchaseUI() }, lp(-2, dp(40)))
            }, lp(-1, -2))
        }
        if (purchaseItems.isEmpty()) box.addView(muted("进货单为空，请扫码或搜索添加商品"), lp(-1, -2))
        showPurchaseTotal()
    }

    fun confirmPurchase() {
        if (purchaseItems.isEmpty()) { toast("进货单为空"); return }
        // Count and total are fixed when the confirm dialog opens and passed on with the request.
        val kinds = purchaseItems.size
        val totalAmt = purchaseItems.sumOf { it.qty * it.cost }
        AlertDialog.Builder(this).setTitle("确认入库").setMessage("共 $kinds 种商品，合计 ${money(totalAmt)}，确认入库吗?")
            .setPositiveButton("入库") { _, _ ->
                val items = JSONArray(purchaseItems.map { JSONObject().put("product_id", it.product.id).put("qty", it.qty).put("cost_price", it.cost) })
                Api.request("POST", "/api/purchases", JSONObject().put("items", items), PurchaseCallback(this, kinds, totalAmt))
            }
            .setNegativeButton("取消", null).show()
    }

    private fun buildStocktakeView(): View {
        countBox = vLayout().apply { setPadding(dp(8), dp(4), dp(8), dp(4)) }
        // The summary is a fixed hint: each scan counts one, and the number can be typed over.
        val view = listTab(productPicker(::addToCount), countBox!!, muted("扫码一次计一件，也可直接填写实盘数量"),
            makeButton("清空") { countItems.clear(); refreshCountUI() },
            makeButton("完成盘点", BtnStyle.PRIMARY) { confirmStocktake() })
        refreshCountUI()
        return view
    }

    private fun addToCount(p: Product) {
        // The first scan of a product counts 1; each further scan adds 1.
        countItems.firstOrNull { it.product.id == p.id }?.let { it.actual++ } ?: countItems.add(CountItem(p, 1))
        refreshCountUI()
    }

    fun refreshCountUI() {
        val box = countBox ?: return
        box.removeAllViews()
        for (item in countItems) {
            val etActual = numberField("实盘数量", InputType.TYPE_CLASS_NUMBER).apply {
                setText("${item.actual}")
                // A typed count replaces the scanned one; text that isn't a whole number is
                // ignored, without a redraw.
                onChanged { text -> text.trim().toIntOrNull()?.let { item.actual = it } }
            }
            box.addView(hLayout().apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(TextView(this@MainActivity).apply { text = "${item.product.name}   账面 ${item.product.stock}"; textSize = 15f; setTextColor(CLR_TEXT) }, lp(0, -2, 1f))
                addView(etActual, lp(dp(120), -2))
                addView(makeButton("移除", BtnStyle.DANGER) { countItems.remove(item); refreshCountUI() }, lp(-2, dp(40)))
            }, lp(-1, -2))
        }
        if (countItems.isEmpty()) box.addView(muted("盘点单为空，请扫码或搜索添加商品"), lp(-1, -2))
    }

    fun confirmStocktake() {
        if (countItems.isEmpty()) { toast("盘点单为空"); return }
        // Differences compare the count with the stock last loaded into products.
        val diffs = countItems.filter { it.actual != it.product.stock }
        val detail = if (diffs.isEmpty()) "账实相符" else diffs.joinToString("\n", transform = StocktakeDetailFormatter)
        AlertDialog.Builder(this).setTitle("确认盘点").setMessage("共盘点 ${countItems.size} 种，差异 ${diffs.size} 种:\n$detail")
            .setPositiveButton("提交") { _, _ ->
                val items = JSONArray(countItems.map { JSONObject().put("product_id", it.product.id).put("actual", it.actual) })
                // Every counted item is sent, including those without a difference.
                Api.request("POST", "/api/stocktake", JSONObject().put("items", items), StocktakeCallback(diffs, this))
            }
            .setNegativeButton("取消", null).show()
    }

    // ---- orders, reports, shifts ----

    private fun buildOrdersView(): View {
        // Owned by this view only; nothing outside it keeps the orders across tab switches.
        val orders = mutableListOf<JSONObject>()
        val adapterRef = Ref.ObjectRef<BaseAdapter>()
        // The adapter gets its own reference cell, filled right after construction.
        adapterRef.element = OrdersAdapter(orders, this, adapterRef)
        // Also bound to the refresh button, so every tap reloads the list.
        val load = { Api.request("GET", "/api/orders", null, OrdersLoadCallback(orders, adapterRef, this)) }
        load()
        return vLayout().apply {
            setPadding(dp(12), dp(4), dp(12), dp(8))
            addView(hLayout().apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(title("最近订单"), lp(0, -2, 1f))
                addView(makeButton("刷新") { load() }, lp(-2, dp(44)))
            }, lp(-1, -2))
            addView(ListView(this@MainActivity).apply { adapter = adapterRef.element; background = card() }, lp(-1, 0, 1f))
        }
    }

    private fun buildReportsView(): View {
        // New boxes on each build; refreshStats writes into whichever were built last.
        statsBox = vLayout(); lowBox = vLayout(); purBox = vLayout(); slowBox = vLayout(); slowSummary = muted()
        val days = hLayout().apply {
            // A day button sets the window and reloads all report sections.
            for (n in listOf(7, 30, 90)) addView(makeButton("${n}天") { reportDays = n; refreshStats() }, lp(-2, dp(40)))
            addView(View(this@MainActivity), lp(0, 1, 1f))
            addView(makeButton("刷新", BtnStyle.PRIMARY) { refreshStats() }, lp(-2, dp(40)))
        }
        val inner = vLayout().apply {
            setPadding(dp(16), dp(4), dp(16), dp(16))
            addView(title("经营概况"), lp(-1, -2)); addView(statsBox, lp(-1, -2))
            addView(title("低库存"), lp(-1, -2)); addView(lowBox, lp(-1, -2))
            addView(title("进货记录"), lp(-1, -2)); addView(purBox, lp(-1, -2))
            addView(title("积压商品"), lp(-1, -2)); addView(days, lp(-1, -2)); addView(slowSummary, lp(-1, -2)); addView(slowBox, lp(-1, -2))
        }
        refreshStats()
        return ScrollView(this).apply { addView(inner) }
    }

    /** Reloads the figures that the reports tab shows; with the tab closed there is nothing to reload. */
    fun refreshStats() {
        if (currentTab != Tab.REPORTS) return
        // Three independent requests, each filling its own section when it answers.
        Api.request("GET", "/api/stats", null, ReportsStatsCallback(statsBox!!, this, lowBox!!))
        Api.request("GET", "/api/purchases", null, ReportsPurchasesCallback(purBox!!, this))
        Api.request("GET", "/api/inventory/slow?days=$reportDays", null, InventoryLoadCallback(slowSummary!!, this, slowBox!!))
    }

    private fun buildShiftView(): View {
        val statusBox = vLayout()
        val btnRow = hLayout()
        val historyBox = vLayout()
        // The boxes start empty and are filled when the shift request answers.
        loadShift(statusBox, btnRow, historyBox)
        return ScrollView(this).apply {
            addView(vLayout().apply {
                setPadding(dp(16), dp(4), dp(16), dp(16))
                addView(title("当前班次"), lp(-1, -2)); addView(statusBox, lp(-1, -2)); addView(btnRow, lp(-1, -2))
                addView(title("历史班次"), lp(-1, -2)); addView(historyBox, lp(-1, -2))
            })
        }
    }

    fun loadShift(statusBox: LinearLayout, btnRow: LinearLayout, historyBox: LinearLayout) {
        Api.request("GET", "/api/shift", null, ShiftLoadCallback(statusBox, btnRow, historyBox, this))
    }

    fun showOpenShiftDialog(statusBox: LinearLayout, btnRow: LinearLayout, historyBox: LinearLayout) {
        val etFloat = numberField("备用金")
        AlertDialog.Builder(this).setTitle("开班").setView(padded(etFloat))
            .setPositiveButton("开班") { _, _ ->
                val amount = parseMoneyInput(etFloat.text.toString().ifBlank { "0" })
                if (amount == null) toast("请输入正确的备用金")
                else Api.request("POST", "/api/shift/open", JSONObject().put("opening_float", amount), OpenShiftResultHandler(this, statusBox, btnRow, historyBox))
            }
            .setNegativeButton("取消", null).show().fixIme(etFloat)
    }

    fun confirmCloseShift(statusBox: LinearLayout, btnRow: LinearLayout, historyBox: LinearLayout) {
        AlertDialog.Builder(this).setTitle("结班").setMessage("确定结束本班次并生成结算单吗?")
            .setPositiveButton("结班") { _, _ ->
                Api.request("POST", "/api/shift/close", JSONObject(), CloseShiftCallback(this, statusBox, btnRow, historyBox))
            }
            .setNegativeButton("取消", null).show()
    }

    // ---- account dialogs and diagnostics ----

    private fun showPasswordDialog() {
        val etOld = textField("原密码", password = true)
        val etNew = textField("新密码", password = true)
        // Both fields must be non-empty before the request goes.
        AlertDialog.Builder(this).setTitle("修改密码").setView(padded(etOld, etNew))
            .setPositiveButton("修改") { _, _ ->
                if (etOld.text.isEmpty() || etNew.text.isEmpty()) toast("请输入原密码和新密码")
                else Api.request("POST", "/api/password", JSONObject().put("old_password", etOld.text.toString())
                    .put("new_password", etNew.text.toString()), PasswordChangeResultHandler(this))
            }
            .setNegativeButton("取消", null).show().fixIme(etOld)
    }

    private fun showUsersDialog() {
        val listBox = vLayout()
        val usernameEdit = textField("用户名")
        val passwordEdit = textField("密码", password = true)
        // Role chosen for the user being saved; cashier until a role button sets it.
        val roleSel = Ref.ObjectRef<String>().apply { element = "cashier" }
        // Created with no-op actions and given their real listeners on the next lines.
        val btnCashier = makeButton("收银员", action = ShowUsersDialogBtnCashier)
        val btnAdmin = makeButton("管理员", action = ShowUsersDialogBtnAdmin)
        btnCashier.setOnClickListener { roleSel.element = "cashier"; showUsersDialogRefreshRoleBtns(btnCashier, btnAdmin, roleSel, this) }
        btnAdmin.setOnClickListener { roleSel.element = "admin"; showUsersDialogRefreshRoleBtns(btnCashier, btnAdmin, roleSel, this) }
        showUsersDialogRefreshRoleBtns(btnCashier, btnAdmin, roleSel, this)
        val roles = hLayout().apply { addView(btnCashier, lp(0, dp(44), 1f)); addView(btnAdmin, lp(0, dp(44), 1f)) }
        val save = makeButton("保存用户", BtnStyle.PRIMARY, ShowUsersDialogSaveAction(usernameEdit, passwordEdit, this, roleSel, listBox, btnCashier, btnAdmin))
        AlertDialog.Builder(this).setTitle("用户管理")
            .setView(ScrollView(this).apply { addView(padded(muted("点选用户可修改其密码和角色"), listBox, usernameEdit, passwordEdit, roles, save)) })
            .setNegativeButton("关闭", null).show().fixIme()
        showUsersDialogLoadUsers(listBox, this, usernameEdit, roleSel, passwordEdit, btnCashier, btnAdmin)
    }

    private fun showDiagnosticsDialog() {
        AlertDialog.Builder(this).setTitle("扫码诊断")
            .setMessage("诊断: ${if (diagnostics.enabled) "已开启" else "已关闭"}\n上传: ${diagnostics.lastStatus}\n设备: ${diagnostics.deviceId}")
            .setPositiveButton(if (diagnostics.enabled) "关闭诊断" else "开启诊断") { _, _ -> diagnostics.setEnabled(!diagnostics.enabled) }
            .setNeutralButton("立即上传") { _, _ -> diagnostics.uploadNow() }
            .setNegativeButton("关闭", null).show()
    }

    /**
     * Static handlers that take all their state as parameters, for the product, checkout and user
     * dialogs.
     */
    companion object {
        @JvmStatic
        fun showUsersDialogLoadUsers(listBox: LinearLayout, activity: MainActivity, usernameEdit: EditText, roleSel: Ref.ObjectRef<String>,
                                     passwordEdit: EditText, btnCashier: Button, btnAdmin: Button) {
            Api.request("GET", "/api/users", null, ShowUsersDialogLoadUsers(listBox, activity, usernameEdit, roleSel, passwordEdit, btnCashier, btnAdmin))
        }

        /**
         * Any role value other than admin highlights the cashier button.
         */
        @JvmStatic
        fun showUsersDialogRefreshRoleBtns(btnCashier: Button, btnAdmin: Button, roleSel: Ref.ObjectRef<String>, activity: MainActivity) {
            activity.styleButton(btnCashier, if (roleSel.element == "admin") BtnStyle.NORMAL else BtnStyle.PRIMARY)
            activity.styleButton(btnAdmin, if (roleSel.element == "admin") BtnStyle.PRIMARY else BtnStyle.NORMAL)
        }

        /** Fills the name only while the cashier hasn't typed one since the lookup began, then moves on to the price. */
        @JvmStatic
        fun fillRecognizedName(etName: EditText, etBarcode: EditText, etPrice: EditText, name: String, nameBeforeLookup: String) {
            // E.g. an empty name when the lookup began but 'Cola' typed since: the typed name
            // stays.
            if (etName.text.toString() != nameBeforeLookup) return
            etName.setText(name)
            // The keyboard moves on to the price only while focus is still on the barcode or name.
            if (etBarcode.hasFocus() || etName.hasFocus()) etPrice.showKeyboard()
        }

        /** Keeps the product dialog open on a bad field; a good one is saved as a new or an updated product. */
        @JvmStatic
        fun handleDialogShow(dlg: Ref.ObjectRef<AlertDialog?>, autoAddToCart: Boolean, activity: MainActivity, etBarcode: EditText, etName: EditText,
                             etPrice: EditText, etStock: EditText, etCost: EditText, etLow: EditText, product: Product?,
                             box: LinearLayout, more: LinearLayout, autoAddToPurchase: Boolean, dialog: DialogInterface) {
            val alert = dialog as AlertDialog
            // The keyboard goes to the first empty field among barcode and name, else to the
            // price.
            alert.fixIme(if (etBarcode.text.isEmpty()) etBarcode else if (etName.text.isEmpty()) etName else etPrice)
            // Replaces the default positive click, so a refused field keeps the dialog open.
            alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { button ->
                fun refuse(field: EditText, message: String) {
                    // A refused cost or threshold field is revealed, since it may be folded away.
                    if (field === etCost || field === etLow) more.visibility = View.VISIBLE
                    field.error = message; activity.toast(message)
                }
                val name = etName.text.toString().trim()
                val price = parseMoneyInput(etPrice.text.toString())
                // Blank stock and threshold mean 0 and a blank cost means 0; stock '1.5' or 'abc'
                // parses to null and is refused.
                val stock = etStock.text.toString().trim().ifEmpty { "0" }.toIntOrNull()
                val cost = parseMoneyInput(etCost.text.toString().ifBlank { "0" })
                val low = etLow.text.toString().trim().ifEmpty { "0" }.toIntOrNull()
                // Checked in field order; only the first failing field is refused.
                when {
                    name.isEmpty() -> return@setOnClickListener refuse(etName, "请输入商品名称")
                    price == null -> return@setOnClickListener refuse(etPrice, "请输入正确的售价")
                    stock == null -> return@setOnClickListener refuse(etStock, "请输入正确的库存")
                    cost == null -> return@setOnClickListener refuse(etCost, "请输入正确的进价")
                    low == null -> return@setOnClickListener refuse(etLow, "请输入正确的低库存提醒数量")
                }
                val barcode = etBarcode.text.toString().trim()
                val body = JSONObject().put("name", name).put("barcode", barcode).put("price", price).put("stock", stock)
                    .put("cost_price", cost).put("low_stock", low)
                activity.debugEvent("product_save", JSONObject().put("barcode", barcode).put("new", product == null), box)
                // Disabled so a second tap can't send a duplicate save.
                button.isEnabled = false
                if (product == null) {
                    Api.request("POST", "/api/products", body, ShowProductDialogAddCallback(dlg, activity, autoAddToCart, autoAddToPurchase, barcode))
                } else {
                    Api.request("POST", "/api/products/update", body.put("id", product.id), ShowProductDialogUpdateCallback(dlg, activity))
                }
            }
        }

        /** The cash confirm button: refuses a received amount below the payable, else submits the order. */
        @JvmStatic
        fun handleItemClick(paying: Ref.BooleanRef, activity: MainActivity, payMethod: Ref.ObjectRef<String?>, etReceived: EditText,
                            cartItemsJson: JSONArray, memberId: Ref.ObjectRef<Int?>, discount: Ref.DoubleRef, requestId: Ref.ObjectRef<String?>,
                            total: Double, box: LinearLayout, dlg: Ref.ObjectRef<AlertDialog?>, view: View) {
            // A payment already out ignores the tap.
            if (paying.element) return
            // Code methods pay by scanning, not by this button.
            if (payMethod.element != "cash") { activity.toast("请扫描顾客付款码"); return }
            val received = parseMoneyInput(etReceived.text.toString())
            if (received == null) { activity.toast("请输入正确的实收金额"); return }
            // Total less discount, floored at 0 and rounded to cents: 25.50 with a discount of 30
            // gives 0.00.
            val payable = checkoutPayable(total, discount)
            // The 0.001 absorbs double rounding: payable 17.55 accepts 17.549999, while 17.50 is
            // refused as 0.05 short.
            if (received + 0.001 < payable) { activity.toast("实收金额不足，还差 ${activity.money(payable - received)}"); return }
            paying.element = true
            // The id is made on the first submit and reused on later ones in this dialog until a
            // refusal clears it.
            val body = JSONObject().put("request_id", requestId.element ?: UUID.randomUUID().toString().also { requestId.element = it })
                .put("items", cartItemsJson).put("discount", discount.element).put("received", received)
                .put("pay_method", "cash").put("member_id", memberId.element ?: JSONObject.NULL)
            // Locks the cart before the request leaves.
            activity.markCheckoutPending(body)
            Api.request("POST", "/api/checkout", body, CheckoutResultCallback(paying, box, dlg, activity, requestId))
        }

        /** A pay-method tag: cash shows the received box, a code method its scan prompt. */
        @JvmStatic
        fun handleTagClick(payMethod: Ref.ObjectRef<String?>, method: String, etReceived: EditText, tags: List<Button>, cashBox: LinearLayout,
                           qrBox: LinearLayout, qrStatus: TextView, payableText: TextView, activity: MainActivity, icon: ImageView, view: View) {
            payMethod.element = method
            // Compared by identity with the tapped view, so exactly one tag is highlighted.
            tags.forEach { activity.styleButton(it, if (it === view) BtnStyle.PRIMARY else BtnStyle.NORMAL) }
            val cash = method == "cash"
            cashBox.visibility = if (cash) View.VISIBLE else View.GONE
            qrBox.visibility = if (cash) View.GONE else View.VISIBLE
            payableText.setTextColor(if (cash) CLR_TEXT else CLR_PRIMARY)
            // Cash moves the keyboard to the received field and needs no scan prompt.
            if (cash) { etReceived.showKeyboard(); return }
            qrStatus.text = "请扫描顾客${activity.payMethodLabel(method)}付款码"
            // A plain rounded square: green for wechat, blue for any other code method.
            icon.setImageDrawable(GradientDrawable().apply {
                setColor(if (method == "wechat") CLR_SUCCESS else CLR_PRIMARY); cornerRadius = activity.dp(12).toFloat()
            })
            // The box takes focus so the scanner's keys reach the dialog's root
            qrBox.requestFocus()
        }

        @JvmStatic
        fun fillExactReceived(fillingReceived: Ref.BooleanRef, etReceived: EditText, receivedIsDefault: Ref.BooleanRef,
                                                   total: Double, discount: Ref.DoubleRef) {
            // The flag frames setText because the received watcher fires synchronously inside it.
            fillingReceived.element = true
            etReceived.setText(amountText(checkoutPayable(total, discount)))
            fillingReceived.element = false
            // Marks the received amount as the auto value again, e.g. after a tap on the exact
            // button.
            receivedIsDefault.element = true
        }

        @JvmStatic
        fun startMicropay(paying: Ref.BooleanRef, activity: MainActivity, cartItemsJson: JSONArray, discount: Ref.DoubleRef,
                                               memberId: Ref.ObjectRef<Int?>, requestId: Ref.ObjectRef<String?>, qrStatus: TextView,
                                               box: LinearLayout, dlg: Ref.ObjectRef<AlertDialog?>, code: String) {
            // A payment already out drops the scan.
            if (paying.element) return
            paying.element = true
            // A null from paymentMethodForCode falls back to 'cash', which here only affects the
            // status text and the diagnostic event.
            val method = paymentMethodForCode(code) ?: "cash"
            qrStatus.text = "正在${activity.payMethodLabel(method)}收款，请稍候…"
            activity.debugEvent("micropay_start", JSONObject().put("method", method), box)
            // Same request-id rule as cash; auth_code carries the scanned code, and neither
            // pay_method nor a received amount is sent.
            val body = JSONObject().put("request_id", requestId.element ?: UUID.randomUUID().toString().also { requestId.element = it })
                .put("items", cartItemsJson).put("discount", discount.element)
                .put("member_id", memberId.element ?: JSONObject.NULL).put("auth_code", code)
            activity.markCheckoutPending(body)
            Api.request("POST", "/api/micropay", body, CheckoutMicropayCallback(paying, box, dlg, activity, requestId))
        }

        /**
         * A server's refusal means no order was made: the pending mark goes and a new request id will be
         * used. With no answer at all the result stays pending for recovery.
         */
        @JvmStatic
        fun onPaymentResult(paying: Ref.BooleanRef, box: LinearLayout, dlg: Ref.ObjectRef<AlertDialog?>, activity: MainActivity,
                                                 requestId: Ref.ObjectRef<String?>, result: Result<JSONObject?>) {
            // Cleared on any answer, so the cashier can pay again after a refusal.
            paying.element = false
            activity.debugEvent("payment_result", JSONObject().put("ok", result.isSuccess), box)
            result.onSuccess { d ->
                dlg.element?.dismiss()
                // The order object in the answer drives the toast, speech and receipt.
                activity.completeCheckout(d!!.getJSONObject("order"))
            }
            result.onFailure { e ->
                if (e is ApiException) {
                    activity.prefs.edit().remove("pending_checkout").apply()
                    requestId.element = null
                    // Redraws to drop the locked prefix from the total.
                    activity.refreshCart()
                    activity.handleError(e, "收款失败")
                } else {
                    // With no answer the dialog closes but the marker stays; the next checkout tap
                    // then queries the result.
                    dlg.element?.dismiss()
                    // Redraws so the total shows the locked prefix.
                    activity.refreshCart()
                    activity.toast("网络异常，收款结果待确认，请恢复网络后再点结账查询")
                }
            }
        }
    }
}
