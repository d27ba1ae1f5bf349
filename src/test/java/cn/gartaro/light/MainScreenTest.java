/*
 * Checks MainActivity's four tabs, the update offer and the install of a downloaded APK, the home
 * banner, messages and shortcut buttons, the My tab, and the About, Manual and Report screens
 * under Robolectric. Each test starts its own portal and logs in before opening a screen. main
 * opens MainActivity on the tab given as an extra, and shown idles the main looper and returns the
 * indexes of fragments that are not hidden. The tall-screen qualifier lets the lists lay out every
 * row, so counts of laid-out children match the data.
 */
package cn.gartaro.light;

import static cn.gartaro.light.TestEnv.tabView;
import static cn.gartaro.light.TestEnv.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import cn.gartaro.light.activities.*;
import cn.gartaro.light.esdk.response.userLoginResponse;
import cn.gartaro.light.utils.SpUtil;
import cn.gartaro.light.widgets.BottomNavBar;

import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import standin.portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp") // a tall phone: every row of the lists is laid out
public class MainScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();

    static MainActivity main(int tab) {
        return TestEnv.start(MainActivity.class, new Intent().putExtra("tab", tab));
    }

    /** Indexes (0 home .. 3 my) of the fragments shown. */
    static List<Integer> shown(MainActivity a) {
        // Idling applies pending fragment transactions from a click, so the hidden flags read
        // below are current.
        shadowOf(Looper.getMainLooper()).idle();
        List<Integer> out = new ArrayList<>();
        List<Fragment> f = a.getSupportFragmentManager().getFragments();
        for (int i = 0; i < f.size(); i++) {
            if (!f.get(i).isHidden()) out.add(i);
        }
        return out;
    }

    @Test
    public void tabsSwitchFromBarAndExtraWithoutUpdateOffer() throws Exception {
        TestEnv.newPortal();
        TestEnv.login();
        // Granting storage up front keeps a permission request from coming before any update
        // dialog.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity a = main(0);
        ViewGroup bar = a.findViewById(R.id.bottom_navigation_bar_item_container);
        assertEquals("首页|设备|消息|我的|", text(bar));
        assertEquals(List.of(0), shown(a));
        // The bar is tapped on each tab in turn and ends back on 首页.
        for (int tab : new int[] {1, 2, 3, 0}) {
            bar.getChildAt(tab).performClick();
            assertEquals(List.of(tab), shown(a));
        }
        // Opened on a tab by the extra (as after adding a device), the bar marks it, and 首页 is one tap away.
        MainActivity devices = main(1);
        assertEquals(List.of(1), shown(devices));
        // The bar marks the tab chosen by the extra, not only the fragment shown.
        assertEquals(1, ((BottomNavBar) devices.findViewById(R.id.mBottomNavBar)).getCurrentSelectedPosition());
        ((ViewGroup) devices.findViewById(R.id.bottom_navigation_bar_item_container)).getChildAt(0).performClick();
        assertEquals(List.of(0), shown(devices));
        // Wait until the app's calls are done (no coroutine worker busy), then no update is offered.
        TestEnv.waitFor(() -> ((TextView) tabView(a, 3, R.id.mTvUnReadNum)).getText().equals("3")
                && Thread.getAllStackTraces().keySet().stream().noneMatch(
                        t -> t.getName().startsWith("DefaultDispatcher") && t.getState() == Thread.State.RUNNABLE));
        shadowOf(Looper.getMainLooper()).idle();
        // The portal's default latest version is not newer, so no update dialog is shown.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void leavingWhileTheListsLoadDoesNotCrash() throws Exception {
        PortalServer portal = TestEnv.newPortal();
        TestEnv.login();
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler was = Thread.getDefaultUncaughtExceptionHandler();
        // Collects uncaught exceptions from any thread instead of letting them end the run.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        try {
            ActivityController<MainActivity> c;
            synchronized (portal) { // the portal holds its answers until the screen is gone
                c = Robolectric.buildActivity(MainActivity.class).setup();
                // The screen starts its loads, then is destroyed while the portal is still holding
                // its answers.
                TestEnv.idle(300);
                c.pause().stop().destroy();
            }
            // Leaving the synchronized block releases the answers; 1500 ms gives them time to
            // arrive at the destroyed screen.
            TestEnv.idle(1500);
        } finally {
            // Restored in finally so later tests get the previous handler even if this one fails.
            Thread.setDefaultUncaughtExceptionHandler(was);
        }
        assertEquals(List.of(), crashes);
        assertNull(TestEnv.toast()); // nor an error toast once the screen is gone
    }

    @Test
    public void newerVersionOffersDownloadAndInstallsOnlyAppSignedApk() throws Exception {
        PortalServer portal = TestEnv.newPortal();
        // 9.9.9 is newer than the app's own 1.1.20, so the update dialog is offered on start.
        portal.setLatestVersion("9.9.9");
        TestEnv.login();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // As on a phone, the public Download directory is inside external storage.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        main(0);
        TestEnv.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog later = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("9.9.9", ((TextView) later.findViewById(R.id.mTvUpdateMessage)).getText().toString());
        later.findViewById(R.id.mTvLater).performClick();
        // Later only closes the dialog; the next start below offers the update again.
        assertFalse(later.isShowing());

        MainActivity a = main(0);
        // Waits for a dialog other than the first one, meaning the second start made its own
        // offer.
        TestEnv.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != later);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.findViewById(R.id.mTvUpdateNow).performClick();
        assertFalse(d.isShowing());
        assertEquals("正在开始下载", TestEnv.toast());
        DownloadManager dm = app.getSystemService(DownloadManager.class);
        // Exactly one download request was queued.
        assertEquals(1, shadowOf(dm).getRequestCount());
        Cursor c = dm.query(new DownloadManager.Query());
        c.moveToFirst();
        long id = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID));
        DownloadManager.Request req = shadowOf(dm).getRequest(id);
        // The download URL is built from the portal address and the offered version.
        assertEquals(portal.baseUrl() + "/files/apk/app-9.9.9.apk", shadowOf(req).getUri().toString());
        // The download manager fetches the stand-in's package and reports completion.
        File apk = new File(Uri.parse(c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))).getPath());
        try (InputStream in = new URL(shadowOf(req).getUri().toString()).openStream()) {
            // The file at the download's local URI receives what the portal serves for that URL.
            Files.write(apk.toPath(), in.readAllBytes());
        }
        shadowOf(req).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        PackageManager pm = app.getPackageManager();
        shadowOf(pm).setCanRequestPackageInstalls(true);
        Signature ours = new Signature("0a0b0c");
        // Gives the app's own package a known signature against which the archive's signer is
        // compared.
        shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] {ours};
        Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
        // The stand-in's file is no package, then a package by another signer: both refused.
        for (Signature s : new Signature[] {null, new Signature("0d0e0f"), ours}) {
            if (s != null) {
                PackageInfo info = new PackageInfo();
                info.signatures = new Signature[] {s};
                shadowOf(pm).setPackageArchiveInfo(apk.getPath(), info);
            }
            a.sendBroadcast(done);
            shadowOf(Looper.getMainLooper()).idle();
            // Each refused pass shows the verification toast and starts no activity.
            if (s != ours) {
                assertEquals("安装包校验失败", TestEnv.toast());
                assertNull(shadowOf(app).getNextStartedActivity());
            }
        }
        // Only the matching signer leads to an install, a VIEW intent for a FileProvider content
        // URI of Light.apk in the public Download directory.
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://cn.gartaro.light.fileprovider/external/Download/Light.apk", install.getData().toString());
    }

    @Test
    public void homeShowsBannerAndUnreadMessages() throws Exception {
        TestEnv.newPortal();
        TestEnv.login();
        MainActivity a = main(0);
        ViewGroup banner = (ViewGroup) tabView(a, 0, R.id.mBanner);
        ImageView page = (ImageView) banner.getChildAt(0);
        // The first banner page shows the home_banner drawable.
        assertEquals(R.drawable.home_banner, shadowOf(page.getDrawable()).getCreatedFromResId());
        RecyclerView list = (RecyclerView) tabView(a, 0, R.id.mRecyclerView);
        TestEnv.waitFor(() -> list.getChildCount() == 3);
        // Strips each 19-character timestamp such as yyyy-MM-dd HH:mm:ss with its separator,
        // leaving the three message titles.
        assertEquals("电表通讯中断|电表流量即将用尽|系统维护通知|", text(list).replaceAll("[-0-9: ]{19}\\|", ""));
    }

    @Test
    public void homeButtonsOpenFilteredDevices() throws Exception {
        TestEnv.newPortal();
        TestEnv.login();
        MainActivity a = main(0);
        RecyclerView devices = (RecyclerView) tabView(a, 1, R.id.mRecyclerView);
        // Waits for the Devices list to hold the three seeded devices before any filter is
        // applied.
        TestEnv.waitFor(() -> devices.getAdapter().getItemCount() == 3);
        int[] buttons = {R.id.mLightBtn, R.id.mPowerBtn, R.id.mFireBtn};
        String[] filters = {"智慧照明", "智慧电表", "消防监控"};
        String[] names = {"客厅灯", "配电房电表", "消防监控主机"};
        for (int i = 0; i < 3; i++) {
            ((ViewGroup) a.findViewById(R.id.bottom_navigation_bar_item_container)).getChildAt(0).performClick();
            tabView(a, 0, buttons[i]).performClick();
            assertEquals(List.of(1), shown(a));
            assertEquals(filters[i], ((TextView) tabView(a, 1, R.id.mTvDevice)).getText().toString());
            // The button applies its filter as well as switching tab, leaving a single matching
            // device.
            assertEquals(1, devices.getAdapter().getItemCount());
            assertTrue(text(devices), text(devices).contains(names[i]));
        }
    }

    @Test
    public void myTabShowsUserAndOpensItsScreens() throws Exception {
        TestEnv.newPortal();
        userLoginResponse user = TestEnv.login();
        user.avatar = TestEnv.portal().baseUrl() + "/files/avatar/a.png";
        // Stored in preferences so the My tab reads the avatar URL from there.
        SpUtil.setUserInfo(app, user);
        MainActivity a = main(3);
        // The Fresco controller's string holds the image URI it loads.
        assertTrue(((SimpleDraweeView) tabView(a, 3, R.id.mIvHeadImage)).getController().toString().contains("uri=" + user.avatar + ","));
        assertEquals("演示用户|13800000000|", text(tabView(a, 3, R.id.mProfileLayout)));
        int[] items = {R.id.mProfileLayout, R.id.mTvInfo, R.id.mTvHistory, R.id.mTvHowToUse, R.id.mTvReport, R.id.mTvAbout};
        // Parallel to items: both the profile block and the info entry open UserInfoActivity.
        Class<?>[] screens = {UserInfoActivity.class, UserInfoActivity.class, DeviceControlHistoryActivity.class,
                ManualActivity.class, ReportActivity.class, AboutActivity.class};
        for (int i = 0; i < items.length; i++) {
            tabView(a, 3, items[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void aboutShowsVersionAndChecksForUpdate() throws Exception {
        PortalServer portal = TestEnv.newPortal();
        TestEnv.login();
        AboutActivity a = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertTrue(((TextView) a.findViewById(R.id.mTvVersion)).getText().toString().contains("Version: 1.1.20"));
        a.findViewById(R.id.mTvUpdate).performClick();
        // With the portal's version not newer, checking reports that the app is up to date.
        TestEnv.waitFor(() -> "已经是最新版本".equals(TestEnv.toast()));
        portal.setLatestVersion("9.9.9");
        a.findViewById(R.id.mTvUpdate).performClick();
        // Storage permission is asked first; the dialog opens on the answer, whatever it is.
        TestEnv.waitFor(() -> shadowOf(a).getLastRequestedPermission() != null);
        // The update check requests storage permission with request code 1.
        assertEquals(1, shadowOf(a).getLastRequestedPermission().requestCode);
        // The permission is denied, and the update dialog still opens with the new version.
        a.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        assertEquals("9.9.9", ((TextView) d.findViewById(R.id.mTvUpdateMessage)).getText().toString());
    }

    @Test
    public void manualAndReportShowPortalAboutTexts() throws Exception {
        TestEnv.newPortal();
        TestEnv.login();
        ManualActivity m = Robolectric.buildActivity(ManualActivity.class).setup().get();
        TextView manual = m.findViewById(R.id.mTvManual);
        // The manual is loaded from the portal asynchronously, so this waits until the view has
        // text.
        TestEnv.waitFor(() -> manual.length() > 0);
        assertTrue(manual.getText().toString().startsWith("使用说明\n\n1. 在“设备”页点击右下角按钮添加设备。"));
        ReportActivity r = Robolectric.buildActivity(ReportActivity.class).setup().get();
        TextView addr = r.findViewById(R.id.mTvAddr);
        TestEnv.waitFor(() -> addr.length() > 0);
        // The contact details on the report screen come from the portal and appear only after
        // loading.
        assertTrue(text(r.getWindow().getDecorView()).contains(
                "问题反馈|使用中遇到问题，请通过以下方式联系我们：|客服电话|400-000-0000|销售热线|400-000-0001|联系地址|示例市示例区示例路 1 号|"));
    }
}
