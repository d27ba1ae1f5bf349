/*
 * Shows the device control history in a vertical list and reloads it whenever the user pulls down
 * to refresh. onCreate builds the list and its adapter before the first load, because loadRecords
 * writes into that adapter. Each load fetches the first 100 records off the main thread, gives
 * them to the adapter, then ends the refresh animation.
 */
package cn.gartaro.light.activities

import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.gartaro.light.R
import cn.gartaro.light.adapter.ControlHistoryAdapter
import cn.gartaro.light.esdk.GartaRo
import cn.gartaro.light.widgets.PullToRefreshLayout
import kotlinx.android.synthetic.main.activity_history.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 设备控制记录 Activity
 */
class DeviceControlHistoryActivity : BaseActivity() {

    /**
     * Assigned in initView; reading it before then throws UninitializedPropertyAccessException.
     */
    private lateinit var mAdapter: ControlHistoryAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_history)
        setTitle("历史记录")
        initView()
        // Must follow initView, since loadRecords uses mAdapter and mPullRefreshLayout set up
        // there.
        loadRecords()
    }

    private fun initView() {
        val layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        mRecordList.layoutManager = layoutManager
        mRecordList.isScrollbarFadingEnabled = true

        mAdapter = ControlHistoryAdapter(this)
        mRecordList.adapter = mAdapter

        // 下拉刷新监听
        mPullRefreshLayout.setOnRefreshListener(object : PullToRefreshLayout.OnRefreshListener {
            override fun onRefresh(pullToRefreshLayout: PullToRefreshLayout?) {
                loadRecords()
            }

            override fun onLoadMore(pullToRefreshLayout: PullToRefreshLayout?) {
                // 不支持分页加载
            }
        })
    }

    fun loadRecords() {
        MainScope().launch {
            withLoading {
                // The fetch runs on the IO dispatcher, and execution returns to the main thread
                // for the adapter update.
                val response = withContext(Dispatchers.IO) {
                    GartaRo.i().fetchDeviceControlHistory(1, 100)
                }
                mAdapter.setRecords(response.history)
            }
            // Called after withLoading returns, so the refresh indicator is also told to finish
            // after the first load from onCreate.
            mPullRefreshLayout.refreshFinish(0)
        }
    }
}
