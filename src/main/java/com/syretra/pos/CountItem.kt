/*
 * Pairs a product with a counted quantity that stays mutable after creation.
 */
package com.syretra.pos

data class CountItem(val product: Product, var actual: Int)
