/*
 * Shows a device's timers as rows with a name, an on/off action, its repeat days, a run time and a
 * grey background when disabled. update replaces the whole array. delItem and changeTimerStat edit
 * the array and redraw. Each row parses the timer's spec string to get the days and the run time.
 */
package cn.gartaro.light.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import cn.gartaro.light.R
import cn.gartaro.light.esdk.request.addDeviceTimerRequest
import cn.gartaro.light.esdk.response.deviceTimerInfo

import java.text.SimpleDateFormat

class TimerAdapter(private val mCtx: Context) : RecyclerView.Adapter<TimerAdapter.ViewHolder>() {

    private var devTimers = arrayOf<deviceTimerInfo>()

    fun update(dataList: Array<deviceTimerInfo>) {
        devTimers = dataList;
        super.notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return devTimers.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_timer, parent, false)
        return ViewHolder(view)
    }
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val mTvName: TextView = itemView.findViewById(R.id.mTimerName)
        val mTvOrder: TextView = itemView.findViewById(R.id.mTvOrder)
        val mTvRepeat: TextView = itemView.findViewById(R.id.mTvRepeat)
        val mTvTime: TextView = itemView.findViewById(R.id.mTvTime)
        val mItemContainer: RelativeLayout = itemView.findViewById(R.id.mItemContainer)
    }

    /**
     * Each day value from 0 to 6 appends a space and a one-character day name; other values are
     * skipped and the order is kept. For example, days [1,3,5] gives " 一 三 五".
     */
    fun getRepeatDays(spec: String):String{
        val strRepeatDate = StringBuilder()
        val timerSpec = addDeviceTimerRequest.deserialize(spec)
        for (i in timerSpec.days.indices) {
            when (timerSpec.days[i]) {
                0 -> strRepeatDate.append(" 天")
                1 -> strRepeatDate.append(" 一")
                2 -> strRepeatDate.append(" 二")
                3 -> strRepeatDate.append(" 三")
                4 -> strRepeatDate.append(" 四")
                5 -> strRepeatDate.append(" 五")
                6 -> strRepeatDate.append(" 六")
                else -> {}
            }
        }
        return strRepeatDate.toString()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val timer = devTimers[position]
        // An empty timer name falls back to the device name.
        holder.mTvName.text = if (timer.name.isEmpty()) timer.deviceName else timer.name
        // The action is compared case-insensitively, and only OFF gets the close prefix. The
        // target is lineName, or lightName when lineName is empty.
        val str = (if (timer.act.uppercase() == "OFF") "关闭 " else "打开 ") + timer.lineName.ifEmpty { timer.lightName }
        holder.mTvOrder.text = str
        val tvRepeat = if(timer.repeat) "重复" + getRepeatDays(timer.spec) else "不重复运行"
        holder.mTvRepeat.text = tvRepeat

        // Repeating timers show only the time of day, because the date recurs; one-off timers show
        // the full date and time.
        val timerSpec = addDeviceTimerRequest.deserialize(devTimers[position].spec)
        val strRunsAt: String = if (timer.repeat) {
            SimpleDateFormat("HH:mm").format(timerSpec.datetime)
        } else {
            SimpleDateFormat("yyyy-MM-dd HH:mm").format(timerSpec.datetime)
        }
        holder.mTvTime.text = strRunsAt;
        if (timer.stat == "DISABLED") {
            holder.mItemContainer.setBackgroundColor(mCtx.resources.getColor(R.color.normal_gray))
        } else {
            // Resource 0 clears the grey set earlier on a reused holder.
            holder.mItemContainer.setBackgroundResource(0)
        }
    }
    /**
     * Positions index devTimers, the same array used to bind the rows.
     */
    fun getTimerID(i: Int): Int = devTimers[i].timerID
    fun getTimer(i: Int):deviceTimerInfo = devTimers[i]
    /**
     * Filtering by the item's timerID removes every entry with that ID, not just the one at the
     * position.
     */
    fun delItem(position: Int) {
        val item = devTimers[position]
        devTimers = devTimers.filter { it.timerID != item.timerID }.toTypedArray()
        notifyDataSetChanged()
    }

    /**
     * The status is changed in place, and a value of "DISABLED" greys the row when it is redrawn.
     */
    fun changeTimerStat(pos: Int, stat: String){
        devTimers[pos].stat = stat;
        notifyDataSetChanged()
    }

}
