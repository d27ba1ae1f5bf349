/*
 * Drives the Devices tab of MainActivity and the gateway, module, history and power screens under
 * Robolectric, checking each result both in the views and at a fresh portal that the @Before
 * method sets up and logs into. Tests add a gateway through the GartaRo client when they need a
 * fourth device, open the tab, and compare the rows with what the portal holds. The fields main,
 * tab, list and popup are set by open and filter and are read by names, tap and the tests, so open
 * must run before any of those helpers.
 */
package cn.gartaro.light;

import static cn.gartaro.light.TestEnv.start;
import static cn.gartaro.light.TestEnv.text;
import static cn.gartaro.light.TestEnv.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.gartaro.light.activities.*;
import cn.gartaro.light.esdk.GartaRo;
import cn.gartaro.light.esdk.request.addDeviceRequest;
import cn.gartaro.light.esdk.response.deviceSimpleInfo;
import cn.gartaro.light.esdk.response.lightNodeInfo;

import com.yanzhenjie.recyclerview.SwipeRecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {
    private MainActivity main;
    private View tab;
    private SwipeRecyclerView list;
    /**
     * Content of the popup opened by the last filter call, kept so a test can read all of the
     * popup's entries after filter returns.
     */
    private View popup;

    @Before
    public void fresh() throws Exception {
        // A new portal for every test keeps devices added or deleted in one test out of the next;
        // the seeded portal lists three devices, and four once gateway() has run.
        TestEnv.newPortal();
        TestEnv.login();
    }

    /** Registers a ZB-LIGHT gateway "网关" at the portal; returns its device id. */
    private static int gateway() throws Exception {
        addDeviceRequest r = new addDeviceRequest();
        r.name = "网关";
        r.uuid = "GW-1";
        r.appID = GartaRo.i().getDefaultApp().id;
        // Tests compare the returned device id with the devID extra that a tap on the gateway row
        // puts into its intent.
        return GartaRo.i().addDeviceGateway(r).deviceID;
    }

    /** The gateway's light modules at the portal. */
    private static lightNodeInfo[] nodes(int dev) {
        try {
            return GartaRo.i().getDevLightNodesInfo(dev);
        } catch (Exception e) {
            // A failing portal call becomes an AssertionError, so callers need no try block and a
            // portal error fails the test.
            throw new AssertionError(e);
        }
    }

    /** Opens the Devices tab and waits for its list to show n devices. */
    private void open(int n) {
        // Extra tab 1 opens the activity on the Devices tab; fragment index 1 below is that tab
        // and index 3 is the My tab.
        main = start(MainActivity.class, new Intent().putExtra("tab", 1));
        tab = main.getSupportFragmentManager().getFragments().get(1).requireView();
        list = tab.findViewById(R.id.mRecyclerView);
        // The list fills asynchronously, so this polls until n named rows are laid out rather than
        // asserting at once.
        waitFor(() -> names().size() == n);
    }

    private List<String> names() {
        List<String> l = new ArrayList<>();
        // Only children that are laid out are read, not adapter items, and rows without a
        // device-name view are skipped.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.mTvDeviceName);
            if (name != null) {
                l.add(name.getText().toString());
            }
        }
        return l;
    }

    /** Picks a filter in the popup of the list's title and gives the names then shown. */
    private String filter(int id) {
        tab.findViewById(R.id.mTvDevice).performClick();
        // The condition already holds, so this call serves only for whatever waiting or processing
        // waitFor does before it checks.
        waitFor(() -> true);
        // Clicking the title opens a PopupWindow; Robolectric's application shadow records the
        // latest one, and its content view holds the filter entries.
        popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        popup.findViewById(id).performClick();
        waitFor(() -> true);
        // Names are comma-joined, so a filter that leaves no rows gives the empty string.
        return String.join(",", names());
    }

    private void tap(int row) {
        list.getChildAt(row).findViewById(R.id.mRlDevice).performClick();
    }

    private static int icon(View row, int id) {
        // getCreatedFromResId gives the resource id the drawable was loaded from, which tests
        // compare with R.drawable constants.
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void devicesTabListsDevicesAndLightCount() throws Exception {
        gateway();
        open(4);
        // The gateway added by this test appears last, after the three seeded devices.
        assertEquals("[配电房电表, 消防监控主机, 客厅灯, 网关]", names().toString());
        View meter = list.getChildAt(0);
        assertEquals("配电房电表|865432100000011|在线|", text(meter.findViewById(R.id.mRlDevice)));
        assertEquals(R.drawable.meter, icon(meter, R.id.mImgType));
        assertEquals(R.drawable.signal3, icon(meter, R.id.mIvXinHao));
        assertEquals(R.drawable.light, icon(list.getChildAt(2), R.id.mImgType));
        assertEquals(R.drawable.signal5, icon(list.getChildAt(2), R.id.mIvXinHao));
        View my = main.getSupportFragmentManager().getFragments().get(3).requireView();
        // The My tab's light count stays 1 with the gateway present, so a gateway without modules
        // adds nothing to it.
        assertEquals("1", ((TextView) my.findViewById(R.id.mTvLightNum)).getText().toString());
    }

    @Test
    public void filterPopupFiltersTheList() throws Exception {
        gateway();
        open(4);
        assertEquals("配电房电表,消防监控主机,客厅灯,网关", filter(R.id.mTvOnLine));
        assertEquals("所有设备|在线设备|离线设备|智慧照明|消防监控|智慧电表|", text(popup));
        // With every device online, the offline filter leaves no rows.
        assertEquals("", filter(R.id.mTvOffLine));
        assertEquals("客厅灯,网关", filter(R.id.mTvLight));
        assertEquals("消防监控主机", filter(R.id.mTVFire));
        assertEquals("配电房电表", filter(R.id.mTvPower));
        // The title takes the name of the chosen filter.
        assertEquals("智慧电表", ((TextView) tab.findViewById(R.id.mTvDevice)).getText().toString());
        assertEquals("配电房电表,消防监控主机,客厅灯,网关", filter(R.id.mTvAll));
    }

    @Test
    public void pullToRefreshReloads() throws Exception {
        // The list is opened with three rows before the gateway is added, so 网关 can only appear
        // after the pull-down reloads it.
        open(3);
        gateway();
        TestEnv.pullDown(tab.findViewById(R.id.mContainerLayout));
        waitFor(() -> names().contains("网关"));
    }

    @Test
    public void swipeDeleteWithFilterRemovesThatDevice() throws Exception {
        open(3);
        filter(R.id.mTVFire);
        // With the fire filter applied, row 0 is the fire host, and menu item 0 of its swipe menu
        // deletes it.
        TestEnv.swipeMenu(list, 0, 0);
        waitFor(() -> "删除设备成功".equals(TestEnv.toast()));
        List<String> left = new ArrayList<>();
        for (deviceSimpleInfo d : GartaRo.i().getAllDeviceLists()) {
            left.add(d.name);
        }
        assertEquals("[配电房电表, 客厅灯]", left.toString());
        // The filtered list shows nothing afterwards, while the All filter below still shows the
        // two devices that remain.
        assertEquals("", String.join(",", names()));
        assertEquals("配电房电表,客厅灯", filter(R.id.mTvAll));
    }

    @Test
    public void tapsOpenTheDeviceScreens() throws Exception {
        int gw = gateway();
        open(4);
        // Index 2 of the portal's list is the Wi-Fi light, which the list also shows in row 2.
        deviceSimpleInfo wifi = GartaRo.i().getAllDeviceLists()[2];
        tap(2);
        Intent i = shadowOf(main).getNextStartedActivity();
        assertEquals(LightControlActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(wifi.defaultLightID, i.getIntExtra("lightID", 0));
        assertEquals(wifi.devID, i.getIntExtra("devID", 0));
        assertEquals("WIFI", i.getStringExtra("handler"));
        assertEquals("客厅灯", i.getStringExtra("devName"));
        tap(3);
        i = shadowOf(main).getNextStartedActivity();
        assertEquals(ItemControlActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(gw, i.getIntExtra("devID", 0));
        tap(0);
        assertEquals(PowerActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        tap(1);
        // The fire host opens no screen; its tap only shows this toast.
        assertEquals("Unknown FIRE", TestEnv.toast());
        tab.findViewById(R.id.mBtnAddDevice).performClick();
        assertEquals(SelectDeviceTypeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void gatewayModulesAddOpenAndDelete() throws Exception {
        int dev = gateway();
        ItemControlActivity a = start(ItemControlActivity.class,
                new Intent().putExtra("devID", dev).putExtra("handler", "ZB-LIGHT"));
        View grid = a.findViewById(R.id.mRecyclerView);
        a.findViewById(R.id.mTvAdd).performClick();
        // The add screen is started for a result; the same intent starts AddItemActivity here and
        // later carries the result back.
        Intent add = shadowOf(a).getNextStartedActivityForResult().intent;
        AddItemActivity f = start(AddItemActivity.class, add);
        ((EditText) f.findViewById(R.id.mLightAddr)).setText("255");
        f.findViewById(R.id.mTvSumit).performClick();
        waitFor(f::isFinishing);
        // The portal already holds the module once the add screen finishes, before the grid has
        // been told to reload.
        assertEquals(1, nodes(dev).length);
        // Delivering RESULT_OK is what makes the grid reload and show the new module.
        shadowOf(a).receiveResult(add, Activity.RESULT_OK, null);
        waitFor(() -> text(grid).contains("照明模块"));
        // The module shows 4 lines although the form took only an address.
        assertEquals("照明模块|在线|地址:255|回路:4|删除|", text(grid));
        lightNodeInfo node = nodes(dev)[0];
        assertEquals("LIGHT-SWITCH", node.spec);
        grid.findViewById(R.id.mRlLightInfo).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(LightControlActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(node.lightID, i.getIntExtra("lightID", 0));
        assertEquals(dev, i.getIntExtra("devID", 0));
        assertEquals("ZB-LIGHT", i.getStringExtra("handler"));
        grid.findViewById(R.id.mBtnDelLight).performClick();
        waitFor(() -> text(grid).isEmpty());
        assertEquals(0, nodes(dev).length);
    }

    @Test
    public void addModuleChecksTheAddress() {
        AddItemActivity f = start(AddItemActivity.class, new Intent().putExtra("devID", 1));
        // Parallel arrays: an empty or non-numeric address gets the prompt to enter one, while 0
        // and 256 get the range message.
        String[] addr = {"", "1a", "0", "256"};
        String[] toast = {"请输入照明模块地址编号", "请输入照明模块地址编号", "请输入有效模块地址，1~254", "请输入有效模块地址，1~254"};
        for (int i = 0; i < 4; i++) {
            ((EditText) f.findViewById(R.id.mLightAddr)).setText(addr[i]);
            f.findViewById(R.id.mTvSumit).performClick();
            waitFor(() -> true);
            assertEquals(toast[i], TestEnv.toast());
        }
        // The screen stays open, so none of the four inputs was submitted.
        assertTrue(!f.isFinishing());
    }

    @Test
    public void gatewayHistoryListsTheDeviceEvents() throws Exception {
        int dev = gateway();
        // The reboot is what puts an event into the device's history.
        GartaRo.i().rebootDevice(dev);
        ItemControlActivity a = start(ItemControlActivity.class,
                new Intent().putExtra("devID", dev).putExtra("handler", "ZB-LIGHT"));
        a.findViewById(R.id.mTvHistory).performClick();
        DeviceHistoryActivity h = start(DeviceHistoryActivity.class, shadowOf(a).getNextStartedActivity());
        View today = h.findViewById(R.id.mRecyclerViewToday);
        waitFor(() -> text(today).contains("远程重启设备"));
        assertTrue(text(today).contains("INFO|用户 演示用户 远程重启设备|"));
    }

    @Test
    public void powerMeterShowsDigitsInItsFont() {
        PowerActivity p = start(PowerActivity.class, new Intent());
        int[] ids = {R.id.mTvWhite1, R.id.mTvWhite2, R.id.mTvWhite3, R.id.mTvWhite4, R.id.mTvWhite5, R.id.mTvRed1, R.id.mTvRed2};
        for (int id : ids) {
            TextView digit = p.findViewById(id);
            assertEquals("fonts/power.ttf", shadowOf(digit.getTypeface()).getFontDescription().getFamilyName());
        }
        // The reading is split across separate digit views in one parent, white digits then red
        // ones, with the point between them.
        assertEquals("1|2|3|4|5|.|1|2|", text((View) p.findViewById(R.id.mTvWhite1).getParent()));
        p.findViewById(R.id.mTvBuy).performClick();
        assertEquals(PowerBuyActivity.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
    }
}
