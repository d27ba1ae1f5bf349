/*
 * Shows the lines of one light device as a 12-column grid and lets the user switch them, with
 * batch all-on/all-off buttons and pull-to-refresh. onCreate reads the intent extras and wires the
 * views, then loads the lines through GartaRo on the IO dispatcher and hands them to mAdapter.
 * mAdapter is the shared state: its item count sets the grid spans, and isAllOn decides which
 * batch button shows, so setBatchButton must run after each load or batch call. A handler of
 * "WIFI" hides both batch buttons, shows the options button and starts a capability check that may
 * reveal the energy button.
 */
package cn.gartaro.light.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout

import androidx.recyclerview.widget.GridLayoutManager

import cn.gartaro.light.R
import cn.gartaro.light.adapter.LineControlAdapter
import cn.gartaro.light.esdk.GartaRo
import cn.gartaro.light.widgets.PullToRefreshLayout2

import kotlinx.android.synthetic.main.activity_lightcontrol.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LightControlActivity : BaseActivity() {

    /**
     * The ids default to -1 when the extra is missing and are forwarded unchanged to the timer,
     * option and energy screens.
     */
    var lightID = -1
    var spec = "-1"
    var devID = -1
    var handler = ""
    var devName: String? = ""
    /**
     * The adapter starts with no data and is filled only by getList.
     */
    var mAdapter = LineControlAdapter(this, null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lightcontrol)
        handler = intent.getStringExtra("handler")
        spec = intent.getStringExtra("spec")
        devID = intent.getIntExtra("devID", -1)
        lightID = intent.getIntExtra("lightID", -1)
        devName = intent.getStringExtra("devName")
        // A missing devName falls back to a fixed title string.
        if (devName == null) {
            devName = "回路控制"
        }
        title = devName!!
        initView()
        // setBatchButton waits for getList to finish, so it reads the freshly loaded adapter
        // state.
        MainScope().launch {
            withLoading {
                getList()
            }
            setBatchButton()
        }
    }

    // Span size within the 12-column grid, chosen from the total number of lines
    fun spanSizeViaTotal(pos: Int): Int {
        // pos is ignored, so every cell gets the same span. For example, 8 lines give 8 % 4 == 0,
        // so span 3 and four per row. 9 lines fail % 4, pass % 3, so span 4 and three per row. 5
        // lines fall to span 3, leaving one cell on the second row.
        if (mAdapter.itemCount == 1) {
            return 12
        } else if (mAdapter.itemCount == 4) {
            return 6
        } else if (mAdapter.itemCount == 6) {
            return 4
        } else if (mAdapter.itemCount % 4 == 0) {
            return 3
        } else if (mAdapter.itemCount % 3 == 0) {
            return 4
        } else {
            return 3
        }
    }

    fun setBatchButton() {
        // WIFI devices have no batch on/off; initView hides both buttons for them.
        if (handler == "WIFI") return
        // When every line is on, only All Off is offered; otherwise only All On is offered.
        if (mAdapter.isAllOn()) {
            println("all on!!!!!")
            mTvAllOff.visibility = View.VISIBLE
            mTvAllOn.visibility = View.GONE
        } else {
            println("not all on!!!!!")
            mTvAllOff.visibility = View.GONE
            mTvAllOn.visibility = View.VISIBLE
        }
    }

    fun initView() {
        val manager = GridLayoutManager(this, 12)
        // The lookup is called for each position, but its answer depends only on the total count.
        manager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return spanSizeViaTotal(position)
            }
        }
        mLines.layoutManager = manager
        mLines.isScrollbarFadingEnabled = true
        mLines.adapter = mAdapter
        mTvTime.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val intent = Intent(this@LightControlActivity, TimerListActivity::class.java)
                intent.putExtra("lightID", lightID)
                intent.putExtra("devID", devID)
                startActivity(intent)
            }
        })

        mTvDeviceOpt.setOnClickListener {
            val intent = Intent(this, LightOptionActivity::class.java)
            intent.putExtra("devID", devID)
            intent.putExtra("lightID", lightID)
            intent.putExtra("devName", devName)
            startActivity(intent)
        }

        // Batch on/off stays hidden for WIFI devices: setBatchButton leaves them alone.
        if (handler == "WIFI") {
            mTvDeviceOpt.visibility = View.VISIBLE
            mTvAllOn.visibility = View.GONE
            mTvAllOff.visibility = View.GONE
            // Only WIFI devices query capabilities, and the energy button appears only when the
            // list contains "e01".
            checkDeviceCapability()
        }


        mTvEnergy.setOnClickListener {
            val intent = Intent(this, ElectricInfoActivity::class.java)
            intent.putExtra("devID", devID)
            startActivity(intent)
        }

        mTvAllOff.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                MainScope().launch {
                    withLoading {
                        allControl(lightID, false)
                    }
                }
            }
        })

        mTvAllOn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                MainScope().launch {
                    withLoading {
                        allControl(lightID, true)
                    }
                }
            }
        })
        val v = pullToRefreshLayout2
        v.setOnRefreshListener(object : PullToRefreshLayout2.OnRefreshListener {
            override fun onRefresh(pullToRefreshLayout: PullToRefreshLayout2) {
                // The list and batch button are reloaded before refreshFinish(0) ends the pull
                // gesture.
                MainScope().launch {
                    withLoading {
                        getList()
                    }
                    setBatchButton()
                    pullToRefreshLayout.refreshFinish(0)
                }
            }

            override fun onLoadMore(pullToRefreshLayout: PullToRefreshLayout2) {
            }
        })
    }
    private fun checkDeviceCapability() {
        MainScope().launch {
            withExc {
                // The capability query runs on the IO dispatcher, and the view is touched back in
                // MainScope.
                val devCapaList = withContext(Dispatchers.IO) {
                    GartaRo.i().loadDeviceCapalibityList(devID)
                }
                if (devCapaList.isNotEmpty() && devCapaList.contains("e01")) {
                    mTvEnergy.visibility = View.VISIBLE
                }
            }
        }
    }

    private fun getLayoutParams(weight: Float): LinearLayout.LayoutParams{
        // A zero width with a weight makes each spacer take its share of the row by weight.
        return LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, weight)
    }

    suspend fun getList() {
        val infos = withContext(Dispatchers.IO){
            GartaRo.i().getLightLinesInfo(lightID)
        }
        val infoSize = infos.size
        // Side spacers narrow the grid for small counts: 1 line gives weight 2f each side, 4 gives
        // 0.7f, and 3 or 6 give 0.3f. Any other count keeps the spacers' current layout params.
        if (infoSize == 1){
            mSpaceLeft.layoutParams = getLayoutParams(2f)
            mSpaceRight.layoutParams = getLayoutParams(2f)
        }else if (infoSize == 4){
            mSpaceLeft.layoutParams = getLayoutParams(0.7f)
            mSpaceRight.layoutParams = getLayoutParams(0.7f)
        }else if(infoSize == 6){
            mSpaceLeft.layoutParams = getLayoutParams(0.3f)
            mSpaceRight.layoutParams = getLayoutParams(0.3f)
        }else if (infoSize == 3){
            mSpaceLeft.layoutParams = getLayoutParams(0.3f)
            mSpaceRight.layoutParams = getLayoutParams(0.3f)
        }
        // Adapter updates are switched back to the main dispatcher.
        withContext(Dispatchers.Main) {
            mAdapter.update(infos)
        }
    }

    suspend fun allControl(lightID: Int, state: Boolean) {
        withContext(Dispatchers.IO) {
            // The token is set before the batch request, both on the IO dispatcher.
            GartaRo.i().setToken(this@LightControlActivity)
            GartaRo.i().batchLightLineState(lightID, state)
        }
        // After the request returns, each line's state is set locally without reloading the list,
        // and the batch button is then recomputed.
        mAdapter.allControl(state)
        setBatchButton()
    }

}
