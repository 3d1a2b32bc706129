/*
 * Fills a MyRadioGroup with three labelled buttons and checks that setCheckedChild selects by
 * child index and getCheckedText reads that child's label.
 */
package com.mirono

import android.widget.RadioButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MyRadioGroupTest {
    @Test
    fun checksTheNthChildAndReadsItsText() {
        val activity = Robolectric.buildActivity(LuaActivity::class.java).setup().get()
        val group = MyRadioGroup(activity)
        for (text in listOf("红", "绿", "蓝")) {
            group.addView(RadioButton(activity).apply { this.text = text })
        }
        // With nothing checked, the text is empty rather than null.
        assertEquals("", group.getCheckedText())
        // Index 1 is the second button, 绿.
        group.setCheckedChild(1)
        assertTrue((group.getChildAt(1) as RadioButton).isChecked)
        assertEquals("绿", group.getCheckedText())
    }
}
