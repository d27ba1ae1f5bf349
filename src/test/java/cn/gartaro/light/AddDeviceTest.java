/*
 * Robolectric tests walk each add-device path, QR scan, SmartConfig and access-point mode, against
 * a device server from TestEnv.device and a fresh, logged-in portal set up before each test. A
 * happy path passes when its last screen starts MainActivity and the portal's device list holds
 * the chip. Helpers start activities, wait for and check the next started activity, read view
 * text, send the Wi-Fi broadcast the screens listen for, and search the device list. Other tests
 * cover a duplicate chip, an unanswered SmartConfig send, a device with no chip id, and screens
 * torn down or recreated while work is pending.
 */
package cn.gartaro.light;

import static cn.gartaro.light.TestEnv.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import cn.gartaro.light.activities.AddDeviceActivity;
import cn.gartaro.light.activities.DeviceAPFinder1Activity;
import cn.gartaro.light.activities.DeviceAPFinder2Activity;
import cn.gartaro.light.activities.DeviceSmartConfigFinderActivity;
import cn.gartaro.light.activities.MainActivity;
import cn.gartaro.light.activities.SelectDeviceTypeActivity;
import cn.gartaro.light.esdk.GartaRo;
import cn.gartaro.light.esdk.LocalMode;
import cn.gartaro.light.esdk.request.lmode.deviceInfo;
import cn.gartaro.light.esdk.response.deviceSimpleInfo;

import com.king.zxing.CaptureActivity;

import java.net.DatagramSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import standin.device.DeviceServer;

