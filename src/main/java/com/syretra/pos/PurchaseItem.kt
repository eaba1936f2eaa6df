/*
 * Pairs a product with a quantity and cost, both changeable after creation.
 */
package com.syretra.pos

data class PurchaseItem(val product: Product, var qty: Int, var cost: Double)
