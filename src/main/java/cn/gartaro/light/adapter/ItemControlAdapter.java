/*
 * Shows an array of light nodes as rows in a RecyclerView hosted by ItemControlActivity, and
 * routes taps on each row. Binding copies each node's name, address, line count and online state
 * into a row and puts a tag on its two clickable views. The shared onClick reads that tag back to
 * either open LightControlActivity for the node or ask the activity to remove it. The device id
 * and handler set on the adapter are passed unchanged in the launch intent, so they should be set
 * before rows are tapped.
 */
package cn.gartaro.light.adapter;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cn.gartaro.light.R;
import cn.gartaro.light.activities.ItemControlActivity;
import cn.gartaro.light.activities.LightControlActivity;
import cn.gartaro.light.esdk.response.lightNodeInfo;

public class ItemControlAdapter extends RecyclerView.Adapter<ItemControlAdapter.ViewHolder> implements View.OnClickListener {
    /**
     * Replaced as a whole by update; when null, no rows are shown.
     */
    private lightNodeInfo[] list;
    private ItemControlActivity context;
    /**
     * Stays -1 until setDeviceId is called, and that value is what LightControlActivity then
     * receives.
     */
    private int devID = -1;
    private String handler = "";

    public ItemControlAdapter(ItemControlActivity context, lightNodeInfo[] list) {
        this.list = list;
        this.context = context;
    }

    public void setHandler(String handler) {
        this.handler = handler;
    }

    @NonNull
    @Override
    public ItemControlAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_itemcontrol, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(@NonNull ItemControlAdapter.ViewHolder holder, int position) {
        holder.mTvLightName.setText(list[position].name);
        holder.mTvAddress.setText("地址:" + list[position].addr);
        holder.mTvChanel.setText("回路:" + list[position].lines);
        if (list[position].isOnline) {
            holder.mTvItemState.setText("在线");
            holder.mTvItemState.setBackgroundResource(R.drawable.isonline_radius);
        } else {
            holder.mTvItemState.setText("离线");
            holder.mTvItemState.setBackgroundResource(R.drawable.isoffline_radius);
        }
        // The two tags mean different things: the delete button carries the node's lightID, while
        // the row carries its position in list, which onClick uses to look the node up again. Both
        // are rewritten on every bind, so a recycled row never keeps an earlier node's values.
        holder.mBtnDelLight.setOnClickListener(this);
        holder.mBtnDelLight.setTag(list[position].lightID);
        holder.mRlLightInfo.setOnClickListener(this);
        holder.mRlLightInfo.setTag(position);
    }

    @Override
    public int getItemCount() {
        if (list != null)
            return list.length;
        return 0;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mRlLightInfo:
                // The tag is a boxed Integer, so the cast unboxes it; the index only matches the
                // list that was current when this row was last bound.
                int index = (int) v.getTag();
                lightNodeInfo lightNodeInfo = this.list[index];
                Intent lightControlIntent = new Intent();
                lightControlIntent.setClass(context, LightControlActivity.class);
                lightControlIntent.putExtra("devID", devID);
                lightControlIntent.putExtra("spec", lightNodeInfo.spec);
                lightControlIntent.putExtra("lightID", lightNodeInfo.lightID);
                lightControlIntent.putExtra("handler", handler);
                context.startActivity(lightControlIntent);
                break;
            // Removal is handed to the activity by lightID; this adapter does not change list
            // here, so the rows change only when update is called.
            case R.id.mBtnDelLight:
                removeLightNode((int) v.getTag());
                break;
        }
    }


    private void removeLightNode(int lightID) {
        context.removeLight(lightID);
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView mTvLightName;
        TextView mTvChanel;
        TextView mTvAddress;
        TextView mTvItemState;
        TextView mBtnDelLight;
        ImageView mIvLight;
        RelativeLayout mRlLightInfo;

        ViewHolder(View view) {
            super(view);
            mTvLightName = view.findViewById(R.id.mTvLightName);
            mTvChanel = view.findViewById(R.id.mTvChanel);
            mTvAddress = view.findViewById(R.id.mTvAddress);
            mTvItemState = view.findViewById(R.id.mTvItemState);
            mBtnDelLight = view.findViewById(R.id.mBtnDelLight);
            mIvLight = view.findViewById(R.id.mIvLight);
            mRlLightInfo = view.findViewById(R.id.mRlLightInfo);
        }
    }

    public void update(lightNodeInfo[] list) {
        this.list = list;
        // Redraws every row, since the new array is not compared with the old one.
        this.notifyDataSetChanged();
    }

    public void setDeviceId(int devid) {
        this.devID = devid;
    }


}
