package com.syretra.pos

import com.syretra.pos.ChineseProductNames.chinesePart
import com.syretra.pos.ChineseProductNames.isChinese
import com.syretra.pos.ChineseProductNames.normalize
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ChineseProductNamesTest {
    @Test fun normalizeWritesUnitsInChinese() {
        assertEquals("Water 500毫升", normalize(" Water 500 ML "))
        // The longest unit wins; a unit inside a longer word is left alone
        assertEquals("1.5千克 2磅 5 grams", normalize("1.5kg 2lbs 5 grams"))
        // Technical names keep an uppercase G
        assertEquals("手机 8G 1千克", normalize("手机 8G 1kg"))
        assertEquals("A&B \"x\"", normalize("A&amp;B &quot;x&quot;"))
    }

    @Test fun chinesePartKeepsOnlyTheChineseWords() {
        assertEquals("海苔卷 40克", chinesePart("Crispy 海苔卷 Original 40g"))
        // A digit-led code and kana go whole
        assertEquals("电池 四节", chinesePart("3A电池 カタ 四节"))
        // Fewer than two Han characters, or none, give nothing
        assertEquals("", chinesePart("Dark Chocolate 100g"))
        assertEquals("", chinesePart("Cola 330ml"))
    }

    @Test fun isChineseRefusesAnyForeignLetter() {
        assertTrue(isChinese("可乐 500毫升，2瓶"))
        assertFalse(isChinese("可乐 Cola"))
        assertFalse(isChinese("コーラ可乐"))
        assertFalse(isChinese("500"))
    }
}
