/*
 * Screen that creates a timer for a device. It loads the light's lines in the background into a
 * spinner, collects a one-time date or a set of day checkboxes, a time, an on/off action and a
 * name, and sends one add-timer request. The picker callbacks write into one shared Date, and the
 * spinner listener records the chosen position. buildTimerRequest reads both of these when submit
 * is pressed, so a request is only built after the lines have loaded and one of them is selected.
 */
package cn.gartaro.light.activities

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.DatePicker
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.SpinnerAdapter
import android.widget.TextView
import android.widget.TimePicker

import cn.gartaro.light.R
import cn.gartaro.light.dialog.DatePickerFragment
import cn.gartaro.light.dialog.TimePickerFragment
import cn.gartaro.light.esdk.GartaRo
import cn.gartaro.light.esdk.request.addDeviceTimerRequest
import cn.gartaro.light.esdk.response.lightLineInfo

import java.util.Date

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AddDevTimerActivity : BaseActivity() {
    /**
     * Read from the intent in onCreate and default to 0 when the extra is absent; devID addresses
     * the request, lightID selects whose lines are loaded.
     */
    var devID: Int = 0
    var lightID: Int = 0

    private var lineAdapter: SpinnerAdapter? = null
    private lateinit var dateFrag : DatePickerFragment
    private lateinit var timeFrag : TimePickerFragment
    /**
     * Starts as the moment the activity was created, so any date or time field the user never
     * picks keeps that value in the request.
     */
    private var dateObj: Date = Date()
    /**
     * Empty until the background load in onCreate finishes; spinner positions index straight into
     * this array.
     */
    var linesInfo: Array<lightLineInfo> = arrayOf()
    /**
     * -1 means no line is selected, which makes buildTimerRequest return null.
     */
    private var selectedLinePos = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_timer)
        setTitle("新增定时器")
        this.lightID = intent.getIntExtra("lightID", 0)
        this.devID = intent.getIntExtra("devID", 0)
        initView()
        // The lines are fetched on the IO dispatcher, and the spinner is filled only afterwards,
        // so its positions match linesInfo.
        MainScope().launch {
            withLoading {
                linesInfo = withContext(Dispatchers.IO) {
                    GartaRo.i().getLightLinesInfo(lightID)
                }
            }
            withContext(Dispatchers.Main) {
                initLineSpinner()
            }
        }
    }

    fun initLineSpinner() {
        // Names are added in array order, so spinner position i refers to linesInfo[i].
        val spinnerArr = ArrayList<String>()
        for (i in 0 until linesInfo.size) {
            spinnerArr.add(linesInfo[i].name)
        }
        lineAdapter = ArrayAdapter<String>(this@AddDevTimerActivity, android.R.layout.simple_spinner_item, spinnerArr)
        findViewById<Spinner>(R.id.mLineSpinner).adapter = lineAdapter
        findViewById<Spinner>(R.id.mLineSpinner).onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
                selectedLinePos = position
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                selectedLinePos = -1
            }
        }
    }

    private fun initView() {
        dateFrag = DatePickerFragment(object : DatePickerDialog.OnDateSetListener {
            override fun onDateSet(view: DatePicker?, year: Int, month:Int, day: Int) {
                onDatePicked(year, month, day)
            }
        })
        timeFrag = TimePickerFragment(object : TimePickerDialog.OnTimeSetListener {
            override fun onTimeSet(view: TimePicker?, hour: Int, minute: Int) {
                onTimePicked(hour, minute)
            }
        })

        findViewById<RelativeLayout>(R.id.mRlDate).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                dateFrag.show(this@AddDevTimerActivity.supportFragmentManager, "datePicker")
            }
        })

        findViewById<RelativeLayout>(R.id.mRlRunTime).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                timeFrag.show(this@AddDevTimerActivity.supportFragmentManager, "timePicker")
            }
        })

        findViewById<RadioGroup>(R.id.mRgIsCycle).setOnCheckedChangeListener(object: RadioGroup.OnCheckedChangeListener{
            override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
                // "Once" shows the single-date row and hides the mLyDate block; "cycle" does the
                // reverse.
                when (checkedId) {
                    R.id.mRbOnce -> {
                        findViewById<LinearLayout>(R.id.mLyDate).visibility = View.GONE
                        findViewById<RelativeLayout>(R.id.mRlDate).visibility = View.VISIBLE
                    }
                    R.id.mRbCycle -> {
                        findViewById<LinearLayout>(R.id.mLyDate).visibility = View.VISIBLE
                        findViewById<RelativeLayout>(R.id.mRlDate).visibility = View.GONE
                    }
                }
            }
        })

        findViewById<TextView>(R.id.mTvSubmit).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                addTimer()
            }

        })
    }

    private fun onTimePicked(hour: Int, minute: Int) {
        // Seconds are reset to 0 so the stored time is whole minutes.
        findViewById<TextView>(R.id.mRunTime).text = String.format("%02d:%02d", hour, minute)
        dateObj.setHours(hour)
        dateObj.setMinutes(minute)
        dateObj.setSeconds(0)
    }
    private fun onDatePicked(year: Int, month: Int, day: Int) {
        // DatePicker months are zero-based, so month+1 is displayed, while the raw value goes to
        // Date.setMonth.
        findViewById<TextView>(R.id.mRunDate).text = String.format("%04d-%02d-%02d", year, month+1, day)
        // Resetting the day to 1 first stops month rollover: if dateObj holds Jan 31 and Feb 10 is
        // picked, setMonth(1) alone would give Feb 31, which becomes Mar 3 and then Mar 10; with
        // this step it gives Feb 1 and then Feb 10.
        dateObj.setDate(1)
        // Date.setYear takes years since 1900, so 2024 is stored as 124.
        dateObj.setYear(year - 1900)
        dateObj.setMonth(month)
        dateObj.setDate(day)
    }


    /**
     * Returns the indices 0 to 6 of the checked boxes, mCb0 through mCb6, in ascending order; if
     * none are checked, the list is empty.
     */
    private fun getDays(): List<Int> {
        var days: MutableList<Int> = mutableListOf<Int>()
        if (findViewById<CheckBox>(R.id.mCb0).isChecked) {
            days.add(0)
        }
        if (findViewById<CheckBox>(R.id.mCb1).isChecked) {
            days.add(1)
        }
        if (findViewById<CheckBox>(R.id.mCb2).isChecked) {
            days.add(2)
        }
        if (findViewById<CheckBox>(R.id.mCb3).isChecked) {
            days.add(3)
        }
        if (findViewById<CheckBox>(R.id.mCb4).isChecked) {
            days.add(4)
        }
        if (findViewById<CheckBox>(R.id.mCb5).isChecked) {
            days.add(5)
        }
        if (findViewById<CheckBox>(R.id.mCb6).isChecked) {
            days.add(6)
        }
        return days
    }

    private fun buildTimerRequest(): addDeviceTimerRequest?{
        var res = addDeviceTimerRequest()

        val isCycle = findViewById<RadioGroup>(R.id.mRgIsCycle).checkedRadioButtonId == R.id.mRbCycle

        // Only cycle mode sends days; a one-time timer passes an empty array, whatever boxes are
        // checked.
        var days: Array<Int> = arrayOf()
        if (isCycle){
            days = getDays().toTypedArray()
        }

        // Any action other than the close button, including no selection, means "on".
        res.act = "on"
        if (findViewById<RadioGroup>(R.id.mRgAction).checkedRadioButtonId == R.id.mRbClose){
            res.act = "off"
        }

        if (this.selectedLinePos == -1){
            return null
        }else{
            res.dest = addDeviceTimerRequest.getLineUrl(linesInfo[selectedLinePos].lineID)
        }

        res.name = findViewById<EditText>(R.id.mTimerName).text.toString()
        // A blank name is replaced with a fixed default.
        if (res.name == ""){
            res.name = "计时器"
        }
        // Zeroed again because dateObj may never have passed through onTimePicked.
        dateObj.setSeconds(0)
        res.spec = addDeviceTimerRequest.serialize(isCycle, dateObj, days.toIntArray())

        return res
    }

    /**
     * Without a selected line, buildTimerRequest returns null; nothing is sent and the screen stays
     * open.
     */
    private fun addTimer() {
        val arg = buildTimerRequest()
        if (arg != null){
            MainScope().launch {
                withLoading {
                    withContext(Dispatchers.IO) {
                        GartaRo.i().addDeviceTimer(devID, arg)
                    }
                }
            }
            // finish runs as soon as launch returns, so the screen closes without waiting for the
            // request; the coroutine belongs to a new MainScope, not to the activity.
            finish()
        }
    }
}
