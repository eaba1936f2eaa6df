/*
 * Prints receipts built from order JSON on a Bluetooth printer through an RFCOMM serial socket.
 * print hands each job to a single background thread, so jobs run one at a time. Each job
 * connects, sends the bytes from buildEscPos, closes the socket and posts the outcome to the main
 * thread. Failures, including a missing permission, become a Result.failure carrying a user-facing
 * message instead of being thrown.
 */
package com.syretra.pos

import android.bluetooth.BluetoothAdapter
import android.os.Handler
import android.os.Looper
import java.io.ByteArrayOutputStream
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONObject

object Printer {
    /**
     * This is the well-known Serial Port Profile UUID used to open the RFCOMM channel.
     */
    private val sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    private val io = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())

    /**
     * addr must be a valid Bluetooth MAC string; callback runs on the main looper on both success
     * and failure.
     */
    fun print(order: JSONObject, addr: String, callback: (Result<Unit>) -> Unit) {
        io.execute {
            val result: Result<Unit> = try {
                val adapter = BluetoothAdapter.getDefaultAdapter()
                    ?: throw Exception("本机不支持蓝牙")
                if (!adapter.isEnabled) throw Exception("蓝牙未开启,请先打开蓝牙")
                val device = try {
                    adapter.getRemoteDevice(addr)
                } catch (e: IllegalArgumentException) {
                    throw Exception("打印机地址无效,请重新选择打印机")
                }
                val socket = device.createRfcommSocketToServiceRecord(sppUuid)
                try {
                    // Any running discovery is stopped before connecting, because scanning slows
                    // RFCOMM connections.
                    adapter.cancelDiscovery()
                    socket.connect()
                    socket.outputStream.write(buildEscPos(order))
                    socket.outputStream.flush()
                    Thread.sleep(800)
                } finally {
                    // Errors from close are ignored so that they cannot replace the outcome of the
                    // write.
                    try { socket.close() } catch (e: Exception) {}
                }
                Result.success(Unit)
            } catch (e: SecurityException) {
                Result.failure(Exception("没有蓝牙权限,请允许后重试"))
            } catch (e: Exception) {
                Result.failure(Exception(e.message ?: "打印失败"))
            }
            main.post { callback(result) }
        }
    }

    private fun gbk(s: String) = s.toByteArray(charset("GBK"))
    /**
     * Formats to two decimals in the default locale, for example 3.5 becomes 3.50.
     */
    private fun Double.fmt() = String.format("%.2f", this)
    /**
     * Any value other than wechat or alipay, unknown values included, is labelled as cash.
     */
    internal fun String.payLabel() = when (this) {
        "wechat" -> "微信"; "alipay" -> "支付宝"; else -> "现金"
    }

    // Builds the ESC/POS byte stream for a receipt
    internal fun buildEscPos(order: JSONObject): ByteArray {
        val b = ByteArrayOutputStream()
        fun cmd(vararg c: Int) = c.forEach { b.write(it) }
        fun line(s: String) = b.write(gbk(s))
        // ESC @ resets the printer. ESC a sets alignment, with 1 for centre and 0 for left, and GS
        // ! 0x11 prints the title at double width and height.
        cmd(0x1B, 0x40)
        cmd(0x1B, 0x61, 1); cmd(0x1D, 0x21, 0x11)
        line("购物小票\n"); cmd(0x1D, 0x21, 0x00)
        line("--------------------------------\n")
        cmd(0x1B, 0x61, 0)
        // A missing id prints as 0, and the cashier and member lines are skipped when those fields
        // are empty.
        line("单号: " + order.optInt("id") + "\n")
        line("时间: " + order.optString("created_at") + "\n")
        val cashier = order.optString("cashier", "")
        if (cashier.isNotEmpty()) line("收银员: " + cashier + "\n")
        val phone = order.optString("member_phone", "")
        if (phone.isNotEmpty()) line("会员: " + phone + "\n")
        line("--------------------------------\n")
        // items, name, qty, price, total, received and change are required; a missing one throws
        // JSONException, which print reports as a failure.
        val items = order.getJSONArray("items")
        for (i in 0 until items.length()) {
            val it = items.getJSONObject(i)
            val name = it.getString("name")
            val qty = it.getInt("qty")
            val price = it.getDouble("price")
            line(name + "\n")
            // The line total is price times qty, for example 2.50 x 3 = 7.50.
            line("  " + "￥" + price.fmt() + " x " + qty + " = " + (price * qty).fmt() + "\n")
        }
        line("--------------------------------\n")
        line("合计: " + order.getDouble("total").fmt() + "\n")
        val discount = order.optDouble("discount", 0.0)
        if (discount > 0) {
            line("优惠: " + discount.fmt() + "\n")
            // When payable is absent it is derived as total minus discount, for example 100.00 -
            // 5.00 gives 95.00.
            line("应付: " + order.optDouble("payable", order.getDouble("total") - discount).fmt() + "\n")
        }
        val pay = order.optString("pay_method", "cash")
        line("支付方式: " + pay.payLabel() + "\n")
        line("实收: " + order.getDouble("received").fmt() + "\n")
        line("找零: " + order.getDouble("change").fmt() + "\n")
        line("--------------------------------\n")
        cmd(0x1B, 0x61, 1)
        line("谢谢惠顾,欢迎再来\n")
        // Three blank lines feed paper before GS V 1 issues the cut.
        line("\n\n\n")
        cmd(0x1D, 0x56, 0x01)
        return b.toByteArray()
    }
}
