/*
 * Builds the whole bar in its constructor: fixed mode, static background, then four icon-and-label
 * tabs.
 */
package cn.gartaro.light.widgets;

import android.content.Context;
import android.util.AttributeSet;

import cn.gartaro.light.R;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.ashokvarma.bottomnavigation.BottomNavigationItem;

/**
 * MainActivity's bottom bar. The tab order matches MainActivity's fragment stack: 0 home,
 * 1 devices, 2 messages, 3 my.
 */
public class BottomNavBar extends BottomNavigationBar {

    public BottomNavBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMode(MODE_FIXED);
        setBackgroundStyle(BACKGROUND_STYLE_STATIC);
        addItem(new BottomNavigationItem(R.drawable.tab_home, "首页"));
        addItem(new BottomNavigationItem(R.drawable.tab_device, "设备"));
        addItem(new BottomNavigationItem(R.drawable.tab_msg, "消息"));
        addItem(new BottomNavigationItem(R.drawable.tab_my, "我的"));
        // Called last so the mode, style and the four items added above are in place when the bar
        // builds its tabs.
        initialise();
    }
}
