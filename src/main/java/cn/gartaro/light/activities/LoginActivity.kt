/*
 * Runs the login screen: a saved session whose access token is not "-1" jumps straight to
 * MainActivity, otherwise the user signs in with account and password. A successful login stores
 * the response through SpUtil and opens MainActivity. The screen also sizes its banner to half the
 * screen width, links to phone-code login and password reset, and turns links in the policy label
 * into buttons that open PolicyActivity.
 */
package cn.gartaro.light.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import cn.gartaro.light.R
import cn.gartaro.light.esdk.GartaRo
import cn.gartaro.light.esdk.response.userLoginResponse
import cn.gartaro.light.utils.ScaleUtil
import cn.gartaro.light.utils.SpUtil

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LoginActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        title= "智慧用电"
        //判断是否登录，已登录则直接跳转
        if(SpUtil.getUserInfo(this).accessToken != "-1"){

            startActivity(Intent(this, MainActivity::class.java) )
            finish()
        }
//登录页面适配
        val wm: WindowManager = this.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val width: Int = wm.getDefaultDisplay().getWidth()

        val bannerParams = findViewById<LinearLayout>(R.id.mLyDlbg).layoutParams as LinearLayout.LayoutParams
        // Banner height is half the display width, e.g. 1080 px wide gives 540 px, and the same
        // params object is shared by the layout and its image.
        bannerParams.height = (width / 2 )
        findViewById<LinearLayout>(R.id.mLyDlbg).layoutParams = bannerParams
        findViewById<ImageView>(R.id.mIvDlbg).layoutParams = bannerParams
        ScaleUtil.ScaleUtil(findViewById<LinearLayout>(R.id.mLyDlbg), this, findViewById<LinearLayout>(R.id.mLyDlbg).layoutParams as LinearLayout.LayoutParams, 2,1)
        ScaleUtil.ScaleUtil(findViewById<ImageView>(R.id.mIvDlbg), this, findViewById<ImageView>(R.id.mIvDlbg).layoutParams as LinearLayout.LayoutParams, 2,1)

        findViewById<ImageView>(R.id.mIvCancleAccount).setOnClickListener{
            findViewById<EditText>(R.id.mEtAccount).setText("")
        }
        findViewById<ImageView>(R.id.mIvCanclePassword).setOnClickListener{
            findViewById<EditText>(R.id.mEtPassword).setText("")
        }
        //手机验证码登录
        findViewById<TextView>(R.id.mTvPhoneLogin).setOnClickListener {
            val intent = Intent(this, PhoneLoginActivity::class.java)
            startActivity(intent)
        }
//账号密码登录
        findViewById<ImageView>(R.id.mIvCancleAccount).setOnClickListener{
            findViewById<EditText>(R.id.mEtAccount).setText("")
        }
        findViewById<ImageView>(R.id.mIvCanclePassword).setOnClickListener{
            findViewById<EditText>(R.id.mEtPassword).setText("")
        }
        findViewById<TextView>(R.id.mTvLogin).setOnClickListener {
            // Only a fully empty field is rejected; input made only of spaces passes on to login.
            if(findViewById<EditText>(R.id.mEtAccount).getText().toString() == "" || findViewById<EditText>(R.id.mEtPassword).getText().toString() == ""){
                Toast.makeText(this,"账号密码不能为空",Toast.LENGTH_SHORT).show();
            }else{
                // The loading wrapper runs around the suspend login, so navigation happens only
                // after login() returns.
                MainScope().launch {
                    withLoading {
                        login()
                    }
                }
            }

        }
        //重置密码
        findViewById<TextView>(R.id.mTvResetPassword).setOnClickListener {
            val intent = Intent(this, ResetPasswordActivity::class.java)
            startActivity(intent)
        }

        val label = findViewById<TextView>(R.id.mPolicyLabel)
        setClickSpan(label)

    }
    /**
     * The policy string resource is parsed as HTML, and each of its URLSpans is swapped for an
     * in-app click handler; LinkMovementMethod is what passes touches on to those spans.
     */
    private fun setClickSpan(label: TextView) {
        val htmlStrings: Spanned =
            Html.fromHtml(resources.getString(R.string.login_policy_label))
        val ssb = SpannableStringBuilder(htmlStrings)
        val len = htmlStrings.length
        val spans = ssb.getSpans(0, len, URLSpan::class.java)
        for (i in spans.indices) {
            val span = spans[i]
            // The index i picks the page to show, so the order of spans in the returned array
            // decides which link opens which page.
            makeLinkClickable( i,ssb , span)
        }
        label.text = ssb
        label.movementMethod = LinkMovementMethod.getInstance()
    }

//通过将clickablespan设置到对应的span entry上
    private fun makeLinkClickable(pos: Int, ssb: SpannableStringBuilder, span: URLSpan?) {
        if (span == null) {
            return
        }
        val start = ssb.getSpanStart(span)
        val end = ssb.getSpanEnd(span)
        val flags = ssb.getSpanFlags(span)
        val clickable: ClickableSpan =object : ClickableSpan() {
            override fun onClick(view: View) {

                val intent: Intent = Intent(baseContext, PolicyActivity::class.java)

                // Index 0 opens "policy" and 1 opens "service"; any further link starts
                // PolicyActivity with no "content" extra.
                when (pos) {
                    0 -> intent.putExtra("content", "policy")
                    1 -> intent.putExtra("content", "service")
                }
                startActivity(intent)
            }
        }
        // The same start, end and flags keep the new span over exactly the linked text, and
        // removing the URLSpan drops the original URL target.
        ssb.setSpan(clickable, start, end, flags)
        ssb.removeSpan(span)
    }

    suspend fun login(){
            // The login call runs on the IO dispatcher; if it throws, the response is not saved
            // and the code that opens MainActivity is never reached.
            withContext(Dispatchers.IO) {
                GartaRo.i().setContext(this@LoginActivity);
                val res:userLoginResponse = GartaRo.i().userLogin(findViewById<EditText>(R.id.mEtAccount).getText().toString(),findViewById<EditText>(R.id.mEtPassword).getText().toString())
                SpUtil.setUserInfo(this@LoginActivity,res)
            }
        startActivity(Intent(this, MainActivity::class.java) )
        finish()
    }
    }
