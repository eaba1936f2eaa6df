/*
 * Records a newly registered member id and shows it with zero points. With an empty name the label
 * shows only the phone; otherwise it shows the name, then the phone in parentheses.
 */
package com.syretra.pos

import android.widget.TextView
import kotlin.jvm.internal.Ref

/** 注册会员后回调: 记 memberId 并显示会员信息。 */
internal class MemberRegisteredCallback(
    private val memberId: Ref.ObjectRef<Int?>,
    private val memberInfo: TextView,
    private val phone: String,
) : (Int, String) -> Unit {
    override fun invoke(id: Int, name: String) {
        memberId.element = id
        memberInfo.text = "会员: ${name.ifEmpty { phone }}${if (name.isNotEmpty()) "($phone)" else ""}   积分: 0"
        memberInfo.setTextColor(CLR_SUCCESS)
    }
}
