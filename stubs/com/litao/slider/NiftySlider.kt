// Stand-in for com.litao.slider.NiftySlider, which no registry here serves: material's Slider does
// the work, with the value listener's shape that PlayerBar uses.
package com.litao.slider

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.slider.Slider

class NiftySlider @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : Slider(context, attrs) {
    fun addOnValueChangeListener(listener: (slider: NiftySlider, value: Float, fromUser: Boolean) -> Unit) =
        addOnChangeListener { _, value, fromUser -> listener(this, value, fromUser) }
}
