/*
 * Name and price for a local barcode hit; needsChinese defaults to false.
 */
package com.syretra.pos

data class LocalBarcodeHit(val name: String, val price: Double, val needsChinese: Boolean = false)
