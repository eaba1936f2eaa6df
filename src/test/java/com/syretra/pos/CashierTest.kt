/*
 * Robolectric tests of the cashier tab: scanning into the cart, quantity buttons, remove and clear
 * with undo, search filtering, the kept product list and codes missing from it. open waits for the
 * water row, so scans of listed products resolve at once and totals can be asserted without
 * waiting; water costs 2.00 and noodles 4.50. cartNames keeps only those two names so the cart
 * order can be compared.
 */
package com.syretra.pos

import android.app.AlertDialog
import android.widget.ListView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.json.JSONObject
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class CashierTest {
    @Before fun server() = StandIn.start()
    @After fun stop() = StandIn.stop()

    private val water = "矿泉水 550毫升   ¥2.00   库存 48"
    private val noodles = "红烧牛肉面   ¥4.50   库存 30"

    /** Logged in, with the product list loaded, so that scans of listed products are answered at once. */
    private fun open() = startApp().get().apply { login(); listed(water) }
    private fun MainActivity.listed(row: String) = idleUntil { has(row) }
    private fun MainActivity.texts() = shown().map { it.text.toString() }
    private fun MainActivity.startingWith(start: String) = texts().first { it.startsWith(start) }
    private fun MainActivity.total() = startingWith("合计: ")
    private fun MainActivity.cartNames() = texts().filter { it == "矿泉水 550毫升" || it == "红烧牛肉面" }

    @Test fun scannedCodesFillCartAndQtyButtonsChangeIt() {
        val app = open()
        app.scan("6930001000010"); app.scan("6930001000027")
        // 2.00 + 4.50 = 6.50; the next water scan raises its row to 2 instead of adding a row.
        assertEquals("合计: ¥6.50   共 2 件", app.total())
        app.scan("6930001000010")
        assertEquals("合计: ¥8.50   共 3 件", app.total())
        assertTrue(app.has("2"))
        // The plus and minus taps act on the water row, taking it from 3 to 4 and then down to 1:
        // 2.00 + 4.50 = 6.50.
        app.tap("+")
        assertEquals("合计: ¥10.50   共 4 件", app.total())
        app.tap("-"); app.tap("-"); app.tap("-")
        assertEquals("合计: ¥6.50   共 2 件", app.total())
        // Scanning on the orders tab only shows a toast, and the cart is unchanged on return.
        app.tap("订单"); app.scan("6930001000010")
        assertEquals("请在收银、商品、进货或盘点页扫码", ShadowToast.getTextOfLatestToast())
        app.tap("收银")
        assertEquals("合计: ¥6.50   共 2 件", app.total())
    }

    @Test fun removedRowAndClearedCartComeBackWithUndo() {
        val app = open()
        app.scan("6930001000010"); app.scan("6930001000027"); app.scan("6930001000027")
        // The first remove button belongs to the water row.
        app.tap("移除")
        assertEquals(listOf("红烧牛肉面"), app.cartNames())
        assertEquals("已移除 矿泉水 550毫升", app.startingWith("已移除"))
        app.tap("撤销")
        assertEquals(listOf("矿泉水 550毫升", "红烧牛肉面"), app.cartNames())
        // Undo puts water back in its former place: 2.00 + 2 × 4.50 = 11.00.
        assertEquals("合计: ¥11.00   共 3 件", app.total())
        app.tap("清空")
        assertEquals("合计: ¥0.00   共 0 件", app.total())
        app.tap("撤销")
        assertEquals("合计: ¥11.00   共 3 件", app.total())
        // The undo button is gone once the cleared cart is restored.
        assertFalse(app.has("撤销"))
    }

    @Test fun searchFiltersListAndSlowTypingIsNoScan() {
        val app = open()
        app.type("搜索商品名称/条码", "牛")
        idleUntil { app.has(noodles) && !app.has(water) }
        app.type("搜索商品名称/条码", "")
        app.listed(water)
        app.field("搜索商品名称/条码").requestFocus()
        // With 300 ms between keys the input counts as typing, not a scan: the digits stay in the
        // search field and filter the list instead of filling the cart.
        app.scan("0027", keyGapMs = 300)
        assertEquals("0027", app.field("搜索商品名称/条码").text.toString())
        idleUntil { app.has(noodles) && !app.has(water) }
        // Clicking the first filtered item adds the noodles.
        app.window.decorView.all().filterIsInstance<ListView>().first().performItemClick(null, 0, 0)
        assertEquals("合计: ¥4.50   共 1 件", app.total())
    }

    @Test fun listSurvivesRestartWithoutServer() {
        val first = startApp()
        first.get().apply { login(); listed(water) }
        first.pause().stop().destroy()
        // With the server stopped, the restarted app still shows the list it kept and resolves a
        // scan from it.
        StandIn.stop()
        val app = startApp().get()
        assertTrue(app.has(water))
        app.scan("6930001000027")
        assertEquals("合计: ¥4.50   共 1 件", app.total())
    }

    @Test fun codeMissingFromListIsAskedOfServerAndUnknownOneOpensNewProductDialog() {
        val app = open()
        // Added on the server after the list loaded, so this code is missing from the app's list.
        StandIn.call("POST", "/api/products", JSONObject("""{"name":"酸奶","barcode":"6930009999989","price":5.5,"stock":9,"cost_price":4,"low_stock":1}"""))
        app.scan("6930009999989")
        idleUntil { app.has("酸奶") }
        // A code the server does not know opens the new-product dialog with the barcode filled in.
        app.scan("6930009999996")
        idleUntil { app.has("新增商品") }
        assertEquals("6930009999996", app.field("条码").text.toString())
        app.type("商品名称", "豆浆"); app.type("售价", "3")
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { !latestDialog().isShowing }
        // 5.50 + 3.00 = 8.50 over 2 items: the new product goes straight into the cart.
        assertEquals("合计: ¥8.50   共 2 件", app.total())
    }
}
