/*
 * Fetches the about info on the IO dispatcher inside withLoading, then shows its manual in
 * mTvManual, rendered from HTML, back on the main thread.
 */
package cn.gartaro.light.activities

import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.widget.TextView

import cn.gartaro.light.R
import cn.gartaro.light.esdk.GartaRo
import cn.gartaro.light.esdk.response.serverAboutInfo

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 使用说明: the server's user_manual text, shown as HTML.
 */
class ManualActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_manual)
        setTitle("使用说明")

        // Assigned inside the IO block and read after withContext returns, so the view gets the
        // fetched value and not this empty one.
        var info = serverAboutInfo()
        MainScope().launch {
            withLoading {
                withContext(Dispatchers.IO) {
                    // The token is set for this context before getAboutInfo, on the same
                    // background thread.
                    GartaRo.i().setToken(this@ManualActivity)
                    info = GartaRo.i().getAboutInfo()
                }
                // Makes links in the HTML tappable.
                findViewById<TextView>(R.id.mTvManual).movementMethod = LinkMovementMethod.getInstance()
                // A null manual shows as empty text.
                findViewById<TextView>(R.id.mTvManual).text = Html.fromHtml(info.userManual ?: "")
            }
        }
    }
}
