/*
 * Lists devices in a RecyclerView, filters them by category and opens a control screen when a row
 * is tapped. update fills two lists with the same entries: totalList keeps every device and
 * curList holds what is shown. changeLevel rebuilds curList from totalList using the chosen
 * filter. Rows bind from curList, and while it is empty a single placeholder row is shown instead.
 * Each device row stores its position as the tag of mRlDevice, and onClick reads that tag back to
 * pick the device and the activity to start.
 */
package cn.gartaro.light.adapter

import android.app.Activity
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import cn.gartaro.light.R
import cn.gartaro.light.activities.ItemControlActivity
import cn.gartaro.light.activities.LightControlActivity
import cn.gartaro.light.activities.PowerActivity
import cn.gartaro.light.esdk.response.deviceSimpleInfo

import java.util.LinkedList

/**
 * 设备列表适配器
 */
class DeviceAdapter(context : Activity) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), View.OnClickListener {
    /**
     * View type ids returned by getItemViewType and checked in onCreateViewHolder; only the empty
     * id gets the placeholder layout.
     */
    val viewTypeEmpty       : Int =  0
    val viewTypeItem        : Int = 1

    private val context     : Activity = context
    private val totalList   : LinkedList<deviceSimpleInfo> = LinkedList<deviceSimpleInfo>()// 所有设备
    private val curList     : LinkedList<deviceSimpleInfo> = LinkedList<deviceSimpleInfo>()// 当前可显示设备列表

    inner class EmptyViewHolder(item : View) :RecyclerView.ViewHolder(item){
    }

    inner class devViewHolder(itemView : View) : RecyclerView.ViewHolder(itemView){
        var mTvDeviceName : TextView = itemView.findViewById(R.id.mTvDeviceName)
        var mTvDeviceNum : TextView = itemView.findViewById(R.id.mTvDeviceNum)
        var mTvIsOnline : TextView = itemView.findViewById(R.id.mTvIsOnline)
        var mImgType : ImageView = itemView.findViewById(R.id.mImgType)
        var mIvXinHao : ImageView = itemView.findViewById(R.id.mIvXinHao)
        var mRlDevice : RelativeLayout = itemView.findViewById(R.id.mRlDevice)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == viewTypeEmpty){
            val view : View = LayoutInflater.from(parent.context).inflate(R.layout.layout_empty_list, parent, false)
            return EmptyViewHolder(view)
        }

        val view : View = LayoutInflater.from(parent.context).inflate(R.layout.item_device, parent, false)
        return devViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The placeholder holder has no views to fill, and curList is empty whenever it is used,
        // so indexing it would throw.
        if (holder !is devViewHolder) {
            return
        }

        var info : deviceSimpleInfo = curList[position]
        if (!info.online){
            holder.mTvIsOnline.setBackgroundResource(R.drawable.isoffline_radius)
            holder.mTvIsOnline.setText("离线")
        }else{
            holder.mTvIsOnline.setBackgroundResource(R.drawable.isonline_radius)
            holder.mTvIsOnline.setText("在线")
        }
        // EMETER gets the meter icon; WIFI and every other handler get the light icon.
        if (info.handler == "EMETER"){
            holder.mImgType.setImageResource(R.drawable.meter)
        }else if(info.handler == "WIFI"){
            holder.mImgType.setImageResource(R.drawable.light)
        }else{
            holder.mImgType.setImageResource(R.drawable.light)
        }
        // Concatenating with an empty string turns chipID into text for setText.
        holder.mTvDeviceNum.setText("" + info.chipID)
        holder.mTvDeviceName.setText(info.name)

        // 信号等级 0~5
        when(deviceSimpleInfo.signalViaRssi(info.rssi)){
            0 -> holder.mIvXinHao.setImageResource(R.drawable.signal0)
            1 -> holder.mIvXinHao.setImageResource(R.drawable.signal1)
            2 -> holder.mIvXinHao.setImageResource(R.drawable.signal2)
            3 -> holder.mIvXinHao.setImageResource(R.drawable.signal3)
            4 -> holder.mIvXinHao.setImageResource(R.drawable.signal4)
            5 -> holder.mIvXinHao.setImageResource(R.drawable.signal5)
            else -> {}
        }

