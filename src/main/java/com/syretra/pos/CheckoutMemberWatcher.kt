/*
 * Watches the member phone field. On every text change, it drops the linked member id and clears
 * the info label, so a lookup result never stays attached to a different number.
 */
package com.syretra.pos

import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView
import kotlin.jvm.internal.Ref

/** 会员输入 TextWatcher: 改手机号即清掉已关联会员。 */
internal class CheckoutMemberWatcher(
    private val memberId: Ref.ObjectRef<Int?>,
    private val memberInfo: TextView,
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    /**
     * This also fires for programmatic setText, so any change to the field requires a fresh
     * lookup.
     */
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        memberId.element = null
        memberInfo.text = ""
    }
    override fun afterTextChanged(s: Editable?) {}
}
