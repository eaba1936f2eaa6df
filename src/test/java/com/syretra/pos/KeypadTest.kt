/*
 * One Robolectric test: focusing a number field in the new-product dialog shows NumericKeypad, its
 * keys edit the focused field under that field's rules, and dismissing the dialog removes the
 * keypad.
 */
package com.syretra.pos

import android.view.View
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class KeypadTest {
    @Before fun server() = StandIn.start()
    @After fun stop() = StandIn.stop()

    private fun View.key(label: String) = all().filterIsInstance<TextView>().first { it.text == label }.performClick()

    @Test fun numberFieldsTypeOnTheKeypadWhichGoesWithTheDialog() {
        val app = startApp().get()
        app.login(); app.tap("商品"); app.tap("新增商品")
        val price = app.field("售价")
        price.requestFocus(); idleUntil { NumericKeypad.visibleViewFor(price.rootView) != null }
        val keypad = NumericKeypad.visibleViewFor(price.rootView)!!
        // 1, 2, ., 5 give 12.5; the second dot is ignored, 0 makes 12.50 and ⌫ takes it off again.
        listOf("1", "2", ".", "5", ".", "0", "⌫").forEach { keypad.key(it) }
        assertEquals("12.5", price.text.toString())
        // idleUntil { true } runs the main looper once so the focus move to the next field lands.
        keypad.key("下一项"); idleUntil { true }
        val stock = app.field("库存")
        assertEquals(true, stock.hasFocus())
        // Whole numbers only: the dot does nothing on the stock field
        listOf("清空", "3", ".").forEach { keypad.key(it) }
        assertEquals("3", stock.text.toString())
        latestDialog().dismiss(); idleUntil { true }
        assertNull(NumericKeypad.visibleViewFor(price.rootView))
    }
}
