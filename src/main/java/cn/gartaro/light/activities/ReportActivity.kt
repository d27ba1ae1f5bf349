/*
 * Fetches the about info on the IO dispatcher inside withLoading, then writes its cust, sale and
 * addr values into three text views on the main thread, in the same steps as ManualActivity.
 */
package cn.gartaro.light.activities

import android.os.Bundle
import android.widget.TextView

import cn.gartaro.light.R
import cn.gartaro.light.esdk.GartaRo
import cn.gartaro.light.esdk.response.serverAboutInfo

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 问题反馈: where to report a problem, from the server's cust, sale and addr fields.
 */
class ReportActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_report)
        setTitle("问题反馈")

        var info = serverAboutInfo()
        MainScope().launch {
            withLoading {
                withContext(Dispatchers.IO) {
                    // Token first, then the request, both off the main thread.
                    GartaRo.i().setToken(this@ReportActivity)
                    info = GartaRo.i().getAboutInfo()
                }
                // These run after withContext returns, so they read the fetched info and not the
                // empty one made above.
                findViewById<TextView>(R.id.mTvCust).text = info.cust
                findViewById<TextView>(R.id.mTvSale).text = info.sale
                findViewById<TextView>(R.id.mTvAddr).text = info.addr
            }
        }
    }
}