        // The position at bind time is stored on the row so that one shared listener, this
        // adapter, can find the device on click.
        holder.mRlDevice.setTag(position)
        holder.mRlDevice.setOnClickListener(this)
    }

    override fun getItemCount(): Int {
        // Returning 1 for an empty curList makes room for the placeholder row that getItemViewType
        // marks as empty.
        if (curList.size == 0){
            return 1
        }

        return curList.size
    }

    override fun getItemViewType(position: Int): Int {
        if (curList.size == 0){
            return viewTypeEmpty
        }

        return viewTypeItem
    }

    override fun onClick(view: View) {
        // The tag set in onBindViewHolder is read back as an Int and indexes curList, not
        // totalList.
        val position : Int = view.getTag() as Int
        val intent = Intent()

        var type = curList[position].handler
        intent.putExtra("devName", curList[position].name)
        intent.putExtra("handler", type)
        intent.putExtra("spec", curList[position].spec)
        intent.putExtra("devID", curList[position].devID)
        // The handler string picks the target activity: ZB-LIGHT and DH-LIGHT go to
        // ItemControlActivity, EMETER goes to PowerActivity, and WIFI goes to LightControlActivity
        // with defaultLightID added as lightID. Any other value only shows a short toast and
        // starts nothing.
        when(type){
            "ZB-LIGHT", "DH-LIGHT" -> {
                intent.setClass(context, ItemControlActivity::class.java)
                intent.putExtra("devID", curList[position].devID)
                context.startActivity(intent)
                return
            }

            "EMETER" -> {
                intent.setClass(context, PowerActivity::class.java)
                context.startActivity(intent)
                return
            }

            "WIFI" -> {
                intent.setClass(context, LightControlActivity::class.java)
                intent.putExtra("lightID", curList[position].defaultLightID)
                context.startActivity(intent)
                return
            }

            else -> {
                Toast.makeText(context, "Unknown $type", Toast.LENGTH_SHORT).show()
                return
            }
        }
    }

    /**
     * @desc 更新设备列表
     * @param rs Array<deviceSimpleInfo>
     */
    fun update(rs : Array<deviceSimpleInfo>){
        // Both lists are cleared and refilled with the same entries, which drops any filter chosen
        // by changeLevel until it is called again.
        curList.clear()
        totalList.clear()
        var i : Int = 0
        while (i < rs.size){
            curList.add(rs[i])
            totalList.add(rs[i])
            i++
        }
        notifyDataSetChanged()
    }

    /**
     * position indexes curList, the filtered list being shown.
     */
    fun getDeviceID(position : Int) : Int {
        return curList[position].devID
    }

    /**
     *  @desc 删除指定项
     */
    fun delItem(position: Int){
        // position indexes the displayed curList, so that device is removed from both lists.
        totalList.remove(curList.removeAt(position))
    }

    /**
     * curState picks the filter: 0 copies all devices, 1 keeps online ones, 2 keeps offline ones,
     * 3 keeps handlers containing LIGHT or WIFI, 4 keeps FIRE and 5 keeps EMETER. Any other value
     * leaves curList empty, so only the placeholder row shows. For example, with three devices of
     * which two are online, changeLevel(1) shows two rows.
     */
    fun changeLevel(curState : Int){
        curList.clear()

        when(curState){
            0 -> {
                copyTotalItem()
            }

            1 -> {
                getOnLineList(true)
            }

            2 -> {
                getOnLineList(false)
            }

            3 -> {
                filterLightList()
            }

            4 -> {
                filterFirePowerList()
            }

            5 -> {
                filterEmeterList()
            }

            else -> {

            }
        }

        notifyDataSetChanged()
    }

    private fun copyTotalItem(){
        for (curItem in totalList){
            curList.add(curItem)
        }
    }

    private fun getOnLineList(state : Boolean){
        for (curItem in totalList){
            if (curItem.online == state){
                curList.add(curItem)
            }
        }
    }

    private fun filterFirePowerList(){
        for (curItem in totalList){
            // The handler is upper-cased before matching, so case is ignored and a handler such as
            // zb-fire also matches.
            if (curItem.handler.toUpperCase().contains("FIRE")){
                curList.add(curItem)
            }
        }
    }

    private fun filterEmeterList(){
        for (curItem in totalList){
            if (curItem.handler.toUpperCase().contains("EMETER")){
                curList.add(curItem)
            }
        }
    }

    private fun filterLightList(){
        for (curItem in totalList){
            // Handlers such as ZB-LIGHT, DH-LIGHT and WIFI all match here, the same handlers
            // onClick sends to light control screens.
            if (curItem.handler.toUpperCase().contains("LIGHT") || curItem.handler.toUpperCase().contains("WIFI")){
                curList.add(curItem)
            }
        }
    }
}
