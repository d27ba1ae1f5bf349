/*
 * Shows the timers of one device, whose id comes in through the intent, and lets the user reload
 * by pulling, add a timer on another screen, or disable, resume and delete timers from a
 * right-swipe menu. Each reload starts a coroutine that runs getList: the list is fetched on the
 * IO dispatcher and then handed to the adapter on the main thread. A toggle or delete calls
 * GartaRo on IO inside withLoading and then changes only the adapter's local copy, without
 * fetching again. Coming back from the add screen with request code 100 triggers a reload.
 */
package cn.gartaro.light.activities

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager

import cn.gartaro.light.R
import cn.gartaro.light.adapter.TimerAdapter
import cn.gartaro.light.esdk.GartaRo
import cn.gartaro.light.esdk.response.deviceTimerInfo
import cn.gartaro.light.widgets.PullToRefreshLayout
import cn.gartaro.light.widgets.PullableRecyclerView

import com.yanzhenjie.recyclerview.OnItemMenuClickListener
import com.yanzhenjie.recyclerview.SwipeMenu
import com.yanzhenjie.recyclerview.SwipeMenuCreator
import com.yanzhenjie.recyclerview.SwipeMenuItem
import com.yanzhenjie.recyclerview.SwipeRecyclerView

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TimerListActivity : BaseActivity() {
    /**
     * Both ids fall back to -1 when the extra is missing, and they are passed to the add screen as
     * they are.
     */
    var devID: Int = -1
    var lightID: Int = -1
    /**
     * Holds the last fetched timers and is replaced as a whole on each getList call.
     */
    var nodes: Array<deviceTimerInfo> = arrayOf()
    var mAdapter = TimerAdapter(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settime)
        title = "设备定时"
        devID = intent.getIntExtra("devID", -1)
        lightID = intent.getIntExtra("lightID", -1)
        findViewById<PullToRefreshLayout>(R.id.pullToRefreshLayouttime).setOnRefreshListener(object : PullToRefreshLayout.OnRefreshListener {
            override fun onRefresh(pullToRefreshLayout: PullToRefreshLayout) {
                // The refresh indicator closes once the new list has arrived.
                refreshTimer().invokeOnCompletion { pullToRefreshLayout.refreshFinish(0) }
            }

            override fun onLoadMore(pullToRefreshLayout: PullToRefreshLayout) {
            }
        })
        findViewById<PullableRecyclerView>(R.id.mRecyclerView).layoutManager = LinearLayoutManager(this)
        findViewById<PullableRecyclerView>(R.id.mRecyclerView).setSwipeMenuCreator(swipeMenuCreator)
        findViewById<PullableRecyclerView>(R.id.mRecyclerView).setOnItemMenuClickListener(mMenuItemClickListener)
        findViewById<PullableRecyclerView>(R.id.mRecyclerView).adapter = mAdapter
        // First load when the screen opens; it does not wait for the user to pull.
        refreshTimer()
        findViewById<ImageView>(R.id.mIvAddTime).setOnClickListener {
            val intent = Intent(this, AddDevTimerActivity::class.java)
            intent.putExtra("lightID", lightID)
            intent.putExtra("devID", devID)
            // Request code 100 must match the check in onActivityResult, which reloads whatever
            // the result code is.
            startActivityForResult(intent, 100)
        }
    }

    private fun refreshTimer(): Job {
        // The returned Job lets the pull-to-refresh callback close its indicator when loading
        // ends.
        return MainScope().launch {
            getList()
        }
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 100) {
            refreshTimer()
        }
    }

    /**
     * Runs for each item position and gives the right menu two entries: index 0 toggles and index
     * 1 deletes, which is the order the click listener depends on. The toggle shows the resume
     * label only when the timer's stat is "DISABLED", and the disable label for any other stat.
     */
    private val swipeMenuCreator = SwipeMenuCreator { swipeLeftMenu: SwipeMenu, swipeRightMenu: SwipeMenu, position: Int ->
        val width = resources.getDimensionPixelSize(R.dimen.dp_70)
        val toggleItem = SwipeMenuItem(this).setBackground(R.drawable.selector_green)
        toggleItem.setText(if(mAdapter.getTimer(position).stat == "DISABLED") "恢复"
                else "禁用")
            .setTextColor(Color.WHITE).setWidth(width).setHeight(ViewGroup.LayoutParams.MATCH_PARENT)
        swipeRightMenu.addMenuItem(toggleItem)
        val deleteItem = SwipeMenuItem(this).setBackground(R.drawable.selector_red)
        deleteItem.setText("删除").setTextColor(Color.WHITE).setWidth(width).setHeight(ViewGroup.LayoutParams.MATCH_PARENT)
        swipeRightMenu.addMenuItem(deleteItem)
    }

    private fun changeDevTimer(pos: Int) {
        val timer = mAdapter.getTimer(pos)
        MainScope().launch{
            withLoading{
                // The new stat is worked out from the old one: "VALID" becomes "DISABLED", and any
                // other value becomes "VALID".
                val stat = if (timer.stat == "VALID") "DISABLED" else "VALID"
                withContext(Dispatchers.IO) {
                    // A stat other than "VALID" or "DISABLED" makes no server call.
                    if (timer.stat == "VALID") {
                        GartaRo.i().disableDeviceTimer(timer.deviceID, timer.timerID)
                    }else if(timer.stat == "DISABLED"){
                        GartaRo.i().resumeDeviceTimer(timer.deviceID, timer.timerID)
                    }
                }
                // Runs after the IO block returns, so the row changes only after the call has
                // finished.
                mAdapter.changeTimerStat(pos, stat)
            }
        }

    }

    private val mMenuItemClickListener = OnItemMenuClickListener { menuBridge, position ->
        menuBridge.closeMenu()
        val direction = menuBridge.direction
        val menuPosition = menuBridge.position

        // -1: menu on the right side of the item
        if (direction == SwipeRecyclerView.RIGHT_DIRECTION) {
            if (menuPosition == 0) changeDevTimer(position)
            else if (menuPosition == 1) removeDevTimer(position)
        }
    }



    private fun removeDevTimer(i: Int) {
        // The id is read before the coroutine starts, so the delete goes to the timer that was
        // tapped.
        val timerID = mAdapter.getTimerID(i)
        MainScope().launch {
            withLoading{
                withContext(Dispatchers.IO) {
                    // The device id used here is the activity's devID, while the toggle uses the
                    // timer's own deviceID.
                    GartaRo.i().deleteDeviceTimer(devID, timerID)
                }
            }
            withContext(Dispatchers.Main) {
                // The row is removed by its index once withLoading has returned.
                mAdapter.delItem(i)
                Toast.makeText(baseContext, "删除定时器成功", Toast.LENGTH_SHORT).show()
            }
        }
    }

    suspend fun getList() {
        withContext(Dispatchers.IO) {
            // The token is set again from this activity before every list request.
            GartaRo.i().setToken(this@TimerListActivity)
            nodes = GartaRo.i().getDeviceTimerList(devID, 1, 100).timerLists
        }
        withContext(Dispatchers.Main) {
            // The adapter gets the whole new array, with no item-by-item merge.
            mAdapter.update(nodes)
        }
    }

}
