/*
 * Shows a device's energy totals: onCreate reads the device id from the intent and launches
 * loadDevEnergy, which fetches the statistic response off the main thread and then fills three
 * text views. Today's and yesterday's values come from history entries matched by formatted date,
 * and the month value sums the whole history.
 */
package cn.gartaro.light.activities

import android.os.Bundle
import android.widget.TextView
import cn.gartaro.light.R
import cn.gartaro.light.esdk.GartaRo
import cn.gartaro.light.esdk.response.socketElectricResponse
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ElectricInfoActivity : BaseActivity() {

    /**
     * Stays -1 when the intent has no devID extra, and the fetch still runs with it.
     */
    private var devID = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_electric_info)
        setTitle("设备电量")

        devID = intent.getIntExtra("devID", -1)

        MainScope().launch {
            loadDevEnergy()
        }
    }

    private fun yesterday(): Date {
        var c = Calendar.getInstance()
        c.time = Date()
        c.add(Calendar.DATE, -1)
        return c.time
    }

    private fun formatDate(d: Date): String {
        val sdf = SimpleDateFormat("yyyy-MM-dd")

        return sdf.format(d)
    }

    /**
     * Returns the first history entry whose date equals the yyyy-MM-dd form of date, divided by
     * 1000000 (2500000 gives "2.50"), or "0.0" when no entry matches.
     */
    private fun getEnergy(rsp: socketElectricResponse, date: Date): String{
        for (item in rsp.history) {
            if (item.date == formatDate(date)) {
                return String.format("%.2f", item.energy/1000000)
            }
        }

        return "0.0"
    }

    private fun getEnergySum(rsp: socketElectricResponse, day: Int): String {

        return ""
    }

    private fun getWeekEnergy(rsp: socketElectricResponse): String {

        return ""
    }

    /**
     * Adds up every history entry without filtering by month, so an empty history gives "0.00".
     */
    private fun getMonthEnergy(rsp: socketElectricResponse): String {
        var sum = 0.0
        for (item in rsp.history) {
            sum += item.energy
        }

        return String.format("%.2f", sum/1000000)
    }

    private suspend fun loadDevEnergy() = withLoading {
        val resp = withContext(Dispatchers.IO) {
            GartaRo.i().getDeviceSocketElectricStatistic(devID)
        }

        // The views are written only after the IO call returns, on the main dispatcher.
        withContext(Dispatchers.Main) {
            findViewById<TextView>(R.id.mEnergyToday).text = getEnergy(resp, Date())
            findViewById<TextView>(R.id.mEnergyMonth).text = getMonthEnergy(resp)
            findViewById<TextView>(R.id.mEnergyYesterday).text = getEnergy(resp, yesterday())
        }


    }
}
