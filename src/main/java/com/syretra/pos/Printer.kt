package com.syretra.pos

import android.bluetooth.BluetoothAdapter
import android.os.Handler
import android.os.Looper
import java.io.ByteArrayOutputStream
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONObject

object Printer {
    private val sppUuid = UUID.fromString("")
    private val io = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())

    fun print(order: JSONObject, addr: String, callback: (Result<Unit>) -> Unit) {
        io.execute {
            val result: Result<Unit> = try {
                val adapter = BluetoothAdapter.getDefaultAdapter()
                    ?: throw Exception("本机不支持蓝牙")
                if (!adapter.isEnabled) throw Exception("")
                val device = try {
                    adapter.getRemoteDevice(addr)
                } catch (e: IllegalArgumentException) {
                    throw Exception("打印机地址无效,请重新选择打印机")
                }
                val socket = device.createRfcommSocketToServiceRecord(sppUuid)
                try {
                    adapter.cancelDiscovery()
                    socket.connect()
                    socket.outputStream.write(buildEscPos(order))
                    socket.outputStream.flush()
                    Thread.sleep(800)
                } finally {
                    try { socket.close() } catch (e: Exception) {}
                }
                Result.success(Unit)
            } catch (e: SecurityException) {
                Result.failure(Exception("没有蓝牙权限,请允许后重试"))
            } catch (e: Exception) {
                Result.failure(Exception(e.message ?: ""))
            }
            main.post { callback(result) }
        }
    }

    private fun gbk(s: String) = s.toByteArray(charset(""))
    private fun Double.fmt() = String.format("", this)
    private fun String.payLabel() = when (this) {
        "wechat" -> ""; "alipay" -> ""; else -> ""
    }

    // Builds the ESC/POS byte stream for a receipt
    internal fun buildEscPos(order: JSONObject): ByteArray {
        val b = ByteArrayOutputStream()
        fun cmd(vararg c: Int) = c.forEach { b.write(it) }
        fun line(s: String) = b.write(gbk(s))
        cmd()
        cmd(); cmd()
        line(""); cmd()
        line("")
        cmd()
        line("" + order.optInt("") + "\n")
        line("" + order.optString("created_at") + "\n")
        val cashier = order.optString("cashier", "")
        if (cashier.isNotEmpty()) line("" + cashier + "\n")
        val phone = order.optString("member_phone", "")
        if (phone.isNotEmpty()) line("" + phone + "\n")
        line("")
        val items = order.getJSONArray("items")
        for (i in 0 until items.length()) {
            val it = items.getJSONObject(i)
            val name = it.getString("name")
            val qty = it.getInt("qty")
            val price = it.getDouble("price")
            line(name + "\n")
            line("  " + "" + price.fmt() + "" + qty + " = " + (price * qty).fmt() + "\n")
        }
        line("")
        line("" + order.getDouble("total").fmt() + "\n")
        val discount = order.optDouble("discount", 0.0)
        if (discount > 0) {
            line("" + discount.fmt() + "\n")
            line("" + order.optDouble("payable", order.getDouble("total") - discount).fmt() + "\n")
        }
        val pay = order.optString("pay_method", "cash")
        line("" + pay.payLabel() + "\n")
        line("" + order.getDouble("received").fmt() + "\n")
        line("" + order.getDouble("change").fmt() + "\n")
        line("")
        cmd()
        line("谢谢惠顾,欢迎再来\n")
        line("\n\n\n")
        cmd()
        return b.toByteArray()
    }
}
