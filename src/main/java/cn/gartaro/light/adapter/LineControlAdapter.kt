/*
 * Shows an array of light-line records as a RecyclerView list, where each row has a name and an
 * on/off state, and lets the user switch or rename a line. Taps on a row go through
 * lineChangeState to changeStatus, and taps on a name go through showRenameDialog to renameLine.
 * Both send the change through GartaRo on the IO dispatcher, inside the activity's withLoading,
 * then write the new value into list and redraw every row. The list field is shared by all these
 * methods and can be replaced through update, but most methods use !! on it and so need it to be
 * set.
 */
package cn.gartaro.light.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import cn.gartaro.light.R
import cn.gartaro.light.activities.LightControlActivity
import cn.gartaro.light.esdk.GartaRo
import cn.gartaro.light.esdk.response.lightLineInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LineControlAdapter(val context:LightControlActivity, var list: Array<lightLineInfo>?) : RecyclerView.Adapter<LineControlAdapter.ViewHolder>() {

    /**
     * 创建ViewHolder
     * */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_lightcontrol, parent, false)
        return ViewHolder(itemView)
    }

    /**
     * The row and its button both act on the position captured when the row is bound, so these
     * listeners are set again on every bind.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.mLineLayout.setOnClickListener {
            lineChangeState(position, holder)
        }
        holder.mLineBtn.setOnClickListener {
            lineChangeState(position, holder)
        }

        holder.mLineName.setOnClickListener {
            showRenameDialog(position)
        }

        holder.mLineName.text = list!![position].name
        if (list!![position].state) {
            holder.mLineBtn.setText(R.string.line_ctl_status_on)
            holder.mLightIcon.setImageResource(R.drawable.status_on)
        } else {
            holder.mLineBtn.setText(R.string.line_ctl_status_off)
            holder.mLightIcon.setImageResource(R.drawable.status_off)
        }
        holder.mLineBtn.setTag(holder.mLightIcon)
        holder.mLightIcon.setTag(position)
    }


    /**
     * 重命名灯线
     */
    private fun showRenameDialog(pos: Int) {
        val dlgView = LayoutInflater.from(context).inflate(R.layout.dialog_input_text, null)
        val text = dlgView.findViewById<EditText>(R.id.mTvNewName)
        text.setText(list!![pos].name)
        val dialog = AlertDialog.Builder(context)
            .setView(dlgView)
            .setCancelable(false)
            .setPositiveButton(
                "OK"
            ) { _, _ ->
                val text = dlgView.findViewById<EditText>(R.id.mTvNewName)
                val s = text.text.toString()
                // The text is sent exactly as typed, and an empty string is not checked for.
                renameLine(pos,s)
            }
            .setNegativeButton(
                "Cancel"
            ) { dialog, _ ->
                //Cancel
            }.create()
        dialog.setCanceledOnTouchOutside(true)
        dialog.show()
    }

    /**
     * 重命名灯线
     * */
    private fun renameLine(pos: Int, newName: String) {
        val info = list!![pos];

        // MainScope starts on the main thread, and withContext moves only the GartaRo call to IO,
        // so the list write and notifyDataSetChanged that follow run back on the main thread.
        MainScope().launch {
            context.withLoading {
                withContext(Dispatchers.IO) {
                    GartaRo.i().modifyLineName(info.lineID, newName)
                }
                // The name changes locally only after modifyLineName returns; if that call throws,
                // these lines are skipped and the old name stays.
                list!![pos].name = newName
                this@LineControlAdapter.notifyDataSetChanged()
            }
        }
    }


    /**
     * 单一开关控制
     * */
    private fun lineChangeState(pos: Int, holder: ViewHolder) {
        // The wanted state comes from the button's shown text: a row showing "OFF" is switched on,
        // and any other text switches it off.
        if (holder.mLineBtn.text.toString() == "OFF") {
            changeStatus(pos, true)
        } else {
            changeStatus(pos, false)
        }
    }

    /**
     * 灯线状态改变
     * */
    private fun changeStatus(position: Int, status: Boolean) {
        val info = list!![position]

        MainScope().launch {
            context.withLoading {
                withContext(Dispatchers.IO) {
                    GartaRo.i().singleLightLineState(info.lineID, status)
                }
                list!![position].state = status
                this@LineControlAdapter.notifyDataSetChanged()
                // Lets the activity update its batch control from the new states, using isAllOn
                // for example.
                context.setBatchButton()
            }
        }
    }


    /**
     * 管理ViewHolder
     * */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var mLineName: TextView = itemView.findViewById(R.id.mLineName)
        var mLineBtn: TextView = itemView.findViewById(R.id.mLineBtn)
        var mLightIcon: ImageView = itemView.findViewById(R.id.mLightIcon)
        var mLineLayout: RelativeLayout = itemView.findViewById(R.id.mLineLayout)
    }

    override fun getItemCount(): Int {
        // A null list gives zero rows.
        return list?.size ?: 0
    }

    /**
     * 刷新适配器
     * */
    fun update(list: Array<lightLineInfo>?) {
        this.list = list
        this.notifyDataSetChanged()
    }


    /**
     * 所有灯管控制
     * */
    fun allControl(control: Boolean) {
        // Only the local states change and the rows are redrawn. Nothing is sent through GartaRo
        // here.
        val length = list!!.size
        for (i in 0 until length) {
            list!![i].state = control;
        }
        notifyDataSetChanged()
    }


    /**
     * 是否所有灯线都是打开的
     * */
    fun isAllOn(): Boolean {
        // An empty array returns true, because no entry is off.
        for (info in list!!) {
            if (!info.state) {
                return false
            }
        }
        return true
    }


}
