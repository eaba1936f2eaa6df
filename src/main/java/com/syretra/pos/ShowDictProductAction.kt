/*
 * Opens the activity's product dialog with a null first argument and this barcode. The name is
 * passed only when it is non-empty and needsChinese is false; otherwise null is passed.
 */
package com.syretra.pos

internal class ShowDictProductAction(
    private val activity: MainActivity,
    private val barcode: String,
    private val needsChinese: Boolean,
    private val name: String,
) : () -> Unit {
    override fun invoke() {
        activity.showProductDialog(null, barcode, name.takeIf { !needsChinese && it.isNotEmpty() })
    }
}
