/*
 * Finishes setting up a Wi-Fi light reached in access-point mode. It reads device details from the
 * launching intent, polls the platform in the background for the chip's registration state, and
 * shows that state as text. The single button acts on the last state seen. With no state yet it
 * queries once itself and registers if unknown; with NOTFOUND it registers directly; otherwise it
 * opens the device list. Wi-Fi changes delivered to onWifiChanged toggle a hint.
 */
package cn.gartaro.light.activities

import android.content.Intent
import android.net.DhcpInfo
import android.net.wifi.WifiInfo
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import cn.gartaro.light.R
import cn.gartaro.light.esdk.GartaRo
import cn.gartaro.light.esdk.request.addWifiDeviceRequest
import cn.gartaro.light.esdk.request.lmode.deviceInfo
import cn.gartaro.light.interfaces.WifiChangedListener

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DeviceAPFinder2Activity : WifiInfoBaseActivity(), WifiChangedListener {

    /**
     * Replaced in onCreate by the JSON passed under the devInfo extra; supplies chip ID,
     * brightness flag and line count for registration.
     */
    var devInfo = deviceInfo()
    private var mQueryed = false
    /**
     * Last state returned by the poll, empty until the first query answers; it decides what the
     * button does.
     */
    private var mState = ""
    private var mQueryJob: Job? = null

    /**
     * Hands this activity to the base class as the receiver of Wi-Fi changes.
     */
    override val mListener: WifiChangedListener?
        get() = this

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_finder_ap_2)
        title = "设备网络配置-完成网络配置"
        devInfo = deviceInfo.fromJson(this.intent.getStringExtra("devInfo"))
        findViewById<Button>(R.id.mCompleteBtn).setOnClickListener { actionClicked() }
        requestWifiInfoReceiver()
        // Kept so onDestroy can cancel the poll; the job lives on the main scope while the query
        // itself runs on the IO dispatcher.
        mQueryJob = MainScope().launch {
            withContext(Dispatchers.IO) {
                queryDevice(devInfo.chipID)
            }
        }
    }


    private fun actionClicked() {
        // An empty state means the poll has not answered yet, so completeFinder queries again
        // before deciding.
        if (mState.isEmpty()) {
            completeFinder()
        } else if (mState == "NOTFOUND") {
            MainScope().launch {
                withLoading { deviceRegister() }
            }

        } else {
            goDevices()
        }
    }

    private fun goDevices() {
        val homeAct = Intent(baseContext, MainActivity::class.java)
        // Clearing the task drops this finder flow from the back stack; tab 1 is passed for
        // MainActivity to read.
        homeAct.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        homeAct.putExtra("tab", 1)
        startActivity(homeAct)
        Toase("设备发现完成，请重启设备使其正常联网")
    }

    // Polls the registration status of the chip until a query succeeds
    private suspend fun queryDevice(chip: String) {

        delay(300)
        while (true) {
            // withSilent yields a success flag; a failed query waits another 300 ms and retries,
            // so the loop ends only on success or when the job is cancelled.
            val success: Boolean = withSilent { this.searchDeviceByChip(chip) }
            if (success) {
                break
            }
            delay(300)

        }
        mQueryed = true

    }

    private suspend fun searchDeviceByChip(chip: String) {
        val state = withContext(Dispatchers.IO) {
            GartaRo.i().searchDeviceByChipID(chip)
        }
        // Stored before the UI update so a tap reacts to the newest state.
        mState = state

        withContext(Dispatchers.Main) {
            var msg = "设备$chip "
            // Any other state leaves only the chip prefix in the message.
            when (state) {
                "NOTFOUND" -> msg += "未注册,点击完成注册设备到平台"
                "REGISTERED" -> msg += "已注册,点击完成退出设备发现"
                "DENIED" -> msg += "其他用户已注册"
            }
            findViewById<TextView>(R.id.mMsgDevRegStatus).text = msg
        }
    }

    private fun completeFinder() {
        MainScope().launch {
            withLoading { completeApFinder() }
        }
    }

    private suspend fun deviceRegister() {
        withContext(Dispatchers.IO) {
            val request = addWifiDeviceRequest()
            val ep = GartaRo.i()
            val app = ep.getDefaultApp()
            request.bright = devInfo.bright == 1
            request.chipID = devInfo.chipID
            request.lines = devInfo.lines.toInt()
            request.name = "设备" + devInfo.chipID
            request.appID = app.id
            GartaRo.i().addWifiDeviceGateway(request)
        }
        // Runs only after the IO block returns; an exception from the gateway call propagates and
        // skips navigation.
        goDevices()
    }

    private suspend fun completeApFinder() {
        val state = withContext(Dispatchers.IO) {
            // Any exception from the lookup leaves rs empty, which the check below treats as a
            // failed query.
            var rs = ""
            try {
                rs = GartaRo.i().searchDeviceByChipID(devInfo.chipID)
                rs
            } catch (e: Exception) {
                rs
            }
        }
        // On failure the chip ID is shown in a dialog and the screen stays open.
        if (state == "") {
            AlertDialog.Builder(this).setMessage("查询设备信息失败，请反馈此信息. \n " + devInfo.chipID)
                .setNegativeButton(android.R.string.cancel, null).show()
        } else {
            withContext(Dispatchers.IO) {
                // Only NOTFOUND registers; REGISTERED, DENIED or any other state goes straight to
                // the device list.
                if (state == "NOTFOUND") {
                    val request = addWifiDeviceRequest()
                    val ep = GartaRo.i()
                    val app = ep.getDefaultApp()
                    request.bright = devInfo.bright == 1
                    request.chipID = devInfo.chipID
                    request.lines = devInfo.lines.toInt()
                    request.name = "设备" + devInfo.chipID
                    request.appID = app.id
                    GartaRo.i().addWifiDeviceGateway(request)
                }
            }
            goDevices()

        }
    }

    override fun onDestroy() {
        // The status poll ends with the screen.
        mQueryJob?.cancel()
        super.onDestroy()
    }

    override fun onWifiChanged(wifi: WifiInfo?, dhcpInfo: DhcpInfo?) {
        val mMsgWifi = findViewById<TextView>(R.id.mMsgWifi)
        mMsgWifi.visibility = View.GONE
        println("device on wifi changed...")
        // No network, networkId -1 or the placeholder SSID keep the hint hidden.
        if (wifi == null || wifi.networkId == -1 || "<unknown ssid>" == wifi.ssid) {
            return
        }
        val ssid: String = wifi.ssid
        if (ssid.contains("ZY-")) {
            mMsgWifi.visibility = View.VISIBLE
        }
    }
}
