/*
 * Shows the user's devices in a pull-to-refresh swipe list, with a category filter and
 * swipe-to-delete. The list is fetched from the GartaRo client on the IO dispatcher, then applied
 * to the adapter on the main thread. Each fetch re-applies the filter in curState and reports the
 * number of light devices to MainActivity. mAdapter and curState are shared by loading, filtering
 * and deletion, so mAdapter must be assigned before any load or swipe callback runs.
 */
package cn.gartaro.light.fragments

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager

import cn.gartaro.light.R
import cn.gartaro.light.activities.BaseActivity
import cn.gartaro.light.activities.MainActivity
import cn.gartaro.light.activities.SelectDeviceTypeActivity
import cn.gartaro.light.adapter.DeviceAdapter
import cn.gartaro.light.esdk.GartaRo
import cn.gartaro.light.esdk.response.deviceSimpleInfo
import cn.gartaro.light.widgets.DevicePopup
import cn.gartaro.light.widgets.PullToRefreshLayout
import cn.gartaro.light.widgets.PullableRecyclerView

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.yanzhenjie.recyclerview.OnItemMenuClickListener
import com.yanzhenjie.recyclerview.SwipeMenuCreator
import com.yanzhenjie.recyclerview.SwipeMenuItem
import com.yanzhenjie.recyclerview.SwipeRecyclerView

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DeviceFragment : BaseFragment() {

    /**
     * Filter labels: refresh shows the label at an index and passes the same index to changeLevel,
     * so positions run from 0 to 5.
     */
    private val deviceList = arrayOf("所有设备", "在线设备", "离线设备", "智慧照明", "消防监控", "智慧电表")

    private lateinit var mAdapter: DeviceAdapter

    /**
     * Current filter index, re-applied after every reload and deletion.
     */
    var curState = 0

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // Inflating with a null parent means the container's layout params are not applied to the
        // root view.
        return inflater.inflate(R.layout.fragment_device, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initVew()
    }


    private fun initVew() {
        requireView().findViewById<TextView>(R.id.mTvDevice).setOnClickListener {
            DevicePopup(context, this@DeviceFragment).showPopupWindow(requireView().findViewById<TextView>(R.id.mTvDevice))
        }

        requireView().findViewById<PullToRefreshLayout>(R.id.mContainerLayout).setOnRefreshListener(object :
            PullToRefreshLayout.OnRefreshListener {
            override fun onRefresh(pullToRefreshLayout: PullToRefreshLayout) {
                MainScope().launch {
                    (requireActivity() as BaseActivity).withLoading {
                        getList()
                    }
                    // The pull indicator closes once the list has loaded.
                    pullToRefreshLayout.refreshFinish(0)
                }
            }
            override fun onLoadMore(pullToRefreshLayout: PullToRefreshLayout) {
            }
        })

        requireView().findViewById<PullableRecyclerView>(R.id.mRecyclerView).layoutManager = LinearLayoutManager(requireActivity(), LinearLayoutManager.VERTICAL, false)
        requireView().findViewById<PullableRecyclerView>(R.id.mRecyclerView).isScrollbarFadingEnabled = true
        requireView().findViewById<PullableRecyclerView>(R.id.mRecyclerView).setSwipeMenuCreator(swipeMenuCreator)
        requireView().findViewById<PullableRecyclerView>(R.id.mRecyclerView).setOnItemMenuClickListener(mMenuItemClickListener)
        // The adapter is created before the first load is launched because getList writes into it.
        mAdapter = DeviceAdapter(requireActivity())
        // MainScope dispatches to the main thread, so this body starts only after initVew returns
        // and the adapter is attached.
        MainScope().launch {
            base.withLoading {
                getList()
            }
        }
        requireView().findViewById<PullableRecyclerView>(R.id.mRecyclerView).adapter = mAdapter

        requireView().findViewById<FloatingActionButton>(R.id.mBtnAddDevice).setOnClickListener {
            val intent = Intent(requireActivity(), SelectDeviceTypeActivity::class.java)
            startActivity(intent)
        }
    }


    /**
     * Shows the label for position and switches the adapter to that filter without fetching again.
     */
    fun refresh(position:Int){
        requireView().findViewById<TextView>(R.id.mTvDevice).text = deviceList[position]
        curState = position
        mAdapter.changeLevel(curState)
    }

    /**
     * The empty-placeholder row gets no menu; every other row gets a single red delete button on
     * the right, dp_70 wide and as tall as the row.
     */
    private val swipeMenuCreator = SwipeMenuCreator { leftMenu, rightMenu, position ->
        val type = mAdapter.getItemViewType(position)
        if (type == mAdapter.viewTypeEmpty) {
            return@SwipeMenuCreator
        }

        // MATCH_PARENT 自适应高度，保持和Item一样高;
        val width = resources.getDimensionPixelSize(R.dimen.dp_70)
        val deleteItem = SwipeMenuItem(requireActivity())
            .setBackground(R.drawable.selector_red)
            .setText("删除")
            .setTextColor(Color.WHITE)
            .setWidth(width)
            .setHeight(ViewGroup.LayoutParams.MATCH_PARENT)
        rightMenu.addMenuItem(deleteItem)
    }

    private val mMenuItemClickListener = OnItemMenuClickListener { menuBridge, adapterPosition ->
        menuBridge.closeMenu()
        val direction = menuBridge.direction
        val menuPosition = menuBridge.position
        // -1: right-side menu (delete), 1: left-side menu
        if (direction == SwipeRecyclerView.RIGHT_DIRECTION) {
            MainScope().launch {
                delDevice(adapterPosition)
            }
        } else if (direction == SwipeRecyclerView.LEFT_DIRECTION) {
            Toast.makeText(
                requireActivity(),
                "list第" + adapterPosition + "; 左侧菜单第" + menuPosition,
                Toast.LENGTH_SHORT
            ).show()
        }
    }


    suspend fun getList() {    //获取列表

        // If withExc returns without the fetch assigning nodes, the adapter is updated with this
        // empty array and the light count becomes 0.
        var nodes = Array<deviceSimpleInfo>(0){deviceSimpleInfo()}

        withExc {
            withContext(Dispatchers.IO){
                // The token is set from the activity before each request.
                GartaRo.i().setToken(requireActivity())
                nodes = GartaRo.i().getAllDeviceLists()
            }
        }
        withContext(Dispatchers.Main){
            // The screen may have closed while the list loaded; nothing is left to update then.
            if (!isAdded) return@withContext
            mAdapter.update(nodes)
            mAdapter.changeLevel(curState)
            var lightNum = 0
            for (i in nodes.indices) {
                val handler = nodes[i].handler
                // Counts any handler containing "LIGHT" anywhere; for example, handlers "LIGHT_A",
                // "METER" and "XLIGHT" give 2.
                if (handler.indexOf("LIGHT") != -1){
                    lightNum++
                }
            }
            (requireActivity() as MainActivity).setLightNum(lightNum)
        }
    }

    suspend fun delDevice(position:Int) {
        // state becomes 1 only when deleteDevice returns without throwing; if the call throws
        // inside withExc, state stays 0 and the failure toast is shown.
        var state = 0
        // The ID is read from the adapter before switching to IO, while position still matches the
        // displayed row.
        val devID: Int = mAdapter.getDeviceID(position)
        withExc {
            withContext(Dispatchers.IO){
                GartaRo.i().setToken(requireActivity())
                GartaRo.i().deleteDevice(devID)
                state = 1
            }
        }
        if(state==0){
            // The toast runs on the caller's thread, which is main here because the listener
            // launches from MainScope.
            Toast.makeText(requireActivity(),"删除设备失败",Toast.LENGTH_SHORT).show()
            return
        }

        withContext(Dispatchers.Main){
            // The row is removed only after the server delete succeeds, and the filter is then
            // re-applied to the shortened list.
            mAdapter.delItem(position)
            mAdapter.changeLevel(curState)
            Toast.makeText(requireActivity(),"删除设备成功",Toast.LENGTH_SHORT).show()
        }
    }

}
