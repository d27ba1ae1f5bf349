/*
 * Shows one message received in the "info" extra, with its title, creation time and HTML body with
 * tappable links, then marks it read after a delay. The hasRead field is shared by the delayed
 * check in setMessageRead and by onBackPressed. Leaving with the back button within three seconds
 * resets it, so the read call is skipped.
 */
package cn.gartaro.light.activities

import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.widget.TextView
import cn.gartaro.light.R
import cn.gartaro.light.esdk.GartaRo
import cn.gartaro.light.esdk.response.userMessageInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MsgDetailActivity : BaseActivity(){
    lateinit var info : userMessageInfo

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_msgdetail)

        // The caller must put a userMessageInfo under "info". A missing or different extra makes
        // this cast throw.
        info = intent.getSerializableExtra("info") as userMessageInfo

        title = "消息详情"

        findViewById<TextView>(R.id.mTvTitle).text = info.title
        findViewById<TextView>(R.id.mTvData).text = info.createdAt
        val html = Html.fromHtml(info.content)
        // LinkMovementMethod makes anchors in the parsed HTML respond to taps.
        findViewById<TextView>(R.id.mTvContent).movementMethod = LinkMovementMethod.getInstance()
        findViewById<TextView>(R.id.mTvContent).text = html

        setMessageRead()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Clearing the flag here makes a pending check in setMessageRead skip the read call.
        hasRead = 0
    }

    /**
     * 1 while a read check is waiting, 0 after back was pressed.
     */
    var hasRead = 0

    // Marks the message as read only if the user stays on the screen for 3 seconds
    private fun setMessageRead(){
        MainScope().launch {
            withExc {
                withContext(Dispatchers.IO){
                    // Set before the wait so that only a back press during the 3000 ms can turn it
                    // off.
                    hasRead = 1
                    delay(3000)
                    if(hasRead == 1){
                        GartaRo.i().setMessageRead(info.id)
                    }
                }
            }
        }
    }
}
