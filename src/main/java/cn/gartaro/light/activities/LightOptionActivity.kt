/*
 * Shows one light's options: the device name, and a speech switch that is loaded from and written
 * back to GartaRo. Device id, light id and name come from the launching intent. Each remote call
 * runs in a MainScope coroutine wrapped in withLoading, with the GartaRo call on Dispatchers.IO
 * and view updates on the main thread.
 */
package cn.gartaro.light.activities

import android.os.Bundle
import android.view.LayoutInflater
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat

import cn.gartaro.light.R
import cn.gartaro.light.esdk.GartaRo
import cn.gartaro.light.esdk.request.modifyDeviceRequest

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Shows one light's name and speech switch; changes go to the device through GartaRo.
 */
class LightOptionActivity : BaseActivity() {
    private var devID = 0
    var lightID = 0
    private var devName: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_light_option)
        title = "设备选项"
        // A missing id extra falls back to 0.
        devID = intent.getIntExtra("devID", 0)
        lightID = intent.getIntExtra("lightID", 0)
        // The caller must supply devName, because the non-null assertion throws when the extra is
        // absent.
        devName = intent.getStringExtra("devName")!!

        initView()
    }

    private fun initView() {
        loadSpeechStatus()

        findViewById<TextView>(R.id.mTvDevName).text = devName
        findViewById<LinearLayout>(R.id.mChangeName).setOnClickListener {
            showRenameDialog()
        }
        // Each toggle sends only the new checked state for lightID; the switch is not reverted
        // here if the call fails.
        findViewById<SwitchCompat>(R.id.mSwitch).setOnCheckedChangeListener { _, isChecked ->
            MainScope().launch {
                withLoading {
                    withContext(Dispatchers.IO) {
                        execChangeSpeech(lightID, isChecked)
                    }
                }
            }
        }
    }

    /**
     * This is a blocking call, so callers run it on Dispatchers.IO.
     */
    fun execChangeSpeech(lightID: Int, status: Boolean) {
        GartaRo.i().setLightSpeechOption(lightID, status)
    }

    /**
     * The label changes only after modifyDeviceGateway returns without throwing, so it matches the
     * name that was sent.
     */
    suspend fun changeDevName(name: String) {
        val req = modifyDeviceRequest()
        req.name = name
        withContext(Dispatchers.IO) {
            GartaRo.i().modifyDeviceGateway(devID, req)
        }
        withContext(Dispatchers.Main) {
            findViewById<TextView>(R.id.mTvDevName).text = name
        }
    }

    private fun showRenameDialog() {
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_input_text, null)
        val dialog = AlertDialog.Builder(this)
            .setView(view)
            .setCancelable(false)
            .setPositiveButton("OK") { _, _ ->
                val ev = view.findViewById<EditText>(R.id.mTvNewName)
                // The text is sent exactly as typed, and an empty name is not rejected.
                val newName = ev.text.toString()
                MainScope().launch {
                    withLoading {
                        changeDevName(newName)
                    }
                }
            }
            .setNegativeButton("Cancel") { _, _ -> }
            .create()
        dialog.show()
    }

    private fun loadSpeechStatus() {
        MainScope().launch {
            withLoading {
                val info = withContext(Dispatchers.IO) {
                    GartaRo.i().getLightNodeSimpleInfo(lightID)
                }
                withContext(Dispatchers.Main) {
                    // The switch starts from the speech flag that the device reports for lightID.
                    findViewById<SwitchCompat>(R.id.mSwitch).isChecked = info.speech
                }
            }
        }
    }
}
