/*
 * Shows a list of device log entries in a RecyclerView, one row per entry, giving the user name,
 * the timestamp and an action text built from the entry's state and destName. setRecords is the
 * only way data enters. It copies the given array into mList and asks for a full rebind.
 * getItemCount and onBindViewHolder then read mList by position.
 */
package cn.gartaro.light.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import cn.gartaro.light.R
import cn.gartaro.light.esdk.response.deviceUserLogResponse

import java.util.ArrayList

/**
 * 操作历史列表适配器
 */
class ControlHistoryAdapter(context : Context) : RecyclerView.Adapter<ControlHistoryAdapter.ViewHolder>() {
    private val mCtx : Context = context
    /**
     * Owned by the adapter. setRecords copies the entries in, so later changes to the caller's
     * array itself do not show until setRecords runs again.
     */
    private val mList : ArrayList<deviceUserLogResponse.deviceUserLogItem> = ArrayList()

    class ViewHolder(itemView : View) : RecyclerView.ViewHolder(itemView) {
        val mLogUserName = itemView.findViewById<TextView>(R.id.mLogUserName)
        val mLogTimestamp = itemView.findViewById<TextView>(R.id.mLogTimestamp)
        val mLogAction = itemView.findViewById<TextView>(R.id.mLogAction)
        val mLogContainer = itemView.findViewById<LinearLayout>(R.id.mLogContainer)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view : View = LayoutInflater.from(parent.context).inflate(R.layout.item_history, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return mList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item : deviceUserLogResponse.deviceUserLogItem = mList[position]

        holder.mLogUserName.setText(item.userName)
        var tmpTimestamp = item.timestamp
        // Every space becomes a line break, so a timestamp whose date and time are separated by a
        // space shows on two lines.
        tmpTimestamp = tmpTimestamp.replace(" ", "\n")

        holder.mLogTimestamp.setText(tmpTimestamp)
        // A state of exactly ON or OFF adds a short label and a trailing space before destName;
        // any other state leaves just destName.
        var action : String = ""
        if (item.state == "ON"){
            action += "开 "
        }else if(item.state == "OFF"){
            action += "关 "
        }
        action += item.destName
        holder.mLogAction.setText(action)
    }

    /**
     * Replaces the records held, since every load asks for page 1 again. An empty array still
     * triggers a full refresh.
     */
    public fun setRecords(rs : Array<deviceUserLogResponse.deviceUserLogItem>){
        mList.clear()
        var i : Int = 0
        while (i < rs.size){
            mList.add(rs[i])
            i++
        }
        notifyDataSetChanged()
    }
}
