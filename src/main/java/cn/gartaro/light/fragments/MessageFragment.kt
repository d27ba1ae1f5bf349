/*
 * Loads user messages through GartaRo on the IO dispatcher and shows them in a swipeable,
 * pull-to-refresh list that four tabs filter. getList feeds the adapter, reapplies the tab filter
 * held in curState, reports the unread count to MainActivity and swaps in an empty-state
 * background. It runs once when the view is created and again on each pull. Swipe menu taps mark a
 * message read or delete it by id, each inside withLoading, and a delete rechecks the empty
 * background.
 */
package cn.gartaro.light.fragments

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
import cn.gartaro.light.adapter.MsgAdapter
import cn.gartaro.light.esdk.GartaRo
import cn.gartaro.light.esdk.response.userMessageListResponse
import cn.gartaro.light.widgets.PullToRefreshLayout
import cn.gartaro.light.widgets.PullableRecyclerView
import com.yanzhenjie.recyclerview.OnItemMenuClickListener
import com.yanzhenjie.recyclerview.SwipeMenuCreator
import com.yanzhenjie.recyclerview.SwipeMenuItem
import com.yanzhenjie.recyclerview.SwipeRecyclerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MessageFragment : BaseFragment() {
    /**
     * Active filter tab, set by the tab listeners below: 0 for mTvAll, 1 for mTvWarn, 2 for
     * mTvError, 3 for mTvSystem. getList hands it back to the adapter after each reload, so a
     * refresh keeps the chosen tab.
     */
    var curState: Int = 0
    /**
     * Assigned in onViewCreated; every use is in a callback or coroutine that runs after that
     * method has returned.
     */
    private lateinit var mAdapter: MsgAdapter
    /**
     * Builds two right-side items of the same pixel width. The order they are added in sets
     * menuPosition in the click listener: 0 is the read item and 1 is the delete item.
     */
    private val swipeMenuCreator =
        SwipeMenuCreator { _, smRight, _ ->
            val width = resources.getDimensionPixelSize(R.dimen.dp_70)
            var item = SwipeMenuItem(requireActivity())
                .setBackground(R.drawable.selector_green)
                .setText("已读")
                .setTextColor(Color.WHITE)
                .setWidth(width)
                .setHeight(ViewGroup.LayoutParams.MATCH_PARENT)
            smRight.addMenuItem(item)

            item = SwipeMenuItem(requireActivity())
                .setBackground(R.drawable.selector_red)
                .setText("删除")
                .setTextColor(Color.WHITE)
                .setWidth(width)
                .setHeight(ViewGroup.LayoutParams.MATCH_PARENT)
            smRight.addMenuItem(item)
        }


    private val mMenuItemClickListener =
        OnItemMenuClickListener { menuBridge, adapterPosition ->
            // 任何操作必须先关闭菜单，否则可能出现Item菜单打开状态错乱。
            menuBridge.closeMenu()

            // 左侧还是右侧菜单：
            val direction = menuBridge.direction
            // 菜单在Item中的Position：
            val menuPosition = menuBridge.position

            // -1: right-side menu, 1: left-side menu
            if (direction == SwipeRecyclerView.RIGHT_DIRECTION) {
                // Both actions are suspending, so each tap gets its own coroutine on the main
                // dispatcher.
                if (menuPosition == 0) {
                    MainScope().launch {
                        setMsgRead(adapterPosition)
                    }
                } else if (menuPosition == 1) {
                    MainScope().launch {
                        removeMessage(adapterPosition)
                    }
                }
            } else if (direction == SwipeRecyclerView.LEFT_DIRECTION) {
                Toast.makeText(
                    requireActivity(),
                    "list第" + adapterPosition + "; 左侧菜单第" + menuPosition,
                    Toast.LENGTH_SHORT
                ).show()
            }
        }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_msg, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        requireView().findViewById<PullToRefreshLayout>(R.id.pullToRefreshLayoutmsg)
            .setOnRefreshListener(object : PullToRefreshLayout.OnRefreshListener {
                override fun onRefresh(pullToRefreshLayout: PullToRefreshLayout) {
                    MainScope().launch {
                        (requireActivity() as BaseActivity).withLoading {
                            getList()
                        }
                        // The pull indicator closes once the list has loaded.
                        pullToRefreshLayout.refreshFinish(0)
                    }
                }

                override fun onLoadMore(pullToRefreshLayout: PullToRefreshLayout) {}
            })

        requireView().findViewById<PullableRecyclerView>(R.id.mRecyclerView)
            .setLayoutManager(LinearLayoutManager(requireActivity()))
        requireView().findViewById<PullableRecyclerView>(R.id.mRecyclerView)
            .setSwipeMenuCreator(swipeMenuCreator)
        requireView().findViewById<PullableRecyclerView>(R.id.mRecyclerView)
            .setOnItemMenuClickListener(mMenuItemClickListener)
        mAdapter = MsgAdapter(requireActivity())
        // MainScope dispatches to Dispatchers.Main rather than running inline, so the rest of this
        // method, including setAdapter below, finishes before getList starts.
        MainScope().launch {
            getList()
        }
        requireView().findViewById<PullableRecyclerView>(R.id.mRecyclerView)
            .setAdapter(mAdapter)

        // curTv is shared by all four tab listeners and marks the highlighted tab; it starts at
        // the all tab to match curState 0. For example, tapping warn after all turns mTvAll back
        // to text_black, sets curState to 1, filters the adapter and colours mTvWarn with
        // colorPrimary.
        var curTv = requireView().findViewById<TextView>(R.id.mTvAll)
        requireView().findViewById<TextView>(R.id.mTvAll).setOnClickListener(object :View.OnClickListener{
            override fun onClick(p0: View?) {
                curTv.setTextColor(resources.getColor(R.color.text_black))
                curTv = requireView().findViewById(R.id.mTvAll)
                curState = 0
                mAdapter.changeLevel(curState)
                curTv.setTextColor(resources.getColor(R.color.colorPrimary))
            }
        })

        requireView().findViewById<TextView>(R.id.mTvWarn).setOnClickListener(object :View.OnClickListener{
            override fun onClick(p0: View?) {
                curTv.setTextColor(resources.getColor(R.color.text_black))
                curTv = requireView().findViewById(R.id.mTvWarn)
                curState = 1
                mAdapter.changeLevel(curState)
                curTv.setTextColor(resources.getColor(R.color.colorPrimary))
            }
        })

        requireView().findViewById<TextView>(R.id.mTvError).setOnClickListener(object :View.OnClickListener{
            override fun onClick(p0: View?) {
                curTv.setTextColor(resources.getColor(R.color.text_black))
                curTv = requireView().findViewById(R.id.mTvError)
                curState = 2
                mAdapter.changeLevel(curState)
                curTv.setTextColor(resources.getColor(R.color.colorPrimary))
            }
        })

        requireView().findViewById<TextView>(R.id.mTvSystem).setOnClickListener(object :View.OnClickListener{
            override fun onClick(p0: View?) {
                curTv.setTextColor(resources.getColor(R.color.text_black))
                curTv = requireView().findViewById(R.id.mTvSystem)
                curState = 3
                mAdapter.changeLevel(curState)
                curTv.setTextColor(resources.getColor(R.color.colorPrimary))
            }
        })

    }

    /**
     * The message is taken by position before the network call, so its id is fixed first.
     * setItemRead follows setMessageRead in the same block, so it is skipped if that call throws.
     */
    suspend fun setMsgRead(position: Int) {
        val message = mAdapter.getMessage(position)
        base.withLoading {
            withContext(Dispatchers.IO) { GartaRo.i().setMessageRead(message.id) }
            mAdapter.setItemRead(position)
        }
    }

    /**
     * The server delete and the adapter removal both go by message id, not by position. The empty
     * check runs after the withLoading block, so removing the last item shows the empty
     * background.
     */
    suspend fun removeMessage(position: Int) {
        val message = mAdapter.getMessage(position)
        base.withLoading {
            withContext(Dispatchers.IO) { GartaRo.i().deleteUserMessage(message.id) }
            mAdapter.deleteMsgItem(message.id)
        }
        setBackgroundIfEmpty()
    }

    /**
     * Passing 0 to setBackgroundResource removes the background, so a list that has items again
     * drops the empty-state image.
     */
    fun setBackgroundIfEmpty() {
        if (mAdapter.itemCount == 0) {
            requireView().findViewById<PullToRefreshLayout>(R.id.pullToRefreshLayoutmsg)
                .setBackgroundResource(R.drawable.message_empty_bg)
        } else {
            requireView().findViewById<PullToRefreshLayout>(R.id.pullToRefreshLayoutmsg)
                .setBackgroundResource(0)
        }
    }

    suspend fun getList() {
        // Written inside the IO block and read back on the main thread. If no response was
        // assigned, it stays null and the method returns without touching the adapter or the
        // unread count.
        var nodes: userMessageListResponse? = null
        withExc {
            withContext(Dispatchers.IO) {
                // The token is set on the same IO pass, right before the list request.
                GartaRo.i().setToken(requireActivity())
                nodes = GartaRo.i().getUserMessageList(1, 100, true)
            }
        }
        if (nodes == null) return

        withContext(Dispatchers.Main) {
            // The screen may have closed while the list loaded; nothing is left to update then.
            if (!isAdded) return@withContext
            mAdapter.update(nodes!!.messages)
            // Called after update, so the current tab's filter applies to the new data.
            mAdapter.changeLevel(curState)
            // Counts UNREAD over the whole fetched list, not just the filtered tab; for example,
            // readStat values UNREAD, READ, UNREAD give 2 for setUnReadNum. The cast requires the
            // host activity to be MainActivity.
            var count = 0
            for (i in nodes!!.messages.indices) {
                if (nodes!!.messages[i].readStat.equals("UNREAD")) {
                    count += 1
                }
            }
            (requireActivity() as MainActivity).setUnReadNum(count)
            setBackgroundIfEmpty()
        }
    }
}
