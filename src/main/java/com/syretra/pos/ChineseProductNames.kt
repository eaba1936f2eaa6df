/*
 * Rewrites numeric unit abbreviations in product names as Chinese unit words, then extracts or
 * tests the Chinese text of a name. chinesePart runs normalize first, so converted units such as 克
 * survive while Latin tokens and foreign-script letters are blanked out.
 */
package com.syretra.pos

import kotlin.text.Regex
import kotlin.text.RegexOption

/** 中文商品名称的规范化、中文部分提取与判断。 */
object ChineseProductNames {
  internal val units = mapOf(
    "kg" to "千克", "mg" to "毫克", "g" to "克",
    "ml" to "毫升", "cl" to "厘升", "dl" to "分升", "l" to "升",
    "mm" to "毫米", "cm" to "厘米", "oz" to "盎司", "lbs" to "磅", "lb" to "磅",
    "pcs" to "件", "pc" to "件", "kcal" to "千卡", "kj" to "千焦"
  )
  /**
   * Longer keys come first so kg wins over g, and the lookahead stops a match such as the g in
   * 5gram.
   */
  private val pattern = Regex(
    "(\\d(?:[\\d.,]*\\d)?)\\s*(${units.keys.sortedByDescending { it.length }.joinToString("|")})(?![A-Za-z])",
    RegexOption.IGNORE_CASE
  )
  private val han = Regex("[\\u3400-\\u9fff]")
  private val foreign = Regex("[A-Za-z\\u00c0-\\u02af\\u0370-\\u052f\\u3040-\\u30ff\\uac00-\\ud7af]")

  fun normalize(name: String): String {
    val technical = listOf("手机","网络","内存","硬盘","路由","通信","通讯").any(name::contains)
    return pattern.replace(name.trim().replace("&amp;", "&").replace("&quot;", "\"")) { match ->
      // In technical names an uppercase G is left unchanged.
      if (technical && match.groupValues[2] == "G") match.value
      else "${match.groupValues[1]}${units.getValue(match.groupValues[2].lowercase())}"
    }
  }

  fun chinesePart(name: String): String {
    if (!han.containsMatchIn(name)) return ""
    // Blanks Latin words and digit-led codes such as 3G; the result is kept only if at least two
    // Han characters remain.
    return Regex("(?:[A-Za-z][A-Za-z0-9_.－-]*|[0-9]+[A-Za-z][A-Za-z0-9_.－-]*)")
      .replace(normalize(name), " ")
      .replace(foreign, " ")
      .replace(Regex("\\s+"), " ")
      .trim(' ', '-', '_', '，', ',', ';', '；')
      .takeIf { han.findAll(it).count() >= 2 }
      .orEmpty()
  }

  fun isChinese(name: String) = name.contains(han) && !name.contains(foreign)
}
