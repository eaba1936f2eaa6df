/*
 * On each text change, clears receivedIsDefault unless fillingReceived is set, then runs whatever
 * refresher refreshChange holds at that moment, so the refresher may be assigned after the watcher
 * is built.
 */
package com.syretra.pos

internal class CheckoutReceivedWatcher(private val fillingReceived: kotlin.jvm.internal.Ref.BooleanRef, private val receivedIsDefault: kotlin.jvm.internal.Ref.BooleanRef, private val refreshChange: kotlin.jvm.internal.Ref.ObjectRef<() -> Unit>) : android.text.TextWatcher {
    override fun afterTextChanged(s: android.text.Editable?) {
        if (!fillingReceived.element) receivedIsDefault.element = false
        refreshChange.element.invoke()
    }
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { }
}
