/*
 * Robolectric tests of the back-office tabs: purchasing, stocktaking, order refunds, reports and
 * shift handover, each checked against the StandIn server's JSON state. The sell helper creates
 * sales straight through the server's checkout and micropay endpoints, so a tab opened afterwards
 * with open must load and total them. Request ids t1, t2, … come from a per-instance counter, and
 * product takes entry id - 1, so it relies on the products array being ordered by id.
 */
package com.syretra.pos

import android.app.AlertDialog
import android.view.ViewGroup
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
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
class BackOfficeTest {
    @Before fun server() = StandIn.start()
    @After fun stop() = StandIn.stop()

    private fun MainActivity.all(text: String) = shown().filter { it.text.toString() == text }
    private fun MainActivity.line(prefix: String) = shown().map { it.text.toString() }.firstOrNull { it.startsWith(prefix) }
    /**
     * The value is the second child of the label's parent row, so each label must share a row with
     * its value.
     */
    private fun MainActivity.value(label: String) = ((find(label).parent as ViewGroup).getChildAt(1) as TextView).text.toString()
    private fun product(id: Int) = StandIn.get("/api/products").getJSONArray("products").getJSONObject(id - 1)
    private fun message() = shadowOf(latestDialog()).message.toString()
    /**
     * JUnit creates a fresh instance per test, so request ids restart at t1 in each test and stay
     * distinct within it.
     */
    private var requests = 0
    private fun sell(id: Int, qty: Int, price: Double, code: String? = null) {
        val body = JSONObject().put("request_id", "t${++requests}").put("discount", 0)
            .put("items", JSONArray().put(JSONObject().put("product_id", id).put("name", "").put("qty", qty).put("price", price)))
        // Cash sales send 100 received; with a code the sale goes to micropay and sends no pay
        // method.
        if (code == null) StandIn.call("POST", "/api/checkout", body.put("received", 100).put("pay_method", "cash"))
        else StandIn.call("POST", "/api/micropay", body.put("auth_code", code))
    }
    private fun open(tab: String) = startApp().get().apply { login(); tap(tab) }

    @Test fun purchaseRaisesStockAndClearsTheList() {
        val app = open("进货")
        app.tap("确认入库")
        assertTrue(ShadowToast.showedToast("进货单为空"))
        app.scan("6930001000010"); app.scan("6930001000027")
        // Wait until both rows exist before using row buttons by index.
        idleUntil { app.all("+").size == 2 }
        app.all("-")[0].performClick()
        app.all("+")[1].performClick(); app.all("+")[1].performClick()
        app.scan("6930001000010")
        // The third child of each minus button's row shows the quantity. The expected 2 for the
        // first row means the minus tap at 1 left it at 1 before the second scan added one; the
        // second row went from 1 to 3 by two plus taps.
        idleUntil { app.all("-").map { ((it.parent as ViewGroup).getChildAt(2) as TextView).text.toString() } == listOf("2", "3") }
        app.shown().filter { it.hint == "进价" }.zip(listOf("1.5", "2.8")).forEach { (f, v) -> f.text = v }
        // With the typed cost prices: 2 × 1.50 + 3 × 2.80 = 3.00 + 8.40 = 11.40.
        assertEquals("共 2 种 · 合计 ¥11.40", app.line("共 "))
        app.tap("确认入库")
        app.tap("入库")
        idleUntil { app.has("进货单为空，请扫码或搜索添加商品") }
        // Stock rises by the purchased quantities: 48 + 2 = 50 and 30 + 3 = 33.
        assertEquals(listOf(50, 33), (1..2).map { product(it).getInt("stock") })
        assertEquals(listOf(1.5, 2.8), (1..2).map { product(it).getDouble("cost_price") })
        assertEquals(2, StandIn.get("/api/purchases").getJSONArray("purchases").length())
    }

    @Test fun stocktakeShowsDifferencesAndSetsStock() {
        val app = open("盘点")
        app.scan("6930001000034"); app.scan("6930001000041")
        idleUntil { app.all("移除").size == 2 }
        app.shown().filter { it.hint == "实盘数量" }.zip(listOf("3", "20")).forEach { (f, v) -> f.text = v }
        app.tap("完成盘点")
        // Only the milk differs, counted 20 against 24, so one difference of -4 is listed; the
        // other count matches its stock.
        assertEquals("共盘点 2 种，差异 1 种:\n纯牛奶 250毫升: 24 → 20(-4)", message())
        app.tap("提交")
        idleUntil { app.has("盘点单为空，请扫码或搜索添加商品") }
        assertTrue(ShadowToast.showedToast("盘点完成,1 种商品库存已校准"))
        assertEquals(listOf(3, 20), (3..4).map { product(it).getInt("stock") })
        app.tap("完成盘点")
        assertTrue(ShadowToast.showedToast("盘点单为空"))
    }

