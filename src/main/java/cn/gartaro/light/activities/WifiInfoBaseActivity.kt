package cn.gartaro.light.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.wifi.WifiManager

import cn.gartaro.light.interfaces.WifiChangedListener

/**
 * Hands the current Wi-Fi connection and its DHCP details to mListener on every network change,
 * once requestWifiInfoReceiver has been called. The receiver is unregistered in onDestroy.
 */
abstract class WifiInfoBaseActivity : BaseActivity() {
    abstract val mListener: WifiChangedListener?
    private var mWifiReceiver: BroadcastReceiver? = null

    fun requestWifiInfoReceiver() {
        val filter = IntentFilter()
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION)
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        mWifiReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val wifi = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                mListener?.onWifiChanged(wifi.connectionInfo, wifi.dhcpInfo)
            }
        }
        registerReceiver(mWifiReceiver, filter)
    }

    override fun onDestroy() {
        // 注销广播接收器
        mWifiReceiver?.let {
            unregisterReceiver(it)
        }
        super.onDestroy()
    }
}
