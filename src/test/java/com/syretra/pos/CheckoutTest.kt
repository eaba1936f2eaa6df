/*
 * Robolectric tests of checkout: cash with a discount and a Bluetooth receipt, payment-code scans
 * for two wallets, registering a member during checkout, and checkouts whose result is lost on the
 * network. The failure cases redirect the app by changing the pos.base_url system property, first
 * to a port with nothing listening, then to answerDropper, which lets the server take the order
 * but never delivers its reply. Each case then restores the StandIn url and checks that the cart
 * unlocks or the pending order is recovered without a second one.
 */
package com.syretra.pos

import android.Manifest
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import java.io.ByteArrayOutputStream
import java.net.ServerSocket
import java.net.Socket
import java.util.UUID
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class CheckoutTest {
    @Before fun server() = StandIn.start()
    @After fun stop() = StandIn.stop()

    private val water = "6930001000010"
    private fun orders() = StandIn.get("/api/orders").getJSONArray("orders")
    /** True once [text] was shown, whatever toasts (speech feedback, say) came after it. */
    private fun toasted(text: String) = ShadowToast.showedToast(text)

    /** Scans [codes] on the cashier tab and waits for the cart to show [total]. */
    private fun MainActivity.fill(total: String, vararg codes: String) {
        codes.forEach { scan(it) }
        idleUntil { has("合计: ¥$total   共 ${codes.size} 件") }
    }

    @Test fun cashWithDiscountReducesStockAndPrintsGbkReceipt() {
        // The printer is a bonded device on an enabled default adapter, with the connect
        // permission granted so the app can list it; the first dialog item picks it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")
        shadowOf(BluetoothAdapter.getDefaultAdapter()).run { setEnabled(true); setBondedDevices(setOf(printer)) }
        val app = startApp().get()
        app.login()
        app.tap("打印机")
        shadowOf(latestDialog()).clickOnItem(0)
        app.fill("8.50", water, water, "6930001000027")
        app.tap("结账")
        app.type("优惠金额", "1.5")
        // 8.50 - 1.50 = 7.00, and the received field is prefilled with the payable.
        assertTrue(app.has("应付: ¥7.00"))
        assertEquals("7.00", app.field("实收金额").text.toString())
        app.type("实收金额", "5")
        assertTrue(app.has("还差: ¥2.00"))
        app.tap("确认收款")
        assertTrue(toasted("实收金额不足，还差 ¥2.00"))
        app.tap("50")
        // After 5 is refused as 2.00 short, tapping 50 sets the received amount: 50 - 7 = 43.00
        // change.
        assertTrue(app.has("找零: ¥43.00"))
        app.tap("确认收款")
        idleUntil { app.has("合计: ¥0.00   共 0 件") }
        assertTrue(toasted("收款成功 ¥7.00，找零 ¥43.00"))
        val o = orders().getJSONObject(0)
        assertEquals(1, orders().length())
        assertEquals(listOf(8.5, 1.5, 7.0, 50.0, 43.0), listOf("total", "discount", "payable", "received", "change").map(o::getDouble))
        assertEquals("cash 2", o.getString("pay_method") + " " + o.getJSONArray("items").length())
        val stock = StandIn.get("/api/products").getJSONArray("products")
        // Stock falls by the sold quantities: 48 - 2 = 46 and 30 - 1 = 29.
        assertEquals(listOf(46, 29), (0..1).map { stock.getJSONObject(it).getInt("stock") })
        val sink = shadowOf(printer.createRfcommSocketToServiceRecord(UUID.randomUUID())).outputStreamSink
        idleUntil { sink.available() > 0 }
        val bytes = ByteArrayOutputStream()
        // Reads the printer sink one byte at a time until the GBK text ends with the receipt's
        // closing control sequence, so the loop blocks until the whole receipt is written.
        while (!bytes.toString("GBK").endsWith("\u001dV\u0001")) bytes.write(sink.read())
        val receipt = bytes.toString("GBK")
        assertTrue(receipt.startsWith("\u001b@\u001ba\u0001\u001d!\u0011购物小票"))
        for (line in listOf("单号: ${o.getInt("id")}", "收银员: admin", "矿泉水 550毫升\n  ￥2.00 x 2 = 4.00", "红烧牛肉面\n  ￥4.50 x 1 = 4.50",
            "合计: 8.50", "优惠: 1.50", "应付: 7.00", "支付方式: 现金", "实收: 50.00", "找零: 43.00")) assertTrue(line, line in receipt)
    }

    @Test fun scannedWechatAndAlipayCodesPayByCodeAndJunkIsIgnored() {
        val app = startApp().get()
        app.login()
        for ((tag, code, method) in listOf(Triple("微信", "134567890123456789", "wechat"), Triple("支付宝", "2876543210987654321", "alipay"))) {
            app.fill("2.00", water)
            app.tap("结账")
            // A payment code scanned before a wallet is chosen does not start payment; the cart
            // stays unlocked.
            app.scan(code)
            assertFalse(app.cartLocked())
            app.tap(tag)
            assertTrue(app.has("请扫描顾客${tag}付款码"))
            // While the wallet code is awaited, a product barcode is ignored.
            app.scan(water)
            assertTrue(app.has("请扫描顾客${tag}付款码") && !app.cartLocked())
            // The wallet code pays the exact payable, so received is 2.0 and change 0.0; each
            // round empties the cart for the next.
            app.scan(code)
            idleUntil { app.has("合计: ¥0.00   共 0 件") }
            val o = orders().getJSONObject(0)
            assertEquals("$method 2.0 0.0", "${o.getString("pay_method")} ${o.getDouble("received")} ${o.getDouble("change")}")
        }
        assertEquals(2, orders().length())
    }

    @Test fun unknownPhoneRegistersMemberWhoIsAttachedToTheOrder() {
        val app = startApp().get()
        app.login()
        app.fill("2.00", water)
        app.tap("结账")
        val checkout = latestDialog()
        app.type("会员手机号(可选)", "13800000000")
        // An unknown phone opens a second dialog for registering the member.
        app.tap("查询会员")
        idleUntil { latestDialog() !== checkout }
        app.type("会员姓名(可选)", "张三")
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Makes the checkout dialog the latest again so the following tap finds its confirm
        // button.
        ShadowDialog.setLatestDialog(shadowOf(checkout))
        idleUntil { app.has("会员: 张三(13800000000)   积分: 0") }
        app.tap("确认收款")
        idleUntil { orders().length() == 1 }
        assertEquals("13800000000", orders().getJSONObject(0).getString("member_phone"))
        // The 2.00 order leaves the new member with 2 points.
        assertEquals(2, StandIn.get("/api/members/lookup?phone=13800000000").getJSONObject("member").getInt("points"))
    }

    @Test fun checkoutNeverTakenIsReleasedAndARefusalUnlocksTheCart() {
        val app = startApp().get()
        app.login()
        app.fill("2.00", water)
        app.tap("结账")
        // Binding port 0 and closing it at once yields a local port with nothing listening, so the
        // payment cannot connect and its result is pending.
        System.setProperty("pos.base_url", "http://127.0.0.1:" + ServerSocket(0).use { it.localPort })
        app.tap("确认收款")
        idleUntil { toasted("网络异常，收款结果待确认，请恢复网络后再点结账查询") }
        System.setProperty("pos.base_url", StandIn.url)
        app.tap("结账")
        // With the server back, the check finds no order and unlocks the cart.
        idleUntil { toasted("上一笔结账未成交，可重新结账") }
        assertFalse(app.cartLocked())
        // Deleting product 1 makes the server refuse the next payment; the cart unlocks, the
        // checkout dialog stays open and no order exists.
        StandIn.call("POST", "/api/products/delete", JSONObject().put("id", 1))
        app.tap("结账")
        app.tap("确认收款")
        idleUntil { toasted("收款失败: 商品不存在") }
        assertTrue(!app.cartLocked() && latestDialog().isShowing && orders().length() == 0)
    }

    /** A stand-in for a network that delivers requests to the server but drops every answer. */
    private fun answerDropper() = ServerSocket(0).also { proxy ->
        thread(isDaemon = true) {
            while (true) {
                // accept throws once the proxy is closed, which ends the loop.
                val client = runCatching { proxy.accept() }.getOrNull() ?: break
                // Each client gets its own connection to the StandIn port; a daemon thread copies
                // the request across.
                val server = Socket("127.0.0.1", StandIn.port)
                thread(isDaemon = true) { runCatching { client.getInputStream().copyTo(server.getOutputStream()) } }
                // Blocking until the first reply byte means the server has handled the request;
                // both sockets are then closed, so the client gets no answer.
                server.getInputStream().read()
                client.close(); server.close()
            }
        }
    }

    @Test fun lostAnswerStaysPendingAcrossRestartAndIsRecoveredWithoutSecondOrder() {
        val first = startApp()
        first.get().login()
        first.get().fill("2.00", water)
        first.get().tap("结账")
        val proxy = answerDropper()
        // Through the dropper the server records an order while the app sees only a network error.
        System.setProperty("pos.base_url", "http://127.0.0.1:${proxy.localPort}")
        first.get().tap("确认收款")
        idleUntil { toasted("网络异常，收款结果待确认，请恢复网络后再点结账查询") }
        assertEquals(1, orders().length())
        proxy.close()
        // The closed proxy is still the base url after restart, so the first checkout there stays
        // pending.
        first.pause().stop().destroy()
        val app = startApp().get()
        // The restarted app restores the pending cart with its pending mark.
        assertTrue(app.has("结果待确认 · 合计: ¥2.00   共 1 件"))
        app.tap("结账")
        idleUntil { toasted("结果待确认，请恢复网络后再点结账查询") }
        app.tap("退出")
        // A different account is refused while a result is pending.
        app.type("用户名", "bob"); app.type("密码", "x"); app.tap("登录")
        assertTrue(toasted("请使用上一笔操作的账号重新登录并核实结果"))
        System.setProperty("pos.base_url", StandIn.url)
        app.login()
        app.tap("结账")
        // Once the same account logs in with the server reachable, checkout finds the recorded
        // order and completes it; the order count stays at 1.
        idleUntil { app.has("合计: ¥0.00   共 0 件") }
        assertTrue(toasted("收款成功 ¥2.00，找零 ¥0.00"))
        assertEquals(1, orders().length())
    }
}
