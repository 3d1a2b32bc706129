/*
 * Shows a date picker as soon as a BirthDialog is built. When a birth date is confirmed, it opens
 * an alert giving that date, its lunar date with the traditional year name and zodiac animal, the
 * days lived so far and the days to the next birthday. The picker's listener converts the
 * selection and calls the private helpers. Every day count comes from diffTime, which truncates to
 * whole days.
 */
package com.mirono

import android.text.format.DateUtils
import com.github.heqiao2010.lunar.LunarCalendar
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

class BirthDialog(private val mContext: LuaActivity) {
    private val mDatePicker = MaterialDatePicker.Builder.datePicker()
        .setTitleText("请选择您的出生日期")
        .build().apply {
            addOnPositiveButtonClickListener {

                // 获取用户选择的日期,获取年月日
                val calendar = Calendar.getInstance()
                // A missing selection ends the listener without showing any result.
                if (it == null) return@addOnPositiveButtonClickListener
                // The picker gives UTC midnight of the chosen day, so its date is read in UTC and
                // set as local midnight.
                val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { time = Date(it) }
                calendar.set(utc.get(Calendar.YEAR), utc.get(Calendar.MONTH), utc.get(Calendar.DAY_OF_MONTH), 0, 0, 0)

                val year = calendar.get(Calendar.YEAR)
                val month = calendar.get(Calendar.MONTH) + 1
                val day = calendar.get(Calendar.DAY_OF_MONTH)

                val lunarCalendar = LunarCalendar.solar2Lunar(calendar)

                val lunarYear = LunarCalendar.getTraditionalYearName(lunarCalendar.lyear)
                val animal = LunarCalendar.getAnimalYearName(lunarCalendar.lyear)
                val untilDays = daysUntilNextBirthdayOrLeap(year, month, day)

                val now = Calendar.getInstance()

                // Counts from local midnight of the birth date to the current moment, truncated,
                // so a date picked as today gives 0.
                val existDays = diffTime(now, calendar)
                MaterialAlertDialogBuilder(mContext)
                    .setTitle("我活了多久")
                    .setMessage(
                        "您的生日是${year}年${month}月${day}日\n农历：${lunarCalendar} ${lunarYear} 属${animal}\n您已经活了：${existDays}天\n距离下一个生日还有：${untilDays}天"
                    )
                    .setPositiveButton(android.R.string.ok, null)
                    .show()
            }
        }

    private fun daysUntilNextBirthdayOrLeap(
        birthYear: Int,
        birthMonth: Int,
        birthDay: Int,
    ): Long {
        val now = Calendar.getInstance()

        // Starts from the current time of day, so on the birthday itself the target is not before
        // now and 0 is returned; a date already passed this year moves to next year, e.g. today 10
        // March and birthday 5 March gives 5 March next year.
        val nextBirthdayCal = Calendar.getInstance().apply {
            set(now.get(Calendar.YEAR), birthMonth - 1, birthDay)
        }

        if (nextBirthdayCal.before(now)) {
            nextBirthdayCal.add(Calendar.YEAR, 1)
        }

        // Only a 29 February birth date takes this branch, because a lenient Calendar would roll
        // that day to 1 March in non-leap years.
        val isLeapDay = isLeapYear(birthYear) && birthMonth == 2 && birthDay == 29

        if (isLeapDay) {
            // 如果是闰年且出生日期是2月29日，需要找到下一个还未过去的2月29日
            val nextLeapYear = findNextLeapYear(now)
            return diffTime(nextLeapYear, now)
        }

        return diffTime(nextBirthdayCal, now)
    }

    private fun isLeapYear(year: Int): Boolean {
        return year % 4 == 0 && (year % 100 != 0 || year % 400 == 0)
    }

    /**
     * Walks forward from the current year and returns the first 29 February not before now, e.g.
     * from 2023 it returns 29 February 2024; leap years occur at most eight years apart, so the
     * loop always returns.
     */
    private fun findNextLeapYear(now: Calendar): Calendar {
        val currentYear = now.get(Calendar.YEAR)

        val futureYears = generateSequence(currentYear) { it + 1 }

        for (year in futureYears) {
            if (isLeapYear(year)) {
                val nextLeapDay = Calendar.getInstance()
                nextLeapDay.set(year, Calendar.FEBRUARY, 29)
                if (!nextLeapDay.before(now)) return nextLeapDay
            }
        }

        throw IllegalStateException("No future leap year found")
    }

    /**
     * Integer division truncates toward zero, so 1.9 days gives 1 and a span shorter than one day
     * gives 0.
     */
    private fun diffTime(end: Calendar, start: Calendar): Long {
        return (end.timeInMillis - start.timeInMillis) / DateUtils.DAY_IN_MILLIS
    }

    /**
     * Showing happens in the constructor, so creating the object is all a caller needs to do; the
     * picker's toString serves as the fragment tag.
     */
    init {
        mDatePicker.show(mContext.supportFragmentManager, mDatePicker.toString())
    }

}
