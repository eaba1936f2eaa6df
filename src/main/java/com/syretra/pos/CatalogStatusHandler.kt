/*
 * Callback that shows a message in the activity's catalog status view.
 */
package com.syretra.pos

/** showMain 中: 目录状态文字 */
internal class CatalogStatusHandler(
    private val activity: MainActivity,
) : (String) -> Unit {
    override fun invoke(msg: String) {
        activity.catalogStatus?.text = msg
    }
}
