/*
 * Screen that registers a gateway device from a chip ID passed in the launching intent. On submit
 * it builds an addDeviceRequest from the two text fields and the default app's id, sends it off
 * the main thread, then toasts and reopens MainActivity on tab 1.
 */
package cn.gartaro.light.activities

import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import cn.gartaro.light.R
import cn.gartaro.light.esdk.GartaRo
import cn.gartaro.light.esdk.request.addDeviceRequest

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AddDeviceActivity : BaseActivity() {
    lateinit var chipID: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_device_gw)
        setTitle("注册设备")
        // A missing "chipID" extra throws here and the screen fails to open.
        chipID = intent.getStringExtra("chipID")!!
        val mChipID = findViewById<EditText>(R.id.mChipID)
        mChipID.setText(chipID)

        val devEdit = findViewById<EditText>(R.id.mDevName)
        devEdit.setText("网关设备")

        val submit = findViewById<TextView>(R.id.mSubmit)
        submit.setOnClickListener {
            // MainScope runs on the main thread, so the view reads in deviceRegist stay on the UI
            // thread.
            MainScope().launch { withExc { deviceRegist() } }
        }
    }

    private suspend fun deviceRegist() {
        val app = withContext(Dispatchers.IO) {
            GartaRo.i().defaultApp
        }
        val devEdit = findViewById<EditText>(R.id.mDevName)
        val devName = devEdit.text.toString()
        // Read from the field, so a user edit overrides the intent's chipID.
        val uuid = findViewById<EditText>(R.id.mChipID).text.toString()
        val req = addDeviceRequest()
        req.name = devName
        req.uuid = uuid
        req.appID = app.id
        // If this call throws, neither the toast nor the navigation happens; withExc shows the error.
        withContext(Dispatchers.IO) {
            GartaRo.i().addDeviceGateway(req)
        }
        Toast.makeText(baseContext, "设备注册完成", Toast.LENGTH_SHORT).show()
        val newIntent = Intent(baseContext, MainActivity::class.java)
        // Clearing the task drops this screen, so back does not return here.
        newIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        newIntent.putExtra("tab", 1)
        startActivity(newIntent)
    }
}
