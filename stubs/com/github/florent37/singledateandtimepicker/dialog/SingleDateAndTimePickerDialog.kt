// Stand-in for the singledateandtimepicker library, which no registry here serves: a dialog, a
// bottom sheet if asked, with a date and a time picker; its OK button hands the picked Date to the
// listener, and under mustBeOnFuture it takes no date in the past.
package com.github.florent37.singledateandtimepicker.dialog

import android.app.Dialog
import android.content.Context
import android.support.design.widget.BottomSheetDialog
import android.widget.Button
import android.widget.DatePicker
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.TimePicker

import java.util.Date
import java.util.GregorianCalendar

class SingleDateAndTimePickerDialog private constructor(private val builder: Builder) {

    interface Listener {
        fun onDateSelected(date: Date)
    }

    fun display() {
        val context = builder.context!!
        val dialog = if (builder.bottomSheet) BottomSheetDialog(context) else Dialog(context)
        // The library shows its own wheel picker for date and time. This stub uses a platform
        // DatePicker and TimePicker instead, and those are what the screen tests find and set.
        val datePicker = DatePicker(context)
        val timePicker = TimePicker(context)
        if (builder.mustBeOnFuture) datePicker.minDate = System.currentTimeMillis() - 1000
        val ok = Button(context).apply {
            setText(android.R.string.ok)
            setTextColor(builder.mainColor)
            setOnClickListener {
                val date = GregorianCalendar(datePicker.year, datePicker.month, datePicker.dayOfMonth,
                        timePicker.currentHour, timePicker.currentMinute).time
                if (builder.mustBeOnFuture && date.before(Date())) return@setOnClickListener
                dialog.dismiss()
                builder.listener?.onDateSelected(date)
            }
        }
        dialog.setContentView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(context).apply {
                text = builder.title
                setTextColor(builder.titleTextColor)
            })
            addView(datePicker)
            addView(timePicker)
            addView(ok)
        })
        dialog.show()
    }

    class Builder(internal val context: Context?) {
        internal var bottomSheet = false
        internal var title: String? = null
        internal var titleTextColor = 0
        internal var mustBeOnFuture = false
        internal var mainColor = 0
        internal var listener: Listener? = null

        fun bottomSheet() = apply { bottomSheet = true }
        fun title(title: String) = apply { this.title = title }
        fun titleTextColor(color: Int) = apply { titleTextColor = color }
        fun mustBeOnFuture() = apply { mustBeOnFuture = true }
        fun mainColor(color: Int) = apply { mainColor = color }
        fun listener(listener: Listener) = apply { this.listener = listener }
        fun build() = SingleDateAndTimePickerDialog(this)
    }
}
