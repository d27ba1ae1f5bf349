/*
 * Binds an array of device event records to RecyclerView rows, one item_device_history row per
 * element, each filling a time, level and text view.
 */
package cn.gartaro.light.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import cn.gartaro.light.R
import cn.gartaro.light.esdk.response.deviceEventInfo

/**
 * 设备事件(故障)列表适配器. A null list shows no rows.
 */
class DeviceHistoryAdapter(context: Context, private val list: Array<deviceEventInfo>?) :
    RecyclerView.Adapter<DeviceHistoryAdapter.ViewHolder>() {

    /**
     * Finds the three text views once per inflated row, so binding does not search the row again.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val mTvEventTime: TextView = itemView.findViewById(R.id.mTvEventTime)
        val mTvEventLevel: TextView = itemView.findViewById(R.id.mTvEventLevel)
        val mTvEventText: TextView = itemView.findViewById(R.id.mTvEventText)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView adds the row itself; parent is still passed
        // so the row root's layout params apply.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_device_history, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount() = list?.size ?: 0

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The !! holds because getItemCount reports 0 for a null list, so no position is bound
        // then.
        val info = list!![position]
        // created_at arrives already formatted by the server, so it is shown as it is, like the
        // message list does.
        holder.mTvEventTime.text = info.createdAt
        holder.mTvEventLevel.text = info.level
        holder.mTvEventText.text = info.ctx
    }
}
