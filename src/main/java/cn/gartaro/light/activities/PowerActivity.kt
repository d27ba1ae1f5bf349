/*
 * Shows a meter reading digit by digit across seven text views drawn in a bundled font. Five white
 * views take integer digits from the ones place upward, and two red views take fraction digits. A
 * buy button opens PowerBuyActivity.
 */
package cn.gartaro.light.activities

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.widget.TextView
import cn.gartaro.light.R

class PowerActivity : BaseActivity(){

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_prower)
        title = "智慧电表"

        initTypeface()

        // For 12345.12f, setNum shows 5,4,3,2,1 in White1 to White5 and 2,1 in Red1 and Red2.
        val f = 12345.12f
        setNum(f)

        findViewById<TextView>(R.id.mTvBuy).setOnClickListener {
            var intent = Intent(this, PowerBuyActivity::class.java)
            startActivity(intent)
        }
    }

    fun initTypeface(){
        // One Typeface is loaded from assets and shared by every digit view.
        val typeface = Typeface.createFromAsset(assets, "fonts/power.ttf")
        findViewById<TextView>(R.id.mTvWhite1).typeface = typeface
        findViewById<TextView>(R.id.mTvWhite2).typeface = typeface
        findViewById<TextView>(R.id.mTvWhite3).typeface = typeface
        findViewById<TextView>(R.id.mTvWhite4).typeface = typeface
        findViewById<TextView>(R.id.mTvWhite5).typeface = typeface

        findViewById<TextView>(R.id.mTvRed2).typeface = typeface
        findViewById<TextView>(R.id.mTvRed1).typeface = typeface
    }

    fun setNum(f : Float){
        // Splitting the float's text at the dot gives the integer part at index 0 and the fraction
        // part at index 1.
        val str = f.toString()
        val intDigits = str.split(".")[0]
        val fracDigits = str.split(".")[1]

        // Each check counts from the right end and skips a view when the number has too few
        // digits, so that view keeps its earlier text. Only the lowest five integer digits are
        // shown.
        if(intDigits.length-1 >= 0) {
            findViewById<TextView>(R.id.mTvWhite1).text = intDigits.get(intDigits.length - 1).toString()
        }
        if(intDigits.length-2 >= 0){
            findViewById<TextView>(R.id.mTvWhite2).text = intDigits.get(intDigits.length-2).toString()
        }
        if(intDigits.length-3 >= 0){
            findViewById<TextView>(R.id.mTvWhite3).text = intDigits.get(intDigits.length-3).toString()
        }
        if(intDigits.length-4 >= 0){
            findViewById<TextView>(R.id.mTvWhite4).text = intDigits.get(intDigits.length-4).toString()
        }
        if(intDigits.length-5 >= 0){
            findViewById<TextView>(R.id.mTvWhite5).text = intDigits.get(intDigits.length-5).toString()
        }


        // Red1 gets the last fraction character and Red2 the one before it. For "12" that is 2
        // then 1, and for "125" it is 5 then 2.
        if(fracDigits.length-1 >= 0) {
            findViewById<TextView>(R.id.mTvRed1).text = fracDigits.get(fracDigits.length - 1).toString()
        }
        if(fracDigits.length-2 >= 0) {
            findViewById<TextView>(R.id.mTvRed2).text = fracDigits.get(fracDigits.length-2).toString()
        }
    }
}
