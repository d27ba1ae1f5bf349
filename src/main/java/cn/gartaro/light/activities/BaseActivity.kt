/*
 * Gives activities a shared base: a loading dialog created in onCreate, a title setter, toast
 * helpers, and wrappers that run suspend blocks while catching request, I/O and other exceptions.
 * withLoading shows the dialog, runs the block through withExc, then dismisses it. withSilent
 * catches the same exceptions without toasts and reports success as a Boolean. Permission and
 * activity results send requests 124, 200 and 123 to the scanner screen, the installer, or the
 * unknown-sources settings page.
 */
package cn.gartaro.light.activities

import android.content.BroadcastReceiver
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import cn.gartaro.light.R
import cn.gartaro.light.esdk.RequestException
import cn.gartaro.light.utils.AutoInstall
import cn.gartaro.light.widgets.LoadingDialog

import com.king.zxing.CaptureActivity

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

open class BaseActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate, so the loading helpers must not run before it.
     */
    lateinit var loadingdialog:LoadingDialog
    /**
     * Looked up anew on each read, so setTitle needs the content view to contain R.id.title.
     */
    val titleTv get() = findViewById<TextView>(R.id.title)
    var mupdateReceiver:BroadcastReceiver?=null
    fun setReceiver(receiver:BroadcastReceiver){
        mupdateReceiver=receiver
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        loadingdialog= LoadingDialog(this)
    }
    fun onBackClick(view:View){
        onBackPressed()
    }
    /**
     * Overload taking String, so String arguments land here and write to the layout's own title
     * view instead of the window title.
     */
    fun setTitle(str: String){
        titleTv.text=str
    }

    /**
     * Can be called from any thread because the toast is posted on the main dispatcher.
     */
    fun Toase(msg:String) {
        MainScope().launch {
            withContext(Dispatchers.Main){
                Toast.makeText(this@BaseActivity,msg,Toast.LENGTH_SHORT).show()
            }
        }
    }
    fun Loading(){
        MainScope().launch {
            withContext(Dispatchers.Main){
                loadingdialog.show()
            }
        }
    }
    /**
     * Because withExc swallows every Exception, the dismiss step still runs after an ordinary
     * failure of fn.
     */
    suspend fun withLoading(fn: suspend ()->Unit){
        withContext(Dispatchers.Main){
            loadingdialog.show()
        }
        withExc(fn)
        withContext(Dispatchers.Main){
            loadingdialog.dismiss()
        }
    }
    /**
     * The specific RequestException and IOException clauses come before Exception so each gets its
     * own message.
     */
    protected suspend fun withExc(fn:suspend ()->Unit){
        try {
            fn()
        } catch (e:RequestException) {
            println("Request Exception: "+e.msg+e.apiCode)
            Toast.makeText(this@BaseActivity,e.msg,Toast.LENGTH_SHORT).show()
        } catch (e:IOException) {
            println("IOException: "+e.message)
            Toast.makeText(this@BaseActivity,"网络错误",Toast.LENGTH_SHORT).show()
        }
        catch (e:Exception) {
            println("Unknown Exception: "+e.message)
            Toast.makeText(this@BaseActivity,"未知错误",Toast.LENGTH_SHORT).show()
        }
    }
    /**
     * Returns true only when fn completes without throwing; an IOException, for example, is logged
     * and yields false with no toast.
     */
    protected suspend fun withSilent(fn:suspend ()->Unit):Boolean{
        try {
            fn()
        } catch (e:RequestException) {
            println("Request Exception: "+e.msg+e.apiCode)
            return false
        } catch (e:IOException) {
            println("IOException: "+e.message)
            return false
        }
        catch (e:Exception) {
            println("Unknown Exception: "+e.message)
            return false
        }
        return true
    }
    fun loadFinish(){
        MainScope().launch {
            withContext(Dispatchers.Main){
                loadingdialog.dismiss()
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 124) { // 打开扫码页面
            startActivityForResult(Intent(this, CaptureActivity::class.java),100)
        }else if(requestCode==200){
            // An empty or denied result opens the unknown-sources settings for this package under
            // request code 123.
            if(grantResults.size>0&&grantResults[0]==PackageManager.PERMISSION_GRANTED){
                AutoInstall.install(this)
            }else{
                val uri = Uri.parse("package:$packageName")
                startActivityForResult(Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, uri),123)
            }
        }
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Retries the install after returning from that settings screen, whatever resultCode it
        // reports.
        if(requestCode==123) {
            AutoInstall.install(this)
        }
    }
}
