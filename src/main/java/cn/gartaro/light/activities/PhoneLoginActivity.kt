/*
 * Signs a user in with a phone number and an SMS code. Each button tap launches a coroutine on the
 * main thread that runs the GartaRo SDK call on the IO dispatcher and then returns to the main
 * thread for UI work. Requesting a code starts TimeService. The broadcast receiver turns its
 * "running" and "end" actions into a countdown on the get-code button, but only between onResume
 * and onPause. A successful login saves the SDK result through SpUtil, then opens MainActivity and
 * closes this screen.
 */
package cn.gartaro.light.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.Toast
import cn.gartaro.light.R
import cn.gartaro.light.esdk.GartaRo
import cn.gartaro.light.utils.ScaleUtil
import cn.gartaro.light.utils.SpUtil
import cn.gartaro.light.utils.TimeService
import kotlinx.android.synthetic.main.activity_phonelogin.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PhoneLoginActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_phonelogin)
        title = "手机号登录"

        val wm = this.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val width = wm.defaultDisplay.width
        val params = mLyDlbg.layoutParams as LinearLayout.LayoutParams
        // Keeps the banner at half the screen width; for example, a 1080-pixel-wide display gives
        // a 540-pixel height.
        params.height = width / 2
        mLyDlbg.layoutParams = params
        mIvDlbg.layoutParams = params
        ScaleUtil.ScaleUtil(
            mLyDlbg,
            this@PhoneLoginActivity,
            mLyDlbg.layoutParams as LinearLayout.LayoutParams,
            2,
            1
        )
        ScaleUtil.ScaleUtil(
            mIvDlbg,
            this@PhoneLoginActivity,
            mIvDlbg.layoutParams as LinearLayout.LayoutParams,
            2,
            1
        )
        // 登陆按钮监听
        mTvLogin.setOnClickListener {
            val intent = Intent(this, MainActivity::class.java)
            startActivity(intent)
            finish()
        }
        // 获取验证码按钮监听
        mTvGetCode.setOnClickListener {
            // Only an exactly empty field is rejected, so a phone number of spaces still goes to
            // the SDK.
            if (mEtPhone.text.toString() == "") {
                Toast.makeText(this, "手机号不能为空", Toast.LENGTH_SHORT).show()
            } else {
                MainScope().launch {
                    withLoading {
                        getSms()
                    }
                }
            }
        }

        //登录
        mTvLogin.setOnClickListener {
            // Both fields must be non-empty before the SDK is called; otherwise only a toast is
            // shown.
            if (mEtPhone.text.toString() != "" && mEtCode.text.toString() != "") {
                MainScope().launch {
                    withLoading { login() }
                }
            } else {
                Toast.makeText(this, "手机号验证码不能为空", Toast.LENGTH_SHORT).show()
            }
        }
        mIvCanclePhone.setOnClickListener {
            mEtPhone.setText("")
        }
        mIvCancleCode.setOnClickListener {
            mEtCode.setText("")
        }

    }

    suspend fun getSms() {
        withContext(Dispatchers.IO) {
            // The SDK's context is set again before each call.
            GartaRo.i().setContext(this@PhoneLoginActivity)
            GartaRo.i().getSmsCode(mEtPhone.text.toString())
        }

        // Runs on the main thread after the IO block returns, so the countdown service starts only
        // if getSmsCode did not throw.
        startService(Intent(this, TimeService::class.java))
    }

    suspend fun login() {
        withContext(Dispatchers.IO) {
            GartaRo.i().setContext(this@PhoneLoginActivity)
            val result = GartaRo.i().smsLogin(mEtPhone.text.toString(), mEtCode.text.toString())
            // The result is saved before navigation, so MainActivity opens only after the user
            // info is stored.
            SpUtil.setUserInfo(this@PhoneLoginActivity, result)
        }
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    //动态注册广播接收器
    private val mUpdateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            //收到广播要做的事
            when (intent.action) {
                "running" -> {
                    if (mTvGetCode.isEnabled) {
                        mTvGetCode.isEnabled = false
                    }
                    mTvGetCode.setTextColor(resources.getColor(R.color.text_grey))
                    // The "time" extra from each "running" broadcast becomes the button label, so
                    // "59" shows as "59s".
                    mTvGetCode.text = intent.getStringExtra("time") + "s"

                }
                "end" -> {
                    // Re-enables the button so the user can request a new code.
                    mTvGetCode.isEnabled = true
                    mTvGetCode.setTextColor(resources.getColor(R.color.colorPrimary))
                    mTvGetCode.text = "重新获取"
                }
            }
        }
    }

    //动态注册intentFilter
    private fun updateIntentFilter(): IntentFilter {
        return IntentFilter().apply {
            addAction("running")
            addAction("end")
        }
    }

    override fun onResume() {
        super.onResume()
        val intentFilter = updateIntentFilter()
        // Registration in onResume and removal in onPause form a pair, so ticks sent while the
        // screen is paused are missed and the button keeps its last label until the next
        // broadcast.
        registerReceiver(mUpdateReceiver, intentFilter)
    }

    override fun onPause() {
        super.onPause()
        unregisterReceiver(mUpdateReceiver)
    }
}
