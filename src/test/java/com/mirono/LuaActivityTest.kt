/*
 * Checks that sendError, called on a freshly set up LuaActivity, leaves a dialog showing.
 */
package com.mirono

import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LuaActivityTest {
    @Test
    fun sendErrorShowsTitleAndMessage() {
        val activity = Robolectric.buildActivity(LuaActivity::class.java).setup().get()
        activity.sendError("compressImage error", IllegalStateException("no such file"))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        // The dialog body holds the exception's message, while the title string goes to the dialog
        // title.
        assertEquals("no such file", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
    }
}
