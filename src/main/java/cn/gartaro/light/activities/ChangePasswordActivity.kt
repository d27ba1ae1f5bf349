/*
 * Lets the user change the account password. The button handler checks the three inputs in order,
 * and only if all pass does it send the old and new password off the main thread. It then shows a
 * confirmation and closes.
 */
package cn.gartaro.light.activities

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import cn.gartaro.light.R
import cn.gartaro.light.esdk.GartaRo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ChangePasswordActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_changepassword)
        setTitle("修改用户密码")

        findViewById<TextView>(R.id.mGoBtn).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                setNewPwd()
            }

        })
    }

    /**
     * Each failed check shows a toast and returns, so nothing is sent until the old password, new
     * password and confirmation all pass.
     */
    private fun setNewPwd(){
        var oldPwd:String = findViewById<EditText>(R.id.mCurPwd).text.toString()
        if(oldPwd.isEmpty()){
            Toase("必须先输入旧密码")
            return
        }
        var newPwd:String = findViewById<EditText>(R.id.mNewPwd).text.toString()
        if(newPwd.isEmpty()){
            Toase("请输入新密码")
            return
        }
        var newPwd2:String = findViewById<EditText>(R.id.mNewPwd2).text.toString()
        // This is exact string equality, so an empty confirmation fails whenever a new password
        // was entered.
        if(newPwd != newPwd2){
            Toase("新旧密码必须相同")
            return
        }

        MainScope().launch {
            withLoading {
                withContext(Dispatchers.IO){
                    GartaRo.i()
                        .changeProfilePassword(oldPwd, newPwd)
                }
                // Runs only after the IO call returns without throwing, so success is never
                // reported for a failed change.
                withContext(Dispatchers.Main) {
                    Toase("密码修改成功")
                    this@ChangePasswordActivity.finish()
                }
            }
        }
    }
}
