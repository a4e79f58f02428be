/*
 * Keeps a shared string in step with the date picker, formatting the chosen date each time the
 * date changes.
 */
package com.branotro.ilightsinv2.base

import android.widget.DatePicker
import kotlin.jvm.internal.Ref
import java.text.SimpleDateFormat
import java.util.Calendar

internal class DatePickerChangeListener(private val picker: DatePicker,
                               private val date: Ref.ObjectRef<String>,
                               private val format: SimpleDateFormat)
    : DatePicker.OnDateChangedListener {

    override fun onDateChanged(view: DatePicker?, year: Int, month: Int, day: Int) {
        val cal = Calendar.getInstance()
        // Reads the picker's own fields instead of the callback arguments; both use zero-based
        // months, and the time of day keeps the current clock value.
        cal.set(picker.year, picker.month, picker.dayOfMonth)
        date.element = format.format(cal.time)
    }
}
