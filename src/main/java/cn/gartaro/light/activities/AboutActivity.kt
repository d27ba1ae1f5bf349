/*
 * Shows the about screen: it sizes a header image area from the display width, shows fixed build
 * and version text, and checks for a newer app version when the update view is tapped. The check
 * runs on the IO dispatcher inside withLoading. Back on the main thread it either shows a toast or
 * builds an UpdateUtil and shows its dialog. On Android 6.0 and later it first asks for storage
 * write permission if that is missing, and the permission callback then opens the same dialog, so
 * updateUtil is assigned before the request is made.
 */
package cn.gartaro.light.activities

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import cn.gartaro.light.R
import cn.gartaro.light.esdk.GartaRo
import cn.gartaro.light.esdk.request.appUpgradeRequest
import cn.gartaro.light.esdk.response.appUpgradeResponse
import cn.gartaro.light.utils.ScaleUtil
import cn.gartaro.light.utils.SpUtil
import cn.gartaro.light.utils.UpdateUtil

import kotlinx.android.synthetic.main.activity_about.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 关于页
 *
 */
class AboutActivity : BaseActivity() {

    /**
     * Assigned only when the server reports an update. Reading it before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var updateUtil: UpdateUtil

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        title = "关于"
        val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val displayWidth = wm.defaultDisplay.width
        val frameParams = mFlDlbg.layoutParams as FrameLayout.LayoutParams
        //固定图片显示的整体大小
        frameParams.height = displayWidth / 2
        mFlDlbg.setLayoutParams(frameParams)
        mIvDlbg.setLayoutParams(frameParams)
        ScaleUtil.ScaleUtil(mFlDlbg, this@AboutActivity, mFlDlbg.layoutParams as FrameLayout.LayoutParams, 2, 1)
        ScaleUtil.ScaleUtil(mIvDlbg, this@AboutActivity, mIvDlbg.layoutParams as FrameLayout.LayoutParams, 2, 1)
        var version = "BuildTime: 2020-04-01 15:47:17"
        version += "\nVersion: 1.1.20"
        version += "-002bdc1"
        mTvVersion.text = version

        mTvUpdate.setOnClickListener {
            // Gets a default response first so the variable exists. The IO block replaces it
            // before the main-thread block reads it.
            var updateInfo = appUpgradeResponse()
            MainScope().launch {
                this@AboutActivity.withLoading({
                    // The token setup and the version check run off the main thread. The
                    // main-thread block starts only after this one returns.
                    withContext(Dispatchers.IO) {
                        GartaRo.i().setToken(this@AboutActivity)
                        val request = appUpgradeRequest().apply {
                            current = "1.1.20"
                            name = "ZhiYun-Android-APP"
                            // The stored user's access token is sent as the phone ID.
                            phoneID = SpUtil.getUserInfo(this@AboutActivity).accessToken
                        }
                        updateInfo = GartaRo.i().checkNewVersion(request)
                    }
                    withContext(Dispatchers.Main) {
                        if (!updateInfo.available) {
                            Toast.makeText(this@AboutActivity, "已经是最新版本", Toast.LENGTH_SHORT).show()
                        } else {
                            updateUtil = UpdateUtil(this@AboutActivity, updateInfo.downloadURL(), updateInfo.version)
                            // Before API 23, permissions are granted at install time, so the
                            // dialog opens directly.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                                updateUtil.showUpdateDialog()
                            } else {
                                if (ContextCompat.checkSelfPermission(this@AboutActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                        != PackageManager.PERMISSION_GRANTED) {
                                    //申请WRITE_EXTERNAL_STORAGE权限
                                    ActivityCompat.requestPermissions(this@AboutActivity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 1)
                                } else {
                                    updateUtil.showUpdateDialog()
                                }
                            }
                        }
                    }
                })
            }
        }
    }

    override fun onDestroy() {
        // 注销广播接收器
        mupdateReceiver?.let {
            unregisterReceiver(mupdateReceiver)
        }

        super.onDestroy()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // Opens the dialog for request code 1 whatever is in grantResults. updateUtil was
            // assigned before the request.
            1 -> updateUtil.showUpdateDialog()
        }
    }
}
