package cn.gartaro.light.activities

import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.gartaro.light.R
import cn.gartaro.light.adapter.DeviceHistoryAdapter
import kotlinx.android.synthetic.main.activity_devicehistory.*

class DeviceHistoryActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_devicehistory)
        setTitle("故障列表")

        // Each list gets its own LayoutManager, since one instance cannot be attached to two
        // RecyclerViews.
        mRecyclerViewToday.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        mRecyclerViewToday.isScrollbarFadingEnabled = true

        // Both adapters are built with null data, and nothing in this activity passes them
        // records.
        val mDeviceHistoryAdapter = DeviceHistoryAdapter(this, null)
        mRecyclerViewToday.adapter = mDeviceHistoryAdapter

        mRecyclerViewBefore.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        mRecyclerViewBefore.isScrollbarFadingEnabled = true

        val mDeviceHistoryAdapter2 = DeviceHistoryAdapter(this, null)
        mRecyclerViewBefore.adapter = mDeviceHistoryAdapter2
    }
}
