package cn.gartaro.light.dialog

import android.app.Dialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.text.format.DateFormat

import androidx.fragment.app.DialogFragment

import java.util.Calendar

class TimePickerFragment(val mListener: TimePickerDialog.OnTimeSetListener? = null) : DialogFragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Rebuilt by the fragment manager (after a rotation or a restore) it has no listener, so it
        // closes instead of showing a dialog whose answer goes nowhere.
        if (mListener == null) dismissAllowingStateLoss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Use the current time as the default values for the picker
        val c: Calendar = Calendar.getInstance()
        // HOUR_OF_DAY is always 0–23, whatever clock format the dialog shows; is24HourFormat only
        // picks the display.
        val hour: Int = c.get(Calendar.HOUR_OF_DAY)
        val minute: Int = c.get(Calendar.MINUTE)

        // Create a new instance of TimePickerDialog and return it
        return TimePickerDialog(activity, mListener, hour, minute,
            DateFormat.is24HourFormat(activity)
        )
    }
}
