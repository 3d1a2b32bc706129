/*
 * Checks ShapeableImageView's corner radius, set from an XML attribute and from setRadius, and the
 * foreground gradient that GradientImageView derives from its bitmap.
 */
package com.ralvenix.image

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.RectF
import android.graphics.drawable.GradientDrawable
import androidx.core.graphics.ColorUtils
import com.mirono.LuaActivity
import com.mirono.R
import com.mirono.waitFor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ImageViewsTest {
    private val activity = Robolectric.buildActivity(LuaActivity::class.java).setup().get()

    @Test
    fun shapeableImageViewTakesItsRadiusFromXmlAndSetRadius() {
        val attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.radius, "16dp").build()
        val view = ShapeableImageView(activity, attrs)
        // The corner sizes here are absolute, so an empty rectangle is enough to read them.
        val corner = { view.shapeAppearanceModel.topLeftCornerSize.getCornerSize(RectF()) }
        // 16dp in XML is turned into pixels by the display density, while setRadius takes pixels
        // directly.
        assertEquals(16 * activity.resources.displayMetrics.density, corner(), 0.01f)
        view.setRadius(5f)
        assertEquals(5f, corner(), 0.01f)
    }

    @Test
    fun gradientImageViewFadesToTheDominantColourDarkened() {
        val view = GradientImageView(activity)
        val colour = Color.rgb(40, 80, 200)
        view.setImageBitmap(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(colour) })
        // The gradient is set later, after the colour has been extracted.
        waitFor { view.foreground != null }
        val colours = (view.foreground as GradientDrawable).colors!!
        assertEquals(Color.TRANSPARENT, colours.first())
        // A plain bitmap's dominant colour is its only colour; the gradient runs from transparent
        // to that colour blended 20% towards black.
        assertEquals(ColorUtils.blendARGB(colour, Color.BLACK, 0.2f), colours.last())
    }
}
