/*
 * Lets a user reset their password by SMS. The phone number can arrive prefilled, and optionally
 * locked, through intent extras. A get-code tap asks GartaRo for a code on the IO dispatcher and
 * then starts TimeService. A submit tap checks the four fields, calls GartaRo to reset the
 * password and closes the activity. A broadcast receiver, registered only between onResume and
 * onPause, keeps the get-code button disabled and shows the seconds left while "running" actions
 * arrive, and re-enables it on "end".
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
import cn.gartaro.light.utils.TimeService

import kotlinx.android.synthetic.main.activity_resetpassword.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ResetPasswordActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_resetpassword)
        setTitle("短信重置密码")

        val phone = intent.getStringExtra("phone")
        // phoneEditable defaults to true, so a caller must pass false to lock the field; a null or
        // empty phone extra leaves the field untouched.
        val phoneEditable = intent.getBooleanExtra("phoneEditable", true)
        if(phone != null && phone.isNotEmpty()){
            mEtPhone.setText(phone)
        }
        if(!phoneEditable){
            mEtPhone.isEnabled = false
        }

        //获取宽度
        val wm = this.getSystemService(Context.WINDOW_SERVICE) as WindowManager;
        val width = wm.getDefaultDisplay().width;
        // The header height is half the display width, e.g. 1080 px wide gives 540 px; the same
        // params object is then shared by the layout and its image.
        val height = width / 2;
        val layoutParams: LinearLayout.LayoutParams = mLyDlbg.getLayoutParams() as LinearLayout.LayoutParams
        layoutParams.height = height
        mLyDlbg.layoutParams = layoutParams
        mIvDlbg.layoutParams = layoutParams
        ScaleUtil.ScaleUtil(mLyDlbg, this, mLyDlbg.getLayoutParams() as LinearLayout.LayoutParams, 2, 1);
        ScaleUtil.ScaleUtil(mIvDlbg, this, mIvDlbg.getLayoutParams() as LinearLayout.LayoutParams, 2, 1);

        mTvLogin.setOnClickListener(){
            if(mEtPhone.text.toString()==""|| mEtCode.text.toString()==""
                || mEtPassword.text.toString()==""|| mEtPassword2.text.toString()==""){
                Toast.makeText(this,"手机号密码验证码不能为空",Toast.LENGTH_SHORT).show()
            }else if(mEtPassword2.text.toString() != mEtPassword.text.toString()){
                Toast.makeText(this,"密码不一致",Toast.LENGTH_SHORT).show()
            }else{
                MainScope().launch() {
                    withLoading {
                        reset()
                    }
                }
            }
        }

        mTvGetCode.setOnClickListener(){
            if(mEtPhone.text.toString()==""){
                Toast.makeText(this,"手机号不能为空",Toast.LENGTH_SHORT).show()
            }else{
                MainScope().launch(){
                    withLoading {
                        getSms()
                    }
                    // Runs after withLoading returns, so the service starts only if the code
                    // request did not throw.
                    startService(Intent(this@ResetPasswordActivity, TimeService::class.java))

                }
            }
        }

        mIvCanclePhone.setOnClickListener(){
            mEtPhone.setText("")
        }

        mIvCancleCode.setOnClickListener(){
            mEtCode.setText("")
        }

        mIvCanclePassword.setOnClickListener(){
            mEtPassword.setText("")
        }

        mIvCanclePassword2.setOnClickListener(){
            mEtPassword2.setText("")
        }

    }

    suspend fun getSms(){
        withContext(Dispatchers.IO){
            GartaRo.i().setContext(this@ResetPasswordActivity)
            GartaRo.i().getSmsCode(mEtPhone.text.toString())
        }
    }

    suspend fun reset(){
        withContext(Dispatchers.IO) {
            GartaRo.i().setContext(this@ResetPasswordActivity)
            // Runs on IO, and setContext is set again before the call, as in getSms.
            GartaRo.i().resetUserPassword(mEtPhone.text.toString(),mEtCode.text.toString(),mEtPassword2.text.toString())
        }
        withContext(Dispatchers.Main){
            Toast.makeText(baseContext, "重置密码成功，请前往使用新密码登录", Toast.LENGTH_LONG).show()
        }
        // The toast and finish are reached only when the reset call returns without throwing.
        finish()
    }



    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A result code of 200 from a launched activity closes this screen as well.
        if(resultCode==200){
            finish()
        }
    }


    private val mUpdateReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            when (action) {
                //服务计时开始
                "running" -> {
                    //将按钮设置为灰色不可点击，设置提示文字
                    if (mTvGetCode.isEnabled) {
                        mTvGetCode.isEnabled = false
                    }
                    mTvGetCode.setTextColor(resources.getColor(R.color.text_grey))
                    // The time extra is shown with an s suffix, e.g. 59 becomes 59s.
                    mTvGetCode.text = intent.getStringExtra("time") + "s"
                }
                //服务计时结束
                "end" -> {
                    mTvGetCode.isEnabled = true
                    mTvGetCode.setTextColor(resources.getColor(R.color.colorPrimary))
                    mTvGetCode.text = "重新获取"
                }
                else -> {}
            }
        }
    }

    private fun updateIntentFilter(): IntentFilter {
        val filter = IntentFilter()
        filter.addAction("running") //倒计时进行中…
        filter.addAction("end") //倒计时结束时发出广播
        return filter
    }

    override fun onResume() {
        super.onResume()
        registerReceiver(mUpdateReceiver, updateIntentFilter()) //注册广播动态接收器
    }

    override fun onPause() {
        super.onPause()
        // Paired with the registration in onResume so the receiver is never registered twice;
        // broadcasts sent while paused are not received.
        unregisterReceiver(mUpdateReceiver) //暂停活动时取消广播注册
    }
}
