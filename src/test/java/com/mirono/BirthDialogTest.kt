/*
 * Drives BirthDialog through its Material date picker under Robolectric and checks the text of the
 * alert that follows. The test pins the default zone to Honolulu and restores it afterwards. It
 * types the date in text-input mode and confirms it, then compares the message with the date texts
 * and with day counts computed from today.
 */
package com.mirono

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.textfield.TextInputLayout
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.TimeZone
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class BirthDialogTest {
    /** West of UTC the picker's UTC midnight falls on the day before, locally. */
    @Test
    fun choosingADateShowsSolarAndLunarDateAndDayCounts() {
        val zone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Honolulu"))
        try {
            chooseADate()
        } finally {
            // Restoring in finally keeps the changed zone from leaking into later tests, even when
            // an assertion fails.
            TimeZone.setDefault(zone)
        }
    }

    private fun chooseADate() {
        val activity = Robolectric.buildActivity(LuaActivity::class.java).setup().get()
        BirthDialog(activity)
        shadowOf(Looper.getMainLooper()).idle()
        val picker = activity.supportFragmentManager.fragments.single() as MaterialDatePicker<*>
        val view = picker.requireView()
        // The header toggle switches the picker to text input; idling afterwards lets that field
        // appear before it is looked up.
        view.findViewById<View>(R.id.mtrl_picker_header_toggle).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        view.findViewById<TextInputLayout>(R.id.mtrl_picker_text_input_date).editText!!.setText("05/20/1990")
        view.findViewById<View>(R.id.confirm_button).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val message = dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()
        val birthday = LocalDate.of(1990, 5, 20)
        val today = LocalDate.now()
        // Once 20 May has passed this year, the next birthday falls next year; on 20 May itself
        // isBefore is false, so it stays today and 0 days remain.
        val next = birthday.withYear(today.year).let { if (it.isBefore(today)) it.plusYears(1) else it }
        for (part in listOf("1990年5月20日", "庚午", "属馬", "活了：${ChronoUnit.DAYS.between(birthday, today)}天",
            "还有：${ChronoUnit.DAYS.between(today, next)}天")) {
            assertTrue("$part in $message", part in message)
        }
    }
}
