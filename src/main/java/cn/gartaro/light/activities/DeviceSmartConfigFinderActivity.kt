/*
 * Provisions a Wi-Fi device with EspTouch over the phone's current network, then registers the
 * device it finds. A broadcast receiver sends Wi-Fi and location changes to onWifiChanged, which
 * fills the SSID view and its tag, stores the BSSID and enables the confirm button only while a
 * network is connected. onConfirm packs the SSID, BSSID, password, a device count and a broadcast
 * flag into EsptouchAsyncTask4, which runs EspTouch off the main thread behind a progress dialog.
 * On the first successful result, deviceRegister reads the device's info over the local network,
 * checks its cloud status, adds or reconnects it and opens MainActivity. mTask holds the one
 * running task; it is cleared when the task finishes and cancelled when the network drops, a new
 * confirm starts or the screen is destroyed.
 */
package cn.gartaro.light.activities

import android.Manifest
import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AlertDialog
import androidx.core.location.LocationManagerCompat
import cn.gartaro.light.R
import cn.gartaro.light.esdk.GartaRo
import cn.gartaro.light.esdk.LocalMode
import cn.gartaro.light.esdk.RequestException
import cn.gartaro.light.esdk.request.addWifiDeviceRequest
import cn.gartaro.light.esdk.request.lmode.deviceInfo
import com.espressif.iot.esptouch.EsptouchTask
import com.espressif.iot.esptouch.IEsptouchListener
import com.espressif.iot.esptouch.IEsptouchResult
import com.espressif.iot.esptouch.IEsptouchTask
import com.espressif.iot.esptouch.util.ByteUtil
import com.espressif.iot.esptouch.util.TouchNetUtil
import java.lang.ref.WeakReference
import java.net.InetAddress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DeviceSmartConfigFinderActivity : BaseActivity() {
    /**
     * Set in onDestroy so that a permission result arriving later does not register a receiver
     * that nothing would unregister.
     */
    private var mDestroyed = false
    /**
     * unregisterReceiver throws for a receiver that was never registered, and registration can be
     * skipped when the location permission is refused, so onDestroy checks this flag.
     */
    private var mReceiverRegistered = false
    /**
     * Null when no configuration is running; onPostExecute resets it and onWifiChanged clears it
     * after cancelling.
     */
    private var mTask: EsptouchAsyncTask4? = null
    private  val REQUEST_PERMISSION = 0x01
    /**
     * Text form of the connected access point's BSSID, empty while disconnected; onConfirm parses
     * it into bytes for EspTouch.
     */
    private  var mBSSID  = ""

    companion object {
        val TAG = DeviceSmartConfigFinderActivity::class.java.simpleName
    }

    /**
     * Both a location provider change and a network state change re-read the current connection
     * info, so the screen is re-evaluated whenever either one could change what can be read about
     * the network.
     */
    private val mReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        @SuppressLint("NewApi")
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action ?: return
            val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            when (action) {
                LocationManager.PROVIDERS_CHANGED_ACTION, WifiManager.NETWORK_STATE_CHANGED_ACTION -> onWifiChanged(wifiManager.connectionInfo)
            }
        }
    }

    /**
     * The confirm button starts disabled and is enabled only once onWifiChanged sees a connected
     * network with a readable SSID.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_finder_smartconfig)

        this.title = "设备网络配置"

        val mButton = findViewById<Button>(R.id.mButton)
        mButton.isEnabled = false
        findViewById<View>(R.id.mButton).setOnClickListener { onConfirm() }
        findViewById<View>(R.id.mApHref).setOnClickListener {
            val intent = Intent(this, DeviceAPFinder1Activity::class.java)
            startActivity(intent)
        }
        // From Android P on, the receiver is registered only once the location permission is
        // granted; if it is refused, nothing ever calls onWifiChanged and the button stays
        // disabled.
        if (isSDKAtLeastP) {
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), REQUEST_PERMISSION)
            } else {
                registerBroadcastReceiver()
            }
        } else {
            registerBroadcastReceiver()
        }
    }

    /**
     * Registers the receiver only when the first grant succeeds and the screen still exists; any
     * other request code goes to the base class.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>,
                                            grantResults: IntArray) {
        if (requestCode == REQUEST_PERMISSION) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (!mDestroyed) {
                    registerBroadcastReceiver()
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * PROVIDERS_CHANGED_ACTION is added only from P on, the versions where checkLocation decides
     * what message is shown.
     */
    private fun registerBroadcastReceiver() {
        val filter = IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION)
        if (isSDKAtLeastP) {
            filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION)
        }
        registerReceiver(mReceiver, filter)
        mReceiverRegistered = true
    }

    private val isSDKAtLeastP: Boolean
        get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P

    override fun onDestroy() {
        super.onDestroy()
        mDestroyed = true
        if (mReceiverRegistered) unregisterReceiver(mReceiver)
        // A running configuration ends with the screen, dialogs included.
        mTask?.cancelEsptouch()
    }

    /**
     * Resets the screen when there is no usable connection, meaning no info, network id -1, or the
     * placeholder SSID Android reports when the name cannot be read. Otherwise it shows the SSID
     * and keeps its raw bytes for onConfirm.
     */
    private fun onWifiChanged(info: WifiInfo?) {
        if (info == null || info.networkId == -1 || "<unknown ssid>" == info.ssid) {
            findViewById<TextView>(R.id.mSSID).text = ""
            findViewById<TextView>(R.id.mSSID).tag = ""
            mBSSID = ""
            findViewById<Button>(R.id.mButton).isEnabled = false
            findViewById<TextView>(R.id.mMessage).text = ""
            if (isSDKAtLeastP) {
                checkLocation()
            }
            // Losing the network in the middle of configuration cancels the task and tells the
            // user why, instead of leaving EspTouch broadcasting into nothing.
            if (mTask != null) {
                mTask!!.cancelEsptouch()
                mTask = null
                AlertDialog.Builder(this)
                        .setMessage(R.string.configure_wifi_change_message)
                        .setNegativeButton(android.R.string.cancel, null)
                        .show()
            }
            return
        }
        var ssid = info.ssid
        // WifiInfo reports a readable SSID inside quotes, so "\"Home\"" is shown as Home.
        if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length - 1)
        }
        findViewById<TextView>(R.id.mSSID).text = ssid
        findViewById<TextView>(R.id.mSSID).tag = ByteUtil.getBytesByString(ssid)

        // The tag holds the bytes onConfirm actually sends, taken from the connection info rather
        // than from the displayed text.
        val originalSsidBytes = TouchNetUtil.getOriginalSsidBytes(info)
        findViewById<TextView>(R.id.mSSID).tag = originalSsidBytes
        mBSSID = info.bssid
        findViewById<Button>(R.id.mButton).isEnabled = true
        findViewById<TextView>(R.id.mMessage).text = ""

        // when the wifi use 5G only, the WifiInfo.getFrequency() can help
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val frequency = info.frequency
            // The range is in MHz: 5180 falls inside it and shows the 5 GHz warning, while 2412
            // does not. The button stays enabled either way.
            if (frequency in 4901..5899) {
                // Connected 5G wifi. Device does not support 5G
                findViewById<TextView>(R.id.mMessage).setText(R.string.wifi_step2_5G_warn)
            }
        }
    }

    @RequiresApi(Build.VERSION_CODES.P)
    private fun checkLocation() {
        val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        if (!LocationManagerCompat.isLocationEnabled(locationManager)) {
            findViewById<TextView>(R.id.mMessage).setText(R.string.location_disable_message)
        }
    }

    /**
     * Falls back to the bytes of the displayed text when the SSID view has no tag. Any running
     * task is cancelled first, so only one EspTouch run exists at a time.
     */
    private fun onConfirm() {
        val apSsidData: ByteArray
        apSsidData = if (findViewById<TextView>(R.id.mSSID).tag == null) {
            ByteUtil.getBytesByString(findViewById<TextView>(R.id.mSSID).text.toString())
        } else {
            findViewById<TextView>(R.id.mSSID).tag as ByteArray
        }
        val apPassword = ByteUtil.getBytesByString(findViewById<EditText>(R.id.mPassword).text
            .toString())
        val apBssid = TouchNetUtil.parseBssid2bytes(mBSSID)
        // The count "1" becomes taskResultCount 1 in doInBackground, so EspTouch is asked for a
        // single device.
        val deviceCount = "1"
        val deviceCountData = deviceCount.toByteArray()
        // The first byte 0x01 makes doInBackground call setPackageBroadcast(true).
        val broadcastData = byteArrayOf(0x01)
        if (mTask != null) {
            mTask!!.cancelEsptouch()
        }
        mTask = EsptouchAsyncTask4(this)
        mTask?.execute(apSsidData, apBssid, apPassword, deviceCountData, broadcastData)
    }

    /**
     * Runs on the dispatcher of the coroutine that calls it, which is MainScope from
     * onPostExecute, so code between the withContext blocks runs on the main thread.
     */
    suspend fun deviceRegister(ip:InetAddress){
        val api = LocalMode.i(ip.hostAddress, 80)
        // 循环3次，获取设备信息
        val deviceInfo = withContext(Dispatchers.IO) {
            // Up to three attempts. Each failure waits one second, including the third, so the
            // worst case is three calls and three one-second waits. If none succeed, the
            // default-built deviceInfo() object is returned and the chipID check below decides.
            var i = 1
            var deviceInfo = deviceInfo()
            while (i <= 3) {
                try {
                    deviceInfo = api.deviceInfo()
                    break
                }catch(e:Exception){
                    println("wait and continue.")
                    delay(1000)
                    i += 1
                }
            }
            deviceInfo
        }
        if(deviceInfo.chipID.isNullOrEmpty()){
            withContext(Dispatchers.Main){
                Toase("设备发现失败")
            }
            return
        }
        // 获取设备在云端注册状态
        val stat = withContext(Dispatchers.IO) {
            // Any failure of the lookup becomes "", which the next check treats as an error and
            // ends the registration.
            try {
                GartaRo.i().searchDeviceByChipID(deviceInfo.chipID)
            } catch (e: Exception) {
                ""
            }
        }
        if(stat == ""){
            Toase("查询设备编号错误")
            return
        }
        val result = withContext(Dispatchers.IO) {
            // REGISTERED and DENIED devices are only told to reconnect. NOTFOUND devices are first
            // added through addWifiDeviceGateway and then told to reconnect. Every branch,
            // including a status not listed, ends by returning 1.
            when (stat) {
                "REGISTERED", "DENIED" -> {
                    api.setDevReconnect()
                }
                "NOTFOUND" -> {
                    val req = addWifiDeviceRequest()
                    val c = GartaRo.i()
                    val app = c.defaultApp
                    // The device reports brightness support as the number 1. Its lines value is
                    // converted to Int, so a non-numeric value throws and ends in the caller's
                    // catch.
                    req.bright = (deviceInfo.bright == 1)
                    req.chipID = deviceInfo.chipID
                    req.lines = deviceInfo.lines.toInt()
                    req.name = "设备" + deviceInfo.chipID
                    req.appID = app.id
                    GartaRo.i().addWifiDeviceGateway(req)
                    api.setDevReconnect()
                }
            }
            // 返回
            return@withContext 1
        }
        if (result != 1) {
            return
        }
        withContext(Dispatchers.Main){
            val mainIntent=Intent (baseContext,MainActivity::class.java)
            // CLEAR_TASK with NEW_TASK starts MainActivity as the root of a fresh task and clears
            // the back stack, and the "tab" extra of 1 comes with it.
            mainIntent.setFlags (Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            mainIntent.putExtra ("tab", 1)
            startActivity (mainIntent)
            Toast.makeText(baseContext,"设备发现完成，请刷新设备列表",Toast.LENGTH_SHORT).show()
        }

    }
    /**
     * Holds the activity only through a WeakReference so that the background run does not keep a
     * destroyed screen alive. Both dialogs are created at construction and are dismissed by
     * cancelEsptouch.
     */
    class EsptouchAsyncTask4(activity: DeviceSmartConfigFinderActivity) : AsyncTask<ByteArray, IEsptouchResult, List<IEsptouchResult>>() {
        private val mActivity: WeakReference<DeviceSmartConfigFinderActivity> = WeakReference(activity)
        private lateinit var mEsptouchTask: IEsptouchTask

        /**
         * Guards mEsptouchTask between the UI thread, which may interrupt it, and doInBackground,
         * which creates it, so a cancel never sees a half-built task.
         */
        private val mLock = Any()
        // 处理过程窗口
        var mProgressDialog: ProgressDialog
        // 结果窗口
        private var mResultDialog: AlertDialog

        /**
         * cancel(true) interrupts the background thread, and interrupt() stops the EspTouch
         * broadcast itself once doInBackground has created it. Both dialogs are closed.
         */
        fun cancelEsptouch() { // 取消处理
            cancel(true)
            mProgressDialog.dismiss()
            mResultDialog.dismiss()

            synchronized(mLock) {
                if (::mEsptouchTask.isInitialized) mEsptouchTask.interrupt()
            }
        }

        init {
            mProgressDialog = ProgressDialog(activity)
            mProgressDialog.setMessage(activity.getResources().getString(R.string.wifi_step2_configing))
            mProgressDialog.setCanceledOnTouchOutside(false)

            mResultDialog = AlertDialog.Builder(activity)
                    .setPositiveButton(android.R.string.ok, null)
                    .create()
            mResultDialog.setCanceledOnTouchOutside(false)
        }

        /**
         * Until doInBackground has created mEsptouchTask, the cancel listener and the cancel
         * button fall back to cancel(true). After that they interrupt EspTouch and let it return
         * its results.
         */
        override fun onPreExecute() { // 设置参数
            val activity = mActivity.get()!!
            mProgressDialog.setMessage(activity.getString(R.string.wifi_step2_configing))
            // Before doInBackground has created the EspTouch task, cancelling stops the work itself.
            mProgressDialog.setOnCancelListener {
                synchronized(mLock) {
                    if (::mEsptouchTask.isInitialized) mEsptouchTask.interrupt() else cancel(true)
                }
            }
            mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getText(android.R.string.cancel))
            { _: DialogInterface?, _: Int ->
                synchronized(mLock) {
                    if (::mEsptouchTask.isInitialized) mEsptouchTask.interrupt() else cancel(true)
                }
            }
            mProgressDialog.show()
        }

        // 循环读取发现的设备
        override fun onProgressUpdate(vararg values: IEsptouchResult) {
            // Each device that EspTouch finds reaches here through publishProgress, and only the
            // first value is read. Nothing is shown if the activity is gone.
            val activity = mActivity.get() ?: return
            val result = values[0]
            Log.i(TAG, "EspTouchResult: $result")
            val ip = result.getInetAddress()
            Toast.makeText(activity, "找到设备: " + ip.hostAddress, Toast.LENGTH_SHORT).show()
        }

        override fun doInBackground(vararg params: ByteArray): List<IEsptouchResult> {
            val taskResultCount: Int
            // Only construction happens under the lock. executeForResults runs outside it, so a
            // cancel on the UI thread can take the lock and interrupt the task while it is still
            // running.
            synchronized(mLock) {
                val apSsidData = params[0]
                val apBssidData = params[1]
                val apPasswordData = params[2]
                val deviceCountData = params[3]
                val broadcastData = params[4]
                // An empty count gives -1. Otherwise the text is parsed, so "1" gives 1.
                taskResultCount = if (deviceCountData.isEmpty()) -1 else String(deviceCountData).toInt()
                val context = mActivity.get()!!.applicationContext
                mEsptouchTask = EsptouchTask(apSsidData, apBssidData, apPasswordData, context)
                mEsptouchTask.setPackageBroadcast(broadcastData[0].toInt() == 1)
                mEsptouchTask.setEsptouchListener(IEsptouchListener { publishProgress(it) })
            }
            return mEsptouchTask.executeForResults(taskResultCount)
        }

        // 处理结果
        override fun onPostExecute(result: List<IEsptouchResult>?) {
            // AsyncTask does not call onPostExecute after cancel(), so this runs only for a run
            // that finished or was interrupted.
            val activity = mActivity.get()!!
            activity.mTask = null
            if (result == null) {
                mProgressDialog.dismiss()
                mResultDialog.setMessage(activity.getText(R.string.wifi_step2_netconfig_fail))
                mResultDialog.show()
                mResultDialog.setCanceledOnTouchOutside(false)
                return
            }
            // check whether the task is cancelled and no results received

            val firstResult = result[0]
            // A run that was interrupted returns with nothing more shown here.
            if (firstResult.isCancelled) {
                return
            }
            if (!firstResult.isSuc) {    //配置结果窗口，配置失败
                mProgressDialog.dismiss()
                // Replaces the dialog created in init with a new one that is already showing the
                // failure message.
                mResultDialog = AlertDialog.Builder(activity)
                        .setMessage(R.string.configure_result_failed)
                        .setPositiveButton(android.R.string.ok, null).show()
                mResultDialog.setCanceledOnTouchOutside(false)
                return
            } else {
                // 提起协程
               MainScope().launch{
                   try {
                       // 传入设备的IP地址
                       activity.deviceRegister(firstResult.getInetAddress())
                   } catch (e: RequestException) {
                       println("RequestException: ${e.message}")
                       Toast.makeText(activity, "RequestException ${e.message}", Toast.LENGTH_SHORT).show()
                   }catch (e: Exception) {
                       println("Exception: ${e.message}")
                       Toast.makeText(activity, "Exception ${e.message}", Toast.LENGTH_SHORT).show()
                   }
                   withContext(Dispatchers.Main){
                       mProgressDialog.dismiss()
                   }
               }
            }

        }
    }
}
