package cn.gartaro.light;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import cn.gartaro.light.activities.MainActivity;
import cn.gartaro.light.esdk.GartaRo;
import cn.gartaro.light.esdk.response.userLoginResponse;
import cn.gartaro.light.utils.SpUtil;

import com.yanzhenjie.recyclerview.SwipeRecyclerView;

import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.device.DeviceServer;
import standin.portal.PortalServer;

/** Shared set-up for the tests and the start command: the stand-ins, a logged-in user, waiting. */
public final class TestEnv {
    public static final String PHONE = "13800000000";
    public static final String PASSWORD = "123456";

    private static PortalServer portal;
    private static DeviceServer device;

    private TestEnv() {
    }

    /** A fresh portal stand-in on a free port of 127.0.0.1, with the app pointed at it. */
    public static PortalServer newPortal() throws Exception {
        // FileProvider keeps its roots in a static cache, but each Robolectric test has new folders.
        java.lang.reflect.Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
        if (portal != null) {
            portal.stop();
        }
        portal = PortalServer.start(0);
        GartaRo.i().setDevLocalBase(portal.baseUrl());
        GartaRo.i().setToken("", "");
        return portal;
    }

    public static PortalServer portal() throws Exception {
        return portal != null ? portal : newPortal();
    }

    /** The device stand-in on 127.0.0.1:80, started once; EspTouch sends to it. */
    public static DeviceServer device() throws Exception {
        System.setProperty("esptouch.target", "127.0.0.1");
        if (device == null) {
            device = DeviceServer.start();
        }
        return device;
    }

    /** Logs the seed account in at the portal and stores it as LoginActivity does. */
    public static userLoginResponse login() throws Exception {
        portal();
        Context context = RuntimeEnvironment.getApplication();
        userLoginResponse user = GartaRo.i().userLogin(PHONE, PASSWORD);
        SpUtil.setUserInfo(context, user);
        GartaRo.i().setToken(user.phone, user.accessToken);
        return user;
    }

    /** Robolectric's Wi-Fi: connected to ssid, with the DHCP gateway on this machine. */
    public static void wifi(String ssid) {
        Context context = RuntimeEnvironment.getApplication();
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID("02:11:22:33:44:55");
        shadowOf(info).setNetworkId(1);
        shadowOf(wm).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0100007f; // 127.0.0.1, in the byte order Formatter.formatIpAddress reads
        dhcp.ipAddress = 0x0100007f;
        shadowOf(wm).setDhcpInfo(dhcp);
    }

    /** Runs the main looper until done holds (the app's calls finish on IO threads), or fails. */
    public static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper for ms milliseconds. */
    public static void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The texts of the shown TextViews in view, each followed by "|". */
    public static String text(View view) {
        StringBuilder s = new StringBuilder();
        if (view != null && view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView && ((TextView) view).length() > 0) {
                s.append(((TextView) view).getText()).append('|');
            }
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                s.append(text(((ViewGroup) view).getChildAt(i)));
            }
        }
        return s.toString();
    }

    /** Swipes row open as a finger would and taps its right menu item. */
    public static void swipeMenu(SwipeRecyclerView list, int row, int item) {
        list.smoothOpenRightMenu(row);
        ViewGroup menu = list.getLayoutManager().findViewByPosition(row)
                .findViewById(com.yanzhenjie.recyclerview.x.R.id.swipe_right);
        menu.getChildAt(item).performClick();
    }

    /** A finger's pull down on a PullToRefreshLayout, far enough to refresh. */
    public static void pullDown(View layout) {
        long t = SystemClock.uptimeMillis();
        float[] ys = {100, 130, 700, 700};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 4; i++) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, actions[i], 50, ys[i], 0));
        }
    }

    public static void type(Activity a, int id, String s) {
        ((TextView) a.findViewById(id)).setText(s);
    }

    public static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    public static <T extends Activity> T start(Class<T> cls, Intent i) {
        return Robolectric.buildActivity(cls, i).setup().get();
    }

    /** A view of MainActivity's tab fragment (0 home .. 3 my). */
    public static View tabView(MainActivity a, int tab, int id) {
        return a.getSupportFragmentManager().getFragments().get(tab).requireView().findViewById(id);
    }
}
