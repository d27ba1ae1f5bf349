/*
 * Shows the recharge and power purchase screen, setting only its layout and title.
 */
package cn.gartaro.light.activities

import android.os.Bundle
import cn.gartaro.light.R

class PowerBuyActivity : BaseActivity(){
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_powerbuy)
        title = "充值购电"
    }

}
