/*
 * Shows the light nodes of one device, named by the "devID" extra, in a two-column grid and lets
 * the user refresh, add, delete or open the device history. onCreate reads the extras, passes them
 * to the adapter, wires the pull-to-refresh and the two buttons, then loads the list. getList
 * fetches on the IO dispatcher and hands the result to the adapter on the main thread; it runs
 * again after the add screen returns and after each deletion.
 */
package cn.gartaro.light.activities

import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.GridLayoutManager
import cn.gartaro.light.R
import cn.gartaro.light.adapter.ItemControlAdapter
import cn.gartaro.light.esdk.GartaRo
import cn.gartaro.light.esdk.response.lightNodeInfo
import cn.gartaro.light.widgets.PullToRefreshLayout
import kotlinx.android.synthetic.main.activity_itemcontrol.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ItemControlActivity : BaseActivity() {

    /**
     * Request code checked in onActivityResult, so only a return from the add screen triggers a
     * reload.
     */
    private val ADD_LIGHT_REQUEST = 100

    var devID = -1
    var handler = ""
    /**
     * Starts with no data; the grid fills only once getList calls update.
     */
    var mAdapter = ItemControlAdapter(this, null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_itemcontrol)
        title = "模块选择"
        // Falls back to -1 when the extra is missing, and that value is still passed to the
        // adapter, the API and the child screens.
        devID = intent.getIntExtra("devID", -1)
        handler = intent.getStringExtra("handler")
        mContainerLayout.setOnRefreshListener(object : PullToRefreshLayout.OnRefreshListener {
            override fun onRefresh(pullToRefreshLayout: PullToRefreshLayout) {
                // The pull indicator closes once the node list has loaded.
                getList().invokeOnCompletion { pullToRefreshLayout.refreshFinish(0) }
            }

            override fun onLoadMore(pullToRefreshLayout: PullToRefreshLayout) {
            }
        })
        mRecyclerView.layoutManager = GridLayoutManager(this, 2)
        mRecyclerView.isScrollbarFadingEnabled = true
        mRecyclerView.adapter = mAdapter
        mAdapter.setDeviceId(devID)
        mAdapter.setHandler(handler)
        mTvAdd.setOnClickListener {
            val intent = Intent(this@ItemControlActivity, AddItemActivity::class.java)
            intent.putExtra("devID", devID)
            startActivityForResult(intent, ADD_LIGHT_REQUEST)
        }
        mTvHistory.setOnClickListener {
            val intent = Intent(this@ItemControlActivity, DeviceHistoryActivity::class.java)
            intent.putExtra("devID", devID)
            startActivity(intent)
        }
        getList()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The result code is not checked, so a cancelled add still reloads the list.
        if (requestCode == ADD_LIGHT_REQUEST) {
            getList()
        }
    }


    /**
     * Returns the Job so the refresh listener can wait for it to finish.
     */
    fun getList(): Job {
        var nodes: Array<lightNodeInfo> = arrayOf()
        return MainScope().launch {
            withLoading {
                withContext(Dispatchers.IO) {
                    // The token is set again before every fetch.
                    GartaRo.i().setToken(this@ItemControlActivity)
                    nodes = GartaRo.i().getDevLightNodesInfo(devID)
                }
                withContext(Dispatchers.Main) {
                    mAdapter.update(nodes)
                }
            }
        }
    }

    fun removeLight(lightID: Int) {
        MainScope().launch {
            withLoading {
                withContext(Dispatchers.IO) {
                    GartaRo.i().deleteLightNode(lightID)
                }
                // getList starts its own coroutine, so this loading wrapper ends without waiting
                // for the reload.
                getList()
            }
        }
    }
}
