/*
 * Shows a list of user messages and opens a detail screen when a row is tapped. update stores the
 * full array. changeLevel filters it into the shown array by level without losing the full copy.
 * deleteMsgItem and setItemRead change the data before each refresh. Rows read the shown array, so
 * positions from clicks and getMessage index that filtered view.
 */
package cn.gartaro.light.adapter

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import cn.gartaro.light.R
import cn.gartaro.light.activities.MsgDetailActivity
import cn.gartaro.light.esdk.response.userMessageInfo

class MsgAdapter(private val context: Context) : RecyclerView.Adapter<MsgAdapter.ViewHolder>(), View.OnClickListener {
    /**
     * The array currently on screen, which may be filtered by level; totalList keeps every message
     * so a filter can be rebuilt from it.
     */
    private var list: Array<userMessageInfo> = arrayOf()
    private var totalList: Array<userMessageInfo> = arrayOf()


    override fun getItemCount() = list.size

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val mRlMsg: RelativeLayout = itemView.findViewById(R.id.mRlMsg)
        val mTvMsg: TextView = itemView.findViewById(R.id.mTvMsg)
        val mTvData: TextView = itemView.findViewById(R.id.mTvData)
        val mIvMsgIcon: ImageView = itemView.findViewById(R.id.mIvMsgIcon)
        val mUnRead: ImageView = itemView.findViewById(R.id.mUnReadStatus)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_msg, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val info = list[position]
        holder.mTvMsg.text = info.title
        holder.mTvData.text = info.createdAt
        // The listener is shared by every row, and the tag carries the row's position back to
        // onClick. It is reset on each bind because holders are reused for other positions.
        holder.mRlMsg.setOnClickListener(this)
        holder.mRlMsg.tag = position
        when (info.level) {
            "ERROR" -> holder.mIvMsgIcon.setImageResource(R.drawable.error)
            "WARN" -> holder.mIvMsgIcon.setImageResource(R.drawable.warn)
            "INFO" -> holder.mIvMsgIcon.setImageResource(R.drawable.info)
        }
        //判断是否是未读消息
        if (info.readStat == "UNREAD") {
            holder.mUnRead.visibility = View.VISIBLE
        } else {
            holder.mUnRead.visibility = View.GONE
        }
    }

    override fun onClick(v: View) {
        // The position indexes the filtered list, so the detail screen gets the message that was
        // actually displayed.
        val position = v.tag as Int
        val intent = Intent()
        val bundle = Bundle()
        //向详情界面传输数据,并跳转到该界面
        bundle.putSerializable("info", list[position])
        intent.putExtras(bundle)
        intent.setClass(context, MsgDetailActivity::class.java)
        context.startActivity(intent)
    }

    fun deleteMsgItem(msgID: Int) {
        // The message is removed from both arrays so it does not come back when changeLevel
        // rebuilds list from totalList.
        totalList = totalList.filter { it.id != msgID }.toTypedArray()
        list = list.filter { it.id != msgID }.toTypedArray()
        notifyDataSetChanged()
    }

    fun update(list: Array<userMessageInfo>) {
        this.list = list
        // Both fields point at the same array until a filter or delete assigns a new array to
        // list.
        this.totalList = list
        notifyDataSetChanged()
    }

    /**
     * 0 shows all, 1 WARN, 2 ERROR and 3 INFO; any other value keeps the current list. For
     * example, changeLevel(2) on levels [WARN, ERROR, ERROR] leaves 2 rows.
     */
    fun changeLevel(curState: Int) {
        when (curState) {
            0 -> list = totalList
            1 -> list = getList(totalList, "WARN")
            2 -> list = getList(totalList, "ERROR")
            3 -> list = getList(totalList, "INFO")
        }
        notifyDataSetChanged()
    }

    private fun getList(list: Array<userMessageInfo>, level: String): Array<userMessageInfo> {
        return list.filter { it.level == level }.toTypedArray()
    }

    fun getMessage(position: Int): userMessageInfo = list[position]

    /**
     * The message objects are shared with totalList, so the READ mark is kept after later level
     * changes. Positions outside the list are ignored.
     */
    fun setItemRead(position: Int) {
        if ((position < list.size) && position >= 0) {
             list[position].readStat = "READ"
            notifyDataSetChanged()
        }
    }

}
