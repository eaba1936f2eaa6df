/*
 * Formats a counted item as its name, book stock, counted stock and signed difference. For
 * example, stock 10 with actual 12 gives "+2", and with actual 7 gives "-3".
 */
package com.syretra.pos

internal object StocktakeDetailFormatter : (CountItem) -> CharSequence {
    override fun invoke(it: CountItem): CharSequence {
        val d = it.actual - it.product.stock
        return "${it.product.name}: ${it.product.stock} → ${it.actual}(${if (d > 0) "+" else ""}${d})"
    }
}
