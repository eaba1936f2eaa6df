/*
 * Immutable value holding a product's identity, price, cost and stock levels.
 */
package com.syretra.pos

data class Product(val id: Int, val name: String, val barcode: String,
                   val price: Double, val stock: Int, val costPrice: Double, val lowStock: Int)