/** The three ways of adding a device, each from its first screen to MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class AddDeviceTest {
    /**
     * Permissions and broadcasts go through the test application.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private DeviceServer dev;

    @Before
    public void setUp() throws Exception {
        // Tests read from dev what the app sent to the device, and change its chip id.
        dev = TestEnv.device();
        TestEnv.newPortal();
        TestEnv.login();
    }

    @Test
    public void qrScanRegistersGateway() throws Exception {
        // Camera permission is granted first so the select screen goes straight to the scanner;
        // qrScanAsksForCameraFirst covers the ungranted case.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Activity select = Robolectric.buildActivity(SelectDeviceTypeActivity.class).setup().get();
        select.findViewById(R.id.mLyDevice2).performClick();
        Intent scan = next(select, CaptureActivity.class);
        // The scanner's result is delivered by hand; the chip later found in the list, GW4711, is
        // the end of the scanned text.
        shadowOf(select).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "https://light.vendor.example/v2/GW4711"));
        // AddDeviceActivity is built from the intent the select screen started after the scan.
        Activity add = start(AddDeviceActivity.class, next(select, AddDeviceActivity.class));
        add.findViewById(R.id.mSubmit).performClick();
        next(add, MainActivity.class);
        assertTrue(listed("GW4711"));
        // The same chip again: the portal refuses it, the screen says why and stays.
        Activity again = start(AddDeviceActivity.class, new Intent().putExtra("chipID", "GW4711"));
        again.findViewById(R.id.mSubmit).performClick();
        // The refusal comes back as a toast after the request, and no next screen is started.
        TestEnv.waitFor(() -> "设备已注册".equals(TestEnv.toast()));
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void qrScanAsksForCameraFirst() {
        Activity select = Robolectric.buildActivity(SelectDeviceTypeActivity.class).setup().get();
        select.findViewById(R.id.mLyDevice2).performClick();
        // Without the permission the screen asks for it, which Robolectric records as a started
        // activity with the request-permissions action.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS,
                shadowOf(select).getNextStartedActivity().getAction());
        ShadowActivity.PermissionsRequest asked = shadowOf(select).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The grant is reported with the same request code, after the shadow already holds the
        // permission, and the scanner must open next.
        select.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        next(select, CaptureActivity.class);
    }

    @Test
    public void smartConfigRegistersFoundDevice() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // Sets HomeNet as the current network, which mSSID must show after the broadcast.
        TestEnv.wifi("HomeNet");
        // Read before the run so exactly one more reconnect can be expected.
        int reconnects = dev.reconnected();
        Activity a = start(DeviceSmartConfigFinderActivity.class, null);
        wifiChanged();
        assertEquals("HomeNet", text(a, R.id.mSSID));
        // The password has a space and a plus, which the device must receive unchanged.
        type(a, R.id.mPassword, "sc pass+1");
        a.findViewById(R.id.mButton).performClick();
        next(a, MainActivity.class);
        assertEquals("HomeNet", dev.espTouchSsid());
        assertEquals("sc pass+1", dev.espTouchPassword());
        // The device reconnected once after receiving the network.
        assertEquals(reconnects + 1, dev.reconnected());
        assertTrue(listed(dev.chipId()));
    }

    @Test
    public void smartConfigWithNoAnswerClosesProgressAndSaysSo() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        TestEnv.wifi("HomeNet");
        int silent;
        // The socket is closed by try-with-resources, leaving a local port number with nothing
        // bound to it.
        try (DatagramSocket s = new DatagramSocket()) {
            silent = s.getLocalPort();
        }
        // esptouch.port points the SmartConfig send at that silent port and esptouch.timeout.ms
        // shortens the wait to 300 ms.
        System.setProperty("esptouch.port", String.valueOf(silent));
        System.setProperty("esptouch.timeout.ms", "300");
        try {
            Activity a = start(DeviceSmartConfigFinderActivity.class, null);
            wifiChanged();
            a.findViewById(R.id.mButton).performClick();
            // The progress dialog shows right after the click.
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress.isShowing());
            // With no answer an AlertDialog becomes the latest dialog; its message must be the
            // failure string and the progress dialog must be closed.
            TestEnv.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
            assertEquals(a.getString(R.string.configure_result_failed),
                    text(ShadowDialog.getLatestDialog(), android.R.id.message));
            assertFalse(progress.isShowing());
        } finally {
            // Cleared even when an assertion fails, so later tests see the defaults.
            System.clearProperty("esptouch.port");
            System.clearProperty("esptouch.timeout.ms");
        }
    }

    @Test
    public void apModeStatusPollEndsWithTheScreen() throws Exception {
        deviceInfo info = LocalMode.i("127.0.0.1").deviceInfo();
        GartaRo.i().setToken("", ""); // the portal refuses the status queries
        ActivityController<DeviceAPFinder2Activity> c = Robolectric.buildActivity(
                DeviceAPFinder2Activity.class, new Intent().putExtra("devInfo", info.toJson())).setup();
        // Idles 700 ms with the screen live, then takes it through pause, stop and destroy.
        TestEnv.idle(700);
        c.pause().stop().destroy();
        TestEnv.login(); // a poll still running would get an answer now
        TestEnv.idle(1000);
        // The message still shows the querying text, so no poll got an answer after destroy.
        assertEquals("正在查询设备注册状态...", text(c.get(), R.id.mMsgDevRegStatus));
    }

    @Test
    public void apPickerClosesWhenTheScreenTurnsAndOpensAgain() {
        TestEnv.wifi("ZY-Light");
        // The picker is opened twice; after the first opening, recreate must leave no fragment
        // behind.
        ActivityController<DeviceAPFinder1Activity> c = Robolectric.buildActivity(DeviceAPFinder1Activity.class).setup();
        for (int turn = 0; turn < 2; turn++) {
            wifiChanged();
            c.get().findViewById(R.id.mScanBtn).performClick();
            TestEnv.waitFor(() -> c.get().getSupportFragmentManager().findFragmentByTag("apPicker") != null);
            if (turn == 0) {
                // Recreates the activity as a configuration change such as turning the screen
                // would.
                c.recreate();
                // The picker fragment must not come back in the new activity.
                TestEnv.waitFor(() -> c.get().getSupportFragmentManager().getFragments().isEmpty());
            }
        }
        // The second opening shows its dialog; choosing row 0 fills mSSID with Home WiFi.
        TestEnv.waitFor(() -> ShadowDialog.getLatestDialog().isShowing());
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        assertEquals("Home WiFi", text(c.get(), R.id.mSSID));
    }

    @Test
    public void apModeSendsCredentialsAndRegisters() throws Exception {
        // ZY-Light is the current network for the first AP screen.
        TestEnv.wifi("ZY-Light");
        Activity a = start(DeviceAPFinder1Activity.class, null);
        wifiChanged();
        a.findViewById(R.id.mScanBtn).performClick();
        TestEnv.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The picker lists Home WiFi first and office-2.4G second; row 0 is chosen.
        assertEquals("office-2.4G", list.getItemAtPosition(1));
        shadowOf(list).performItemClick(0);
        assertEquals("Home WiFi", text(a, R.id.mSSID));
        type(a, R.id.mPassword, "ap secret");
        a.findViewById(R.id.mConnectBtn).performClick();
        // Connecting hands over to the second screen; by then the device holds the chosen SSID and
        // password.
        Activity b = start(DeviceAPFinder2Activity.class, next(a, DeviceAPFinder2Activity.class));
        assertEquals("Home WiFi", dev.savedSsid());
        assertEquals("ap secret", dev.savedPassword());
        wifiChanged();
        // Still on ZY-Light, the second screen shows its Wi-Fi message; after the switch to
        // HomeNet it hides it.
        assertEquals(View.VISIBLE, b.findViewById(R.id.mMsgWifi).getVisibility());
        TestEnv.wifi("HomeNet");
        wifiChanged();
        assertEquals(View.GONE, b.findViewById(R.id.mMsgWifi).getVisibility());
        // Waits for the status query to report the device as not registered before completing.
        TestEnv.waitFor(() -> text(b, R.id.mMsgDevRegStatus).contains("未注册"));
        b.findViewById(R.id.mCompleteBtn).performClick();
        next(b, MainActivity.class);
        assertTrue(listed(dev.chipId()));
    }

    @Test
    public void apModeStopsWhenDeviceGivesNoChipId() throws Exception {
        TestEnv.wifi("ZY-Light");
        Activity a = start(DeviceAPFinder1Activity.class, null);
        wifiChanged();
        type(a, R.id.mSSID, "No Chip");
        type(a, R.id.mPassword, "pw");
        String chip = dev.chipId();
        // With no chip id from the device, the flow must stop at a toast before sending
        // credentials.
        dev.setChipId(null);
        try {
            a.findViewById(R.id.mConnectBtn).performClick();
            TestEnv.waitFor(() -> "设备发现失败".equals(TestEnv.toast()));
        } finally {
            // Restored in finally so later tests get a chip id.
            dev.setChipId(chip);
        }
        // The device kept its earlier SSID, and no next screen was started.
        assertNotEquals("No Chip", dev.savedSsid());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    private void wifiChanged() {
        // WifiInfoBaseActivity's receiver listens for this action, so the screen hands its
        // listener the current connection.
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        TestEnv.waitFor(() -> true);
    }

    private static Activity start(Class<? extends Activity> cls, Intent intent) {
        // setup runs create, start and resume; a null intent is allowed.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Waits for the next activity a starts and checks it is cls. */
    private static Intent next(Activity a, Class<?> cls) {
        // A one-element array lets the lambda keep the intent it saw, since a lambda cannot assign
        // a local.
        Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so each started activity is
        // checked once.
        TestEnv.waitFor(() -> (started[0] = shadowOf(a).getNextStartedActivity()) != null);
        assertEquals(cls.getName(), started[0].getComponent().getClassName());
        return started[0];
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private static boolean listed(String chip) throws Exception {
        // Searches the portal's device list for this chipID and returns false when no entry
        // matches.
        for (deviceSimpleInfo d : GartaRo.i().getAllDeviceLists()) {
            if (chip.equals(d.chipID)) {
                return true;
            }
        }
        return false;
    }
}
