/*
 * A popup of device filter options that passes the chosen filter to a DeviceFragment. Six text
 * views share one click listener, which maps the tapped view to an index from 0 to 5, stores it,
 * calls refresh on the fragment with that index and closes the popup. The constructor sets the
 * content view before looking up the six views, so the lookups can find them.
 */
package cn.gartaro.light.widgets;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import cn.gartaro.light.R;
import cn.gartaro.light.fragments.DeviceFragment;

import razerdp.basepopup.BasePopupWindow;

public class DevicePopup extends BasePopupWindow {

    private DeviceFragment deviceFragment;
    /**
     * The last chosen filter index, which is 0 until a choice is made.
     */
    private int selected = 0;
    private View.OnClickListener PopupClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // An id that matches no case keeps the previous index, and refresh is still called
            // with it.
            switch(view.getId()) {
                case R.id.mTvAll:
                    selected = 0;
                    break;
                case R.id.mTvOnLine:
                    selected = 1;
                    break;
                case R.id.mTvOffLine:
                    selected = 2;
                    break;
                case R.id.mTvLight:
                    selected = 3;
                    break;
                case R.id.mTVFire:
                    selected = 4;
                    break;
                case R.id.mTvPower:
                    selected = 5;
                    break;
                default:
                    break;
            }
            deviceFragment.refresh(selected);
            dismiss();
        }
    };
    public DevicePopup(Context context, DeviceFragment deviceFragment) {
        super(context);
        this.deviceFragment = deviceFragment;
        setContentView(onCreateContentView());

        TextView mTvAll = (TextView) findViewById(R.id.mTvAll);
        TextView mTvOnLine = (TextView) findViewById(R.id.mTvOnLine);
        TextView mTvOffLine = (TextView) findViewById(R.id.mTvOffLine);
        TextView mTvLight = (TextView) findViewById(R.id.mTvLight);
        TextView mTvPower = (TextView) findViewById(R.id.mTvPower);
        TextView mTvFire = (TextView) findViewById(R.id.mTVFire);


        mTvAll.setOnClickListener(PopupClickListener);
        mTvOnLine.setOnClickListener(PopupClickListener);
        mTvOffLine.setOnClickListener(PopupClickListener);
        mTvLight.setOnClickListener(PopupClickListener);
        mTvPower.setOnClickListener(PopupClickListener);
        mTvFire.setOnClickListener(PopupClickListener);

    }

    public View onCreateContentView() {
        return createPopupById(R.layout.layout_popup_device);
    }

    /**
     * Returns the last index passed to refresh, or 0 if nothing has been chosen yet.
     */
    public int getSelected() {
        return selected;
    }
}
