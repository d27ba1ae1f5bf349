/*
 * Offers two ways to add a device. The first option opens DeviceSmartConfigFinderActivity. The
 * second option scans a QR code with CaptureActivity, after the camera permission check. Scans use
 * request code 100, which onActivityResult uses to recognise the scan result. The result is turned
 * into a chip ID and passed to AddDeviceActivity.
 */
package cn.gartaro.light.activities

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import cn.gartaro.light.R
import cn.gartaro.light.esdk.request.addDeviceRequest
import com.king.zxing.CaptureActivity

class SelectDeviceTypeActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_selectdevicetype)
        title = "选择设备类型"

        findViewById<LinearLayout>(R.id.mLyDevice1).setOnClickListener {

            var intent = Intent(this, DeviceSmartConfigFinderActivity::class.java)
            startActivity(intent)
        }

        findViewById<LinearLayout>(R.id.mLyDevice2).setOnClickListener {
            // Before Android M there are no runtime permissions, so the scanner starts at once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                val intent = Intent(this, CaptureActivity::class.java)
                startActivityForResult(intent, 100)
                return@setOnClickListener
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                // When camera permission is missing, this tap only asks for it, with request code
                // 124, and no scan starts.
                ActivityCompat.requestPermissions(this, arrayOf<String>(Manifest.permission.CAMERA), 124)
            } else {
                val intent = Intent(this, CaptureActivity::class.java)
                startActivityForResult(intent, 100)
            }
        }
    }

    /**
     * Shows the chip ID in a toast and hands it to AddDeviceActivity in the "chipID" extra.
     */
    fun navigateAddDevice(chipID: String) {
        Toast.makeText(this, "设备编号: $chipID", Toast.LENGTH_SHORT).show()

        val intent = Intent()
        intent.setClass(this, AddDeviceActivity::class.java)
        intent.putExtra("chipID", chipID)
        startActivity(intent)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results from other requests, or cancelled scans, are ignored.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            if(data == null) {
                Toast.makeText(this, "请扫描正确的二维码", Toast.LENGTH_SHORT).show()
                return
            }
            // The scanner's text under "SCAN_RESULT" goes through addDeviceRequest.extractV2Qr to
            // get the ID.
            val result = data.getStringExtra("SCAN_RESULT")
            val id = addDeviceRequest.extractV2Qr(result)
            navigateAddDevice(id)
        }
    }
}
