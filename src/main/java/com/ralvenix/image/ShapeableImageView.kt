/*
 * A Material ShapeableImageView that reads one radius dimension from XML and rounds all four
 * corners with it. init reads the attribute, recycles the TypedArray, then applies the radius.
 * setRadius can also be called later to change it.
 */
package com.ralvenix.image

import android.content.Context
import android.util.AttributeSet
import com.mirono.R
import com.google.android.material.imageview.ShapeableImageView as MaterialShapeableImageView
import com.google.android.material.shape.CornerFamily

/**
 * 自定义圆角控件.
 */
class ShapeableImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : MaterialShapeableImageView(context, attrs, defStyleAttr) {

    init {
        val typedArray = context.obtainStyledAttributes(
            attrs,
            R.styleable.ShapeableImageView,
            defStyleAttr,
            0
        )
        // With no radius attribute the value is 0f, which gives square corners.
        val radius =
            typedArray.getDimension(R.styleable.ShapeableImageView_radius, 0f)
        // The TypedArray must not be used after it is recycled, so the radius is read first.
        typedArray.recycle()
        setRadius(radius)
    }

    fun setRadius(radius: Float) {
        // toBuilder starts from the current model, so other shape settings stay as they are and
        // only the corners change.
        shapeAppearanceModel = shapeAppearanceModel
            .toBuilder()
            .setAllCorners(CornerFamily.ROUNDED, radius)
            .build()
    }
}
