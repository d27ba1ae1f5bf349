/*
 * Collects a lighting module's type, circuit count, address and name from a form and submits them
 * for the device whose ID arrives in the launching intent. Two spinner listeners write the chosen
 * type code and circuit count into fields. The submit button's handler, addLight, reads those
 * fields and the text inputs and checks them in order. It then sends the request on the IO
 * dispatcher and closes the screen once the call returns.
 */
package cn.gartaro.light.activities

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import cn.gartaro.light.R
import cn.gartaro.light.esdk.GartaRo
import cn.gartaro.light.esdk.request.addLightNodeRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AddItemActivity : BaseActivity() {
    /**
     * Read from the "devID" intent extra, 0 when absent, and passed unchanged to
     * addDeviceLightNode.
     */
    var devID: Int = 0

    /**
     * Written only by the spinner listeners and read by addLight; lines starts at 0 and spec at
     * "".
     */
    private var  lines: Int = 0
    private var  spec: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_additem)
        setTitle("新增模块")
        devID = this.intent.getIntExtra("devID", 0)
        initView()
    }

    private fun initView() {
        val specs = arrayOf<String>("时空继电器", "智能照明带调光")
        val specSpinner = findViewById<Spinner>(R.id.mSpecSelect)
        val specAdapter: ArrayAdapter<String?> = ArrayAdapter(this,
                R.layout.layout_spinner, specs)
        specSpinner.adapter = specAdapter
        specSpinner.setOnItemSelectedListener(object :
            AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
                // Positions follow the order of specs, so reordering that array requires changing
                // this mapping too.
                when(position){
                    0 -> spec = "LIGHT-SWITCH"
                    1 -> spec = "LIGHT-BRIGHT"
                    else -> spec = ""
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        })

        val lineCounts = arrayOf<String?>("4路", "6路", "8路", "12路")
        val lineSpinner = findViewById<Spinner>(R.id.mLineSelect)
        val lineAdapter: ArrayAdapter<String?> = ArrayAdapter(this,
                R.layout.layout_spinner, lineCounts)
        lineSpinner.adapter = lineAdapter
        lineSpinner.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                when(position){
                    // Position maps to the circuit count in the order of lineCounts, for example
                    // position 2 gives 8.
                    0 -> lines = 4
                    1 -> lines = 6
                    2 -> lines = 8
                    3 -> lines = 12
                    else -> lines = -1
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        })

        // Submitting always goes through addLight, which may stop early without sending anything.
        findViewById<TextView>(R.id.mTvSumit).setOnClickListener(object: View.OnClickListener{
            override fun onClick(p0: View?) {
                addLight()
            }

        })
    }

    private fun addLight(){
        var req: addLightNodeRequest = addLightNodeRequest()
        // Checks run in a fixed order (circuit count, module type, address); the first failure
        // shows a toast and returns before any request is sent.
        if(lines == -1){
            Toase("请选择回路数")
            return
        }
        req.lines = lines
        if(spec == ""){
            Toase("请选择照明模块类型")
            return
        }
        req.spec = spec

        var addr:String = findViewById<EditText>(R.id.mLightAddr).text.toString()
        // isDigitsOnly rejects signs and other characters, so only digits are read below; a number
        // past the Int range reads as 0 and is rejected as out of range.
        if(addr == "" || !TextUtils.isDigitsOnly(addr)){
            Toase("请输入照明模块地址编号")
            return
        }
        // The text is parsed a second time from the view; for example "300" parses to 300 and is
        // rejected by the next check, and "0" is rejected too.
        req.addr = findViewById<EditText>(R.id.mLightAddr).text.toString().toIntOrNull() ?: 0
        // Only values from 1 to 255 get past this check.
        if(req.addr > 255 || req.addr <= 0){
            Toase("请输入有效模块地址，1~254")
            return
        }

        // An empty name is replaced with a default, but a name of only spaces is not empty and is
        // kept as typed.
        req.name = findViewById<EditText>(R.id.mLightName).text.toString()
        if(req.name == ""){
            req.name = "照明模块"
        }

        MainScope().launch {
            withLoading {
                // The device call runs on the IO dispatcher, so the main thread stays free; if it
                // throws, finish below is skipped.
                withContext(Dispatchers.IO) {
                    GartaRo.i()
                        .addDeviceLightNode(devID, req)
                }
                // The activity closes once the module is added; a failure stays here with its toast.
                this@AddItemActivity.finish()
            }
        }
    }
}
