/*
 * First step of access-point provisioning: Wi-Fi change callbacks record the DHCP info of the
 * network the phone is on, and its gateway address is treated as the device's local address. The
 * scan button asks the device for the access points it can see and lets the user pick one into the
 * SSID field. The connect button checks that SSID and password are filled in, then queries device
 * info with retries and sends the credentials through wifiSave. On success it opens
 * DeviceAPFinder2Activity with the device info. Both actions stop early until onWifiChanged has
 * stored mDhcp.
 */
package cn.gartaro.light.activities

import android.content.DialogInterface
import android.content.Intent
import android.net.DhcpInfo
import android.net.wifi.WifiInfo
import android.os.Bundle
import android.text.format.Formatter
import android.widget.EditText
import cn.gartaro.light.R
import cn.gartaro.light.dialog.OptionListFragment
import cn.gartaro.light.esdk.LocalMode
import cn.gartaro.light.esdk.RequestException
import cn.gartaro.light.esdk.request.lmode.accessPointInfo
import cn.gartaro.light.esdk.request.lmode.deviceInfo
import cn.gartaro.light.interfaces.WifiChangedListener
import kotlinx.android.synthetic.main.activity_finder_ap_1.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DeviceAPFinder1Activity : WifiInfoBaseActivity(), WifiChangedListener {

    var lMode: LocalMode? = null
    /**
     * Set only by onWifiChanged when DHCP data is present; scanWiFi and apFinder refuse to run
     * while it is null.
     */
    private var mDhcp: DhcpInfo? = null
    var curWifi: String = ""
    internal val apList = ArrayList<String>()
    /**
     * Hands this activity to the base class as the receiver of onWifiChanged.
     */
    override val mListener: WifiChangedListener
        get() = this

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_finder_ap_1)
        title = "设备网络配置-AP配网"
        initView()

        requestWifiInfoReceiver()
    }

    private fun initView() {
        mConnectBtn.setOnClickListener { apFindDevice() }
        mScanBtn.setOnClickListener { scanWiFi() }
    }

    private fun scanWiFi() {
        if (mDhcp == null) {
            Toase("设备网络连接错误")
            return
        }
        MainScope().launch { loadWifiLists() }
    }

    private fun apFindDevice() {
        val ssid = mSSID.text.toString()
        val pwd = mPassword.text.toString()
        if (ssid == "") {
            Toase("必须输入 WiFi 名称才能继续")
            return
        }
        if (pwd == "") {
            Toase("必须输入 WiFi 密码才能继续")
            return
        }
        MainScope().launch { withLoading { apFinder(ssid, pwd) } }
    }

    suspend fun apFinder(ssid: String, pwd: String) {
        if (mDhcp == null) {
            withContext(Dispatchers.Main) { Toase("未连接到设备WiFi") }
            return
        }

        // The gateway integer is formatted as a dotted IPv4 string; on the device's own hotspot
        // the gateway is the device.
        val mode = LocalMode.i(Formatter.formatIpAddress(mDhcp!!.gateway))

        // If all three attempts below throw, info keeps this default instance and the chipID check
        // decides to stop.
        var info = deviceInfo()

        // Try up to three times, waiting a second after each failure
        withContext(Dispatchers.IO) {
            for (i in 1..3) {
                try {
                    info = mode.deviceInfo()
                    break
                } catch (e: Exception) {
                    println("wait and continue.")
                    delay(1000)
                    continue
                }
            }
        }

        if (info.chipID.isNullOrEmpty()) {
            withContext(Dispatchers.Main) { Toase("设备发现失败") }
            return
        }

        // Credentials are sent only after the device has answered with a non-empty chipID.
        withContext(Dispatchers.IO) {
            mode.wifiSave(ssid, pwd)
        }

        withContext(Dispatchers.Main)
        {
            val intent = Intent(baseContext, DeviceAPFinder2Activity::class.java)
            // The next step receives the device info as JSON under the "devInfo" key.
            intent.putExtra("devInfo", info.toJson())
            startActivity(intent)
        }
    }

    override fun onWifiChanged(info: WifiInfo?, dhcp: DhcpInfo?) {
        // Android reports networkId -1 or "<unknown ssid>" when there is no usable connection or
        // the SSID is hidden.
        if (info == null || info.networkId == -1 || info.ssid == "<unknown ssid>") {
            curWifi = ""
            mMessage.setText(R.string.wifi_step1_unconnected)
            return
        }

        if (dhcp == null) {
            mMessage.setText(R.string.wifi_step1_dhcp_error)
            return
        }
        mDhcp = dhcp

        curWifi = info.ssid
        // A non-matching SSID only shows a warning; mDhcp is already stored, so scan and connect
        // still proceed.
        if (!curWifi.contains("ZhiYunSoftAP") && !curWifi.contains("ZY-")) {
            mMessage.setText(R.string.wifi_step1_ap_error)
        } else {
            mMessage.text = ""
        }
    }

    suspend fun loadWifiLists() {
        // A new LocalMode is built for each scan from the current gateway; scanWiFi has already
        // checked mDhcp for null.
        lMode = LocalMode.i(Formatter.formatIpAddress(mDhcp!!.gateway))
        withLoading {
            var infos: Array<accessPointInfo> = arrayOf()
            try {
                infos = withContext(Dispatchers.IO) { lMode!!.wifiScan() }
            } catch (e: RequestException) {
                withContext(Dispatchers.Main) { Toase("扫描失败，请确认连接了正确的设备 WiFi") }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { Toase("扫描 WiFi 出现错误"); println(e.message); println(e.toString()) }
            }

            // After a failed scan infos stays empty, so the function returns after the toast
            // without touching apList or showing the picker.
            if (infos.size <= 0) {
                return@withLoading
            }

            // Cleared first so repeated scans don't pile up; the picker's click index `which` is
            // used directly to look up the SSID in apList.
            apList.clear()
            for (ap in infos) {
                apList.add(ap.ssid)
            }

            OptionListFragment("请选择", apList, DialogInterface.OnClickListener { dialog, which ->
                findViewById<EditText>(R.id.mSSID).setText(apList[which])
            }).show(supportFragmentManager, "apPicker")

        }
    }
}
