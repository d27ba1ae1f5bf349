/*
 * Lists one device's events split into two lists: those created today and those created earlier.
 * The device id comes from the "devID" intent extra. The events are fetched off the main thread.
 * Each event is then placed by comparing its createdAt text with today's date, and each group gets
 * its own adapter.
 */
package cn.gartaro.light.activities

import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.gartaro.light.R
import cn.gartaro.light.adapter.DeviceHistoryAdapter
import cn.gartaro.light.esdk.GartaRo
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.android.synthetic.main.activity_devicehistory.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DeviceHistoryActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_devicehistory)
        setTitle("故障列表")

        mRecyclerViewToday.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        mRecyclerViewToday.isScrollbarFadingEnabled = true

        mRecyclerViewBefore.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        mRecyclerViewBefore.isScrollbarFadingEnabled = true

        // The device's events, today's in the first list and earlier ones in the second.
        val devID = intent.getIntExtra("devID", -1)
        MainScope().launch {
            withLoading {
                val events = withContext(Dispatchers.IO) { GartaRo.i().getDeviceEventList(devID) }
                // The date is formatted in the device's default time zone and locale, so the split
                // depends on the phone's clock settings.
                val today = SimpleDateFormat("yyyy-MM-dd").format(Date())
                // The match is on text only: createdAt must begin with the same four-digit-year,
                // dash-separated layout. partition keeps each group's order, and every event lands
                // in exactly one group.
                val (now, before) = events.partition { it.createdAt.startsWith(today) }
                mRecyclerViewToday.adapter = DeviceHistoryAdapter(this@DeviceHistoryActivity, now.toTypedArray())
                mRecyclerViewBefore.adapter = DeviceHistoryAdapter(this@DeviceHistoryActivity, before.toTypedArray())
            }
        }
    }
}
