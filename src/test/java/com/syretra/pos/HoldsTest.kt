/*
 * Robolectric tests of MainActivity's holds: 挂单 parks the open cart on the StandIn server, and 取单
 * lists holds to take back or delete. Helpers find a dialog row by its text, then a button among
 * that row's own views, seed holds by posting straight to /api/holds, and read back what the
 * server stored. Each test logs in, scans or taps, then polls with idleUntil, because requests
 * answer off the main thread and the screen changes only once the main looper runs.
 */
package com.syretra.pos

import android.app.AlertDialog
import android.view.View
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class HoldsTest {
    @Before fun server() = StandIn.start()
    @After fun stop() = StandIn.stop()

    /**
     * Throws if no shown TextView contains part, so callers poll it through runCatching until the
     * list has loaded.
     */
    private fun AlertDialog.row(part: String): TextView =
        window!!.decorView.all().filterIsInstance<TextView>().first { it.isShown && it.text.contains(part) }
    /**
     * Searches only the row's parent, so the button found belongs to that hold and not to another
     * row or the toolbar.
     */
    private fun TextView.button(label: String) = (parent as View).all().filterIsInstance<TextView>().first { it.text == label }
    private fun serverHolds() = StandIn.get("/api/holds").getJSONArray("holds")
    /**
     * One item, 2 × ¥2.00, so this hold's row reads 1 种 · ¥4.00.
     */
    private fun hold(name: String) = StandIn.call("POST", "/api/holds", JSONObject().put("name", name).put("items", JSONArray()
        .put(JSONObject().put("product_id", 1).put("name", "矿泉水 550毫升").put("barcode", "6930001000010").put("price", 2.0).put("qty", 2))))
    private fun MainActivity.openHolds(part: String): AlertDialog {
        tap("取单"); return latestDialog().also { d -> idleUntil { runCatching { d.row(part) }.isSuccess } }
    }
    /**
     * qty is the cart's running total of units, so scanning one code twice waits for 1, then 2.
     */
    private fun MainActivity.scanInto(code: String, qty: Int) { scan(code); idleUntil { cart.sumOf { it.qty } == qty } }

    @Test fun twoCartsHeldShowInTheListWithCountAndTotal() {
        val app = startApp().get()
        app.login()
        // Two waters at ¥2.00 plus one 6930001000027 make 2 种 and ¥8.50 in the first hold's row.
        app.scanInto("6930001000010", 1); app.scanInto("6930001000010", 2); app.scanInto("6930001000027", 3)
        app.tap("挂单"); app.type("挂单名称(可选)", "张三"); press(AlertDialog.BUTTON_POSITIVE)
        idleUntil { app.has("购物车为空，请扫码或点选商品") }
        app.scanInto("6930001000041", 1)
        app.tap("挂单"); press(AlertDialog.BUTTON_POSITIVE)
        idleUntil { app.cart.isEmpty() && !app.cartLocked() }
        // The second hold was saved without a name, so its row text starts with the separator
        // spaces.
        val list = app.openHolds("   1 种 · ¥3.50   ")
        assertTrue(list.row("张三   2 种 · ¥8.50   ").isShown)
    }

    @Test fun takingAHoldBackHoldsTheOpenCartInItsPlace() {
        hold("A")
        val app = startApp().get()
        app.login()
        app.scanInto("6930001000027", 1)
        val list = app.openHolds("A   1 种 · ¥4.00")
        list.row("A   ").button("取单").performClick()
        idleUntil { !list.isShowing }
        assertEquals(listOf("矿泉水 550毫升" to 2), app.cart.map { it.name to it.qty })
        // Hold A is gone, and the one hold left is the open cart, named with the 换单 prefix and
        // holding product 2, the code scanned before.
        val swapped = serverHolds().getJSONObject(0)
        assertEquals(1, serverHolds().length())
        assertTrue(swapped.getString("name").startsWith("换单 "))
        assertEquals(2, swapped.getJSONArray("items").getJSONObject(0).getInt("product_id"))
    }

    @Test fun deletingAHoldAsksFirst() {
        hold("B")
        val app = startApp().get()
        app.login()
        val list = app.openHolds("B   ")
        list.row("B   ").button("删除").performClick()
        assertEquals("确定删除「B」吗?", shadowOf(latestDialog()).message)
        press(AlertDialog.BUTTON_NEGATIVE)
        assertEquals(1, serverHolds().length())
        list.row("B   ").button("删除").performClick()
        press(AlertDialog.BUTTON_POSITIVE)
        idleUntil { runCatching { list.row("暂无挂单") }.isSuccess }
        assertEquals(0, serverHolds().length())
    }

    @Test fun aHoldWhoseAnswerWasLostStaysPendingUntilResent() {
        val app = startApp().get()
        app.login()
        app.scanInto("6930001000010", 1)
        // Nothing listens on port 1, so the hold request fails and its result stays pending.
        System.setProperty("pos.base_url", "http://127.0.0.1:1")
        app.tap("挂单"); press(AlertDialog.BUTTON_POSITIVE)
        idleUntil { ShadowToast.getTextOfLatestToast().orEmpty().startsWith("挂单操作失败") }
        System.setProperty("pos.base_url", StandIn.url)
        app.scan("6930001000027")
        // While a hold is pending, a scan is refused and the cart keeps its one line.
        idleUntil { ShadowToast.getTextOfLatestToast() == "上一笔操作结果待确认，请先点结账或挂单核实" }
        assertEquals(1, app.cart.size)
        // The request did reach the server; only its answer was lost
        StandIn.call("POST", "/api/holds", JSONObject(app.prefs.getString("pending_hold", null)!!).getJSONObject("body"))
        // Tapping 挂单 again checks the pending hold without a dialog; the server still has exactly
        // one hold, so the check adds no duplicate.
        app.tap("挂单")
        idleUntil { app.cart.isEmpty() && !app.cartLocked() }
        assertEquals(1, serverHolds().length())
    }
}
