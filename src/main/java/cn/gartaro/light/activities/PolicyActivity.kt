/*
 * Shows either the privacy policy or the service agreement, depending on the "content" extra, by
 * reading a raw text resource and rendering it as HTML with tappable links.
 */
package cn.gartaro.light.activities

import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.widget.TextView
import cn.gartaro.light.R

class PolicyActivity : BaseActivity(){
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_policy)
        title = "服务协议与隐私条款"

        val content = intent.getStringExtra("content")
        var txt = ""
        // Any other value, or no extra at all, leaves txt empty and the view blank; use closes the
        // stream after reading.
        if(content == "policy")
            txt = resources.openRawResource(R.raw.policy_zh).use { org.apache.commons.io.IOUtils.toString(it) }
        else if(content == "service")
            txt = resources.openRawResource(R.raw.service_zh).use { org.apache.commons.io.IOUtils.toString(it) }
        var html = Html.fromHtml(txt)

        findViewById<TextView>(R.id.mTvContent).movementMethod = LinkMovementMethod.getInstance()
        findViewById<TextView>(R.id.mTvContent).text = html
    }
}
