/*
 * Adds selection by child position and lookup of the checked button's label to RadioGroup.
 */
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
        // Selects through the child's view id, so the index counts every child, not only radio
        // buttons.
        check(getChildAt(index).id)
    }

    /**
     * 返回选中的文本
     */
    fun getCheckedText(): String {
        // Children that are not RadioButtons are skipped, and an empty string means none is
        // checked.
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child is RadioButton) {
                if (child.isChecked) {
                    return child.text.toString()
                }
            }
        }
        return ""
    }
}
