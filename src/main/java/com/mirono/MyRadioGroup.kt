package com.mirono

import android.content.Context
import android.util.AttributeSet
import android.widget.RadioButton
import android.widget.RadioGroup

class MyRadioGroup @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : RadioGroup(context, attrs) {
    fun setCheckedChild(index: Int) {
        val childAt = getChildAt(index)
        check(childAt.id)
    }

    /**
     * 返回选中的文本
     */
    fun getCheckedText(): String {
        for (i in 0 until childCount) {
            val childAt = getChildAt(i)
            if (childAt is RadioButton) {
                if (childAt.isChecked) {
                    return childAt.text.toString()
                }
            }
        }
        return ""
    }
}
