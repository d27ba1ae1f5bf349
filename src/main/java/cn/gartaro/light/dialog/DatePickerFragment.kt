package cn.gartaro.light.dialog

import android.app.DatePickerDialog
import android.app.Dialog
import android.os.Bundle

import androidx.fragment.app.DialogFragment

import java.util.Calendar

class DatePickerFragment(val mListener: DatePickerDialog.OnDateSetListener? = null) : DialogFragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Rebuilt by the fragment manager (after a rotation or a restore) it has no listener, so it
        // closes instead of showing a dialog whose answer goes nowhere.
        if (mListener == null) dismissAllowingStateLoss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        // Use the current date as the default date in the picker
        val c = Calendar.getInstance()
        val year = c.get(Calendar.YEAR)
        // Calendar.MONTH is zero-based (January is 0), which is what DatePickerDialog expects, so
        // no adjustment is needed.
        val month = c.get(Calendar.MONTH)
        val day = c.get(Calendar.DAY_OF_MONTH)

        // Create a new instance of DatePickerDialog and return it
        return DatePickerDialog(activity, mListener, year, month, day)
    }
}
