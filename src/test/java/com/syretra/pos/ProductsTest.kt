/*
 * Robolectric tests of the products tab and its dialogs against the StandIn server: adding with
 * validation, editing, restocking, deleting, dictionary search, scanning into a dialog, and
 * barcode name lookup from the local catalog and then online. open() logs in, opens 商品 and waits
 * for the seeded water row, whose exact text is WATER, so edits are checked by replacing one part
 * of it. Fields are found by hint, and every server-backed step is awaited with idleUntil.
 */
package com.syretra.pos

import android.app.AlertDialog
import android.view.ViewGroup
import kotlin.jvm.internal.Ref
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

private const val WATER = "矿泉水 550毫升   6930001000010   售价 ¥2.00   进价 ¥1.20   库存 48"

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class ProductsTest {
    @Before fun server() = StandIn.start()
    @After fun stop() = StandIn.stop()

    private fun open() = startApp().get().apply { login(); tap("商品"); idleUntil { has(WATER) } }

    /** Taps button [i] (1 编辑, 2 进货, 3 删除) of the products-tab row showing [row]. */
    private fun MainActivity.rowButton(row: String, i: Int) {
        (find(row).parent as ViewGroup).getChildAt(i).performClick(); idleUntil { true }
    }

    private fun MainActivity.text(hint: String) = field(hint).text.toString()

    /** Types [code] into the dialog's barcode field with the name cleared; waits for [notice]. */
    private fun MainActivity.lookup(code: String, name: String, notice: String) {
        // Clearing the name first means the assertion sees what this lookup filled, not a name
        // left by the previous call.
        type("商品名称", ""); type("条码", code)
        idleUntil { has(notice) }
        assertEquals(name, text("商品名称"))
    }

    /**
     * The catalog loads in the background, so this waits up to 30 s rather than the default 15 s.
     */
    private fun MainActivity.catalogReady() = idleUntil(30_000) { catalogStatus!!.text.startsWith("本地商品库已就绪") }

    @Test fun addedWithAllFieldsShowsInListAndCashier() {
        val app = open()
        // Validation runs in order: an empty name is refused first, then a price with a unit
        // character, and the dialog stays open.
        app.tap("新增商品"); app.tap("保存")
        assertEquals("请输入商品名称", ShadowToast.getTextOfLatestToast())
        app.type("商品名称", "海盐饼干"); app.type("售价", "3.5元"); app.tap("保存")
        assertEquals("请输入正确的售价", ShadowToast.getTextOfLatestToast())
        assertTrue(latestDialog().isShowing)
        app.type("条码", "1234567"); app.type("售价", "3.5"); app.type("库存", "4")
        app.tap("更多选项"); app.type("进价", "2"); app.type("低库存提醒数量", "6"); app.tap("保存")
        // Stock 4 is below the low-stock count 6 typed under 更多选项, so the row adds 库存低.
        idleUntil { app.has("海盐饼干   1234567   售价 ¥3.50   进价 ¥2.00   库存 4(库存低)") }
        assertFalse(latestDialog().isShowing)
        app.tap("收银")
        idleUntil { app.has("海盐饼干   ¥3.50   库存 4") }
    }

    @Test fun editedPriceShows() {
        val app = open()
        app.rowButton(WATER, 1)
        app.type("售价", "2.5"); app.tap("保存")
        idleUntil { app.has(WATER.replace("¥2.00", "¥2.50")) }
    }

    @Test fun deleteAsksThenRemoves() {
        val app = open()
        app.rowButton(WATER, 3)
        assertTrue(app.has("确定删除「矿泉水 550毫升」吗?"))
        // Five products before confirming show that the question alone deletes nothing; confirming
        // leaves four.
        assertEquals(5, StandIn.get("/api/products").getJSONArray("products").length())
        app.tap("删除")
        idleUntil { !app.has(WATER) }
        assertEquals(4, StandIn.get("/api/products").getJSONArray("products").length())
    }

    @Test fun restockFiveRaisesStock() {
        val app = open()
        app.rowButton(WATER, 2)
        app.type("进货数量", "5"); app.tap("确认进货")
        // 48 in stock plus 5 restocked gives 53.
        idleUntil { app.has(WATER.replace("48", "53")) }
        assertEquals("进货成功,库存 53", ShadowToast.getTextOfLatestToast())
    }

    @Test fun dictionaryHitOpensDialogPrefilled() {
        val app = open()
        // A search that hits the dictionary lists its entry; tapping it opens the add dialog with
        // barcode and name filled.
        app.type("搜索商品名称/条码", "花生")
        idleUntil { app.has("花生酱 340克   0087654321095") }
        app.tap("花生酱 340克   0087654321095")
        assertEquals("0087654321095", app.text("条码"))
        assertEquals("花生酱 340克", app.text("商品名称"))
        // An entry without a Chinese name opens with the name empty
        app.tap("取消"); app.type("搜索商品名称/条码", "Chocolate")
        idleUntil { app.has("(中文名待补充)   6940002000032") }
        app.tap("(中文名待补充)   6940002000032")
        assertEquals("", app.text("商品名称"))
    }

    @Test fun scanOnProductsTabOpensEditDialog() {
        val app = open()
        // On the products tab, a scanned known barcode opens that product's edit dialog.
        app.scan("6930001000027")
        idleUntil { app.has("编辑商品") }
        assertEquals("红烧牛肉面", app.text("商品名称"))
    }

    @Test fun unknownCodeOnPurchaseTabSavesIntoPurchaseList() {
        val app = open()
        // On the 进货 tab an unknown barcode opens the add dialog with the code filled; saved
        // without stock, it shows in the purchase list with stock 0.
        app.tap("进货"); app.scan("6999999999999")
        idleUntil { app.has("新增商品") }
        assertEquals("6999999999999", app.text("条码"))
        app.type("商品名称", "新到货"); app.type("售价", "1"); app.tap("保存")
        idleUntil { app.has("新到货(库存 0)") }
    }

    @Test fun saveAnswerWithoutProductLooksUpItsBarcode() {
        val app = open()
        app.tap("新增商品")
        val dlg = Ref.ObjectRef<AlertDialog?>().apply { element = latestDialog() }
        // A success answer with an empty object carries no product, so the callback looks the
        // barcode up: a known code is toasted as added, an unknown one as a failed lookup.
        ShowProductDialogAddCallback(dlg, app, true, false, "6930001000010")(Result.success(JSONObject()))
        idleUntil { ShadowToast.showedToast("已加入: 矿泉水 550毫升") }
        // A barcode the server doesn't know: the failed lookup shows
        ShowProductDialogAddCallback(dlg, app, true, false, "6999999999999")(Result.success(JSONObject()))
        idleUntil { ShadowToast.showedToast("添加后查询失败: 商品不存在") }
    }

    @Test fun catalogBarcodeFillsChineseName() {
        val app = open()
        app.catalogReady()
        app.tap("新增商品")
        app.lookup("6940002000018", "香辣牛肉干 100克", "本地已识别：香辣牛肉干 100克，请确认售价和库存")
        // An English name: its names-table entry, or the name override of its barcode
        app.lookup("6940002000025", "柠檬味苏打水 330毫升", "本地已识别：柠檬味苏打水 330毫升，请确认售价和库存")
        app.lookup("6940002000063", "茉莉花茶 500毫升", "本地已识别：茉莉花茶 500毫升，请确认售价和库存")
        // A 12-digit UPC is found under its 13-digit form
        app.lookup("087654321095", "花生酱 340克", "本地已识别：花生酱 340克，请确认售价和库存")
        // A record whose name is not wholly Chinese fills only its Chinese part and asks for a
        // check.
        app.lookup("6940002000049", "海苔卷 40克", "已显示原记录的中文部分，完整中文名正在补充，请核对")
        // A barcode on record without a Chinese name leaves the name empty.
        app.lookup("6940002000032", "", "条码已收录，中文名称正在补充，请填写商品中文名")
    }

    @Test fun onlineLookupWhenCatalogHasNoHit() {
        val app = open()
        app.catalogReady()
        app.tap("新增商品")
        // No catalog hit: the first code is named online, the second is known without a Chinese
        // name, the third is not found.
        app.lookup("6950003000016", "桂花乌龙茶 500毫升", "已识别：桂花乌龙茶 500毫升，请确认售价和库存")
        app.lookup("6950003000023", "", "条码已收录，中文名称正在补充，请填写商品中文名")
        app.lookup("6999999999999", "", "暂未识别，可能未收录或查询额度不足，可手动填写名称")
        // A name typed while the lookup runs is kept
        app.type("条码", "6950003000016"); app.type("商品名称", "自填名称")
        idleUntil { app.has("已识别：桂花乌龙茶 500毫升，请确认售价和库存") }
        assertEquals("自填名称", app.text("商品名称"))
    }
}