    @Test fun ordersListAndRefundRestoresStock() {
        // Order #1 is cash, 2 × 2.00 with 100 received, so change is 96.00; order #2 is 4.50 paid
        // by code.
        sell(1, 2, 2.0); sell(2, 1, 4.5, "134567890123456789")
        val app = open("订单")
        idleUntil { app.line("单号 #2") != null }
        assertNotNull(app.line("合计: ¥4.50   实收: ¥4.50   找零: ¥0.00   微信"))
        assertNotNull(app.line("合计: ¥4.00   实收: ¥100.00   找零: ¥96.00   现金"))
        // Orders are listed newest first, so the second refund button belongs to order #1.
        app.all("退款")[1].performClick()
        assertTrue(message().startsWith("订单 #1，应退 ¥4.00。"))
        // Cancelling leaves stock at 48 - 2 = 46.
        press(AlertDialog.BUTTON_NEGATIVE)
        assertEquals(46, product(1).getInt("stock"))
        app.all("退款")[1].performClick()
        press(AlertDialog.BUTTON_POSITIVE)
        idleUntil { app.has("已退") }
        assertTrue(app.line("单号 #1")!!.endsWith("[已退款]"))
        assertFalse(app.find("已退").isEnabled)
        // Confirming restores the 2 units to 48; the server's list is also newest first, so index
        // 1 is order #1.
        assertEquals(48, product(1).getInt("stock"))
        assertTrue(StandIn.get("/api/orders").getJSONArray("orders").getJSONObject(1).getBoolean("refunded"))
    }

    @Test fun reportsMatchOrdersPurchasesAndUnsoldProducts() {
        // Sales of 4.00, 4.50 and 3.50 with order 3 refunded leave 4.00 + 4.50 = 8.50 over 2
        // orders; the purchase of 2 at 8.00 makes the 16.00 purchase line.
        sell(1, 2, 2.0); sell(2, 1, 4.5, "284567890123456789"); sell(4, 1, 3.5)
        StandIn.call("POST", "/api/orders/refund", JSONObject().put("order_id", 3).put("funds_returned", true))
        StandIn.call("POST", "/api/purchases", JSONObject().put("items", JSONArray().put(JSONObject().put("product_id", 5).put("qty", 2).put("cost_price", 8))))
        val app = open("报表")
        idleUntil { app.line("积压商品 ") != null && app.has("今日销售额") && app.line("抽纸") != null }
        assertEquals(listOf("¥8.50", "¥3.10", "2 单", "¥3.10", "¥8.50", "¥3.10", "2 单"),
            listOf("今日销售额", "今日利润", "今日单数", "本月利润", "累计销售额", "累计毛利", "累计单数").map { app.value(it) })
        assertTrue(app.has("原味薯片 70克   库存: 3 / 阈值: 5"))
        assertNotNull(app.line("抽纸 三包装 x2 @ ¥8.00 = ¥16.00   "))
        assertEquals("积压商品 3 种 · 库存占压资金 ¥183.10(30天未售出为积压)", app.line("积压商品 "))
        // The milk from the refunded order counts as never sold, with its stock back at 24; water,
        // sold in order 1, is absent from the unsold list.
        assertTrue(app.has("纯牛奶 250毫升   库存: 24   占压: ¥57.60   从未售出"))
        assertNull(app.line("矿泉水"))
    }

    @Test fun shiftOpenSellCancelAndClose() {
        val app = open("交班")
        idleUntil { app.has("未开班") }
        app.tap("开班")
        app.type("备用金", "100")
        press(AlertDialog.BUTTON_POSITIVE)
        idleUntil { app.has("已开班") }
        // Sells 3 × 2.00 cash, 4.50 by code and 1 × 2.00 cash, then refunds order 3 with funds
        // returned.
        sell(1, 3, 2.0); sell(2, 1, 4.5, "134567890123456789"); sell(1, 1, 2.0)
        StandIn.call("POST", "/api/orders/refund", JSONObject().put("order_id", 3).put("funds_returned", true))
        app.tap("刷新")
        idleUntil { app.value("本班单数") == "2 单" }
        // Net 6.00 + 4.50 = 10.50 and the count of 2 both leave out the refunded order; cash
        // received 6.00 + 2.00 = 8.00 still includes it; expected cash is 100 + 8.00 - 2.00 =
        // 106.00.
        assertEquals(listOf("¥100.00", "¥10.50", "¥2.00", "¥106.00", "¥8.00"), listOf("备用金", "本班净额", "本班退款", "现金应有", "现金收款").map { app.value(it) })
        app.tap("结班")
        // Cancelling the close must keep the server's current shift open.
        press(AlertDialog.BUTTON_NEGATIVE)
        assertFalse(StandIn.get("/api/shift").isNull("current"))
        assertTrue(app.has("已开班"))
        app.tap("结班")
        press(AlertDialog.BUTTON_POSITIVE)
        idleUntil { app.has("未开班") }
        assertEquals("本班单数: 2 单\n本班总额: ¥10.50\n现金收款: ¥8.00\n微信收款: ¥4.50\n支付宝收款: ¥0.00\n备用金: ¥100.00\n" +
            "本班退款: ¥2.00\n现金应有额(备用金+现金收款-现金退款): ¥106.00", message().trim())
        // The history row begins with the shift's opened_at from the server and ends with the same
        // count, total and expected cash.
        assertTrue(app.line("${StandIn.get("/api/shift").getJSONArray("shifts").getJSONObject(0).getString("opened_at")} → ")!!.endsWith("单数 2 · 总额 ¥10.50 · 现金应有 ¥106.00"))
    }
}
