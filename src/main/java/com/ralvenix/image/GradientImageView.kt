/*
 * An ImageView that puts a bottom gradient over bitmap images. The gradient's color comes from the
 * image's dominant color, found with Palette. setImageBitmap, setImageDrawable and setBackground
 * all pass bitmaps to setGradient. setGradient runs Palette asynchronously, and its callback sets
 * a top-to-bottom GradientDrawable as the view's foreground. If setImageDrawable gets a drawable
 * that is not a BitmapDrawable, it clears the foreground. setBackground leaves the foreground as
 * it is in that case.
 */
package com.ralvenix.image

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.graphics.ColorUtils
import androidx.palette.graphics.Palette
import com.mirono.R
import com.google.android.material.color.MaterialColors

/**
 * 一个自定义的AppCompatImageView，支持根据图片主色调动态添加底部渐变遮罩。
 * 只要设置的是位图图片，就能自动应用渐变效果。
 */
class GradientImageView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : AppCompatImageView(context, attrs) {

    /**
     * This theme color is read once, at construction. getDominantColor returns it when the palette
     * has no dominant swatch.
     */
    private val colorPrimary =
        MaterialColors.getColor(context, R.attr.colorPrimary, null)

    private fun setGradient(bitmap: Bitmap) {
        // The palette is built asynchronously. The lambda sets the foreground only after it
        // returns a non-null palette.
        Palette.from(bitmap).generate { palette ->

            // 确保 palette 不为 null
            if (palette != null) {

                // 从调色板中获取最适合此背景的颜色，提供colorPrimary作为备用
                val dominantColor = palette.getDominantColor(colorPrimary)

                // 混入20%的黑色
                val blendedColor =
                    ColorUtils.blendARGB(dominantColor, Color.BLACK, 0.2f)
                // The five stops are evenly spaced at 0, 0.25, 0.5, 0.75 and 1. So the top half
                // stays transparent, the color fades in from 0.5 to 0.75, and the bottom quarter
                // is solid. With the 0.2 blend above, a channel value of 200 becomes 160.
                val colors = intArrayOf(
                    Color.TRANSPARENT,
                    Color.TRANSPARENT,
                    Color.TRANSPARENT,
                    blendedColor,
                    blendedColor
                )

                // 创建一个从上到下的渐变
                val gradientDrawable = GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    colors,
                ).apply {
                    shape = GradientDrawable.RECTANGLE
                    gradientType = GradientDrawable.LINEAR_GRADIENT
                }

                // The foreground draws over the image and replaces any earlier gradient.
                foreground = gradientDrawable
            }
        }
    }

    // 通过setImageBitmap/setImageDrawable设置图片时应用渐变
    override fun setImageBitmap(bm: Bitmap) {
        // super runs first, so the bitmap is shown before its palette is computed.
        super.setImageBitmap(bm)
        setGradient(bm)
    }

    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)
        // Palette needs a Bitmap, so only BitmapDrawable gets a new gradient; any other image
        // clears the old one.
        if (drawable is BitmapDrawable) {
            setGradient(drawable.bitmap)
        } else {
            foreground = null
        }
    }

    // 以位图作为背景时同样应用渐变
    override fun setBackground(background: Drawable?) {
        super.setBackground(background)
        // A background that is not a BitmapDrawable leaves the current foreground in place.
        if (background is BitmapDrawable) {
            setGradient(background.bitmap)
        }
    }
}
