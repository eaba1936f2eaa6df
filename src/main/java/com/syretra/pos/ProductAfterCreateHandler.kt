/*
 * Adds a newly created product to the purchase list or to the cart, depending on the constructor
 * flag, then toasts and speaks its name. The cart branch also speaks the price.
 */
package com.syretra.pos

/** showProductDialog: 创建成功后回调 */
internal class ProductAfterCreateHandler(
    private val autoAddToPurchase: Boolean,
    private val activity: MainActivity,
) : (Product) -> Unit {
    override fun invoke(p: Product) {
        if (autoAddToPurchase) {
            activity.addToPurchase(p)
            activity.toast("已加入进货单: ${p.name}")
            activity.speak(p.name)
        } else {
            activity.addToCart(p)
            activity.toast("已加入: ${p.name}")
            activity.speak("${p.name} ${activity.speakMoney(p.price)}")
        }
    }
}
