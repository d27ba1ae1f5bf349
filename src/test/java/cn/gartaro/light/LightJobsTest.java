/*
 * Drives the seeded Wi-Fi light and a gateway module through LightControlActivity and its timer,
 * energy, option and history screens, checking each step in the views and at the portal through
 * GartaRo. The @Before method resets the portal, logs in and takes the light as the third device
 * of the portal's list. control() opens the control screen and stores it and its lines view for
 * the helpers, waiting until the last line shows and the loading dialog is gone. Timer tests go
 * from the list through addTimer and save, and the field add keeps the last add intent so the list
 * can later be handed a result.
 */
package cn.gartaro.light;

import static cn.gartaro.light.TestEnv.start;
import static cn.gartaro.light.TestEnv.text;
import static cn.gartaro.light.TestEnv.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import cn.gartaro.light.activities.*;
import cn.gartaro.light.esdk.GartaRo;
import cn.gartaro.light.esdk.request.addDeviceRequest;
import cn.gartaro.light.esdk.request.addLightNodeRequest;
import cn.gartaro.light.esdk.response.deviceSimpleInfo;
import cn.gartaro.light.esdk.response.deviceTimerInfo;
import cn.gartaro.light.esdk.response.lightLineInfo;

import com.yanzhenjie.recyclerview.SwipeRecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

/** The seeded Wi-Fi light 客厅灯 (lines 主灯, 灯带, 筒灯; energy readings) driven through its screens. */
@RunWith(RobolectricTestRunner.class)
public class LightJobsTest {
    /**
     * Third entry of the portal's device list, the Wi-Fi light 客厅灯, reset before each test.
     */
    private deviceSimpleInfo wifi;
    private LightControlActivity control;
    private View lines;
    /**
     * Intent of the add-timer screen opened last; a later addTimer call overwrites it.
     */
    private Intent add;

    @Before
    public void fresh() throws Exception {
        TestEnv.newPortal();
        TestEnv.login();
        wifi = GartaRo.i().getAllDeviceLists()[2];
    }

    /**
     * Lets portal calls sit inside waitFor conditions and expressions; a checked exception from
     * the portal turns into an AssertionError.
     */
    private static <T> T q(Callable<T> portal) {
        try {
            return portal.call();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Opens the light's control screen as a tap in the device list does; waits for its lines. */
    private void control() {
        // 筒灯 is the last of the light's three lines, so seeing it means all lines are shown.
        control("WIFI", wifi.devID, wifi.defaultLightID, "筒灯");
    }

    /** Opens the control screen of a light; waits until its lines are loaded and shown. */
    private void control(String handler, int devID, int lightID, String lastLine) {
        control = start(LightControlActivity.class, new Intent().putExtra("devName", wifi.name)
                .putExtra("handler", handler).putExtra("spec", wifi.spec).putExtra("devID", devID)
                .putExtra("lightID", lightID));
        lines = control.findViewById(R.id.mLines);
        // Waiting for the loading dialog to close as well keeps later clicks from racing the
        // initial load.
        waitFor(() -> text(lines).contains(lastLine) && !control.loadingdialog.isShowing());
    }

    private boolean visible(int id) {
        return control.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    /** The line states of the light at the portal, 1 for on. */
    private String states(int lightID) {
        StringBuilder s = new StringBuilder();
        for (lightLineInfo l : q(() -> GartaRo.i().queryLightAllLineState(lightID))) {
            // One digit per line in the portal's order; after switching only the second line on,
            // the result is "010".
            s.append(l.state ? 1 : 0);
        }
        return s.toString();
    }

    private void tapLine(int i, String shows) {
        ((ViewGroup) lines).getChildAt(i).findViewById(R.id.mLineBtn).performClick();
        // Switching goes through the portal asynchronously, so this waits for the row to show the
        // new state.
        waitFor(() -> text(lines).contains(shows));
    }

    /** Types into the input dialog that is showing and presses OK. */
    private static void answer(String text) {
        // The rename dialog is an appcompat AlertDialog with an edit field mTvNewName; this waits
        // until it is the latest dialog shown.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.mTvNewName)).setText(text);
        d.getButton(Dialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void linesSwitchOneByOneAndModuleLinesAllAtOnce() throws Exception {
        control();
        assertEquals("主灯|OFF|灯带|OFF|筒灯|OFF|", text(lines));
        // A Wi-Fi light has no batch switch, neither after loading nor after a line changes.
        assertTrue(!visible(R.id.mTvAllOn) && !visible(R.id.mTvAllOff));
        tapLine(1, "灯带|ON|");
        assertEquals("010", states(wifi.defaultLightID));
        assertTrue(!visible(R.id.mTvAllOn) && !visible(R.id.mTvAllOff));

        // A gateway's light module switches all its lines at once.
        addDeviceRequest gw = new addDeviceRequest();
        gw.uuid = "GW-1";
        gw.appID = GartaRo.i().getDefaultApp().id;
        int dev = GartaRo.i().addDeviceGateway(gw).deviceID;
        addLightNodeRequest node = new addLightNodeRequest();
        node.name = "照明模块";
        node.spec = "LIGHT-SWITCH";
        node.addr = 1;
        node.lines = 3;
        int module = GartaRo.i().addDeviceLightNode(dev, node);
        // The portal names a module's lines 回路1 to 回路3, so waiting for 回路3 means all three are
        // shown.
        control("ZB-LIGHT", dev, module, "回路3");
        // With all lines off only the all-on button shows; all-off appears only once every line is
        // on, and a single line switched off brings all-on back, as 011 below shows.
        assertTrue(visible(R.id.mTvAllOn) && !visible(R.id.mTvAllOff));
        control.findViewById(R.id.mTvAllOn).performClick();
        waitFor(() -> visible(R.id.mTvAllOff));
        assertEquals("111", states(module));
        assertEquals("回路1|ON|回路2|ON|回路3|ON|", text(lines));
        assertTrue(!visible(R.id.mTvAllOn));
        tapLine(0, "回路1|OFF|");
        assertEquals("011", states(module));
        assertTrue(visible(R.id.mTvAllOn) && !visible(R.id.mTvAllOff));
        control.findViewById(R.id.mTvAllOn).performClick();
        waitFor(() -> visible(R.id.mTvAllOff));
        control.findViewById(R.id.mTvAllOff).performClick();
        waitFor(() -> visible(R.id.mTvAllOn));
        assertEquals("000", states(module));
        assertEquals("回路1|OFF|回路2|OFF|回路3|OFF|", text(lines));
    }

    @Test
    public void renamingALine() {
        control();
        lines.findViewById(R.id.mLineName).performClick();
        // The dialog opens pre-filled with the line's current name.
        assertEquals("主灯", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.mTvNewName)).getText().toString());
        answer("吊灯");
        waitFor(() -> text(lines).startsWith("吊灯|OFF|灯带|"));
        assertEquals("吊灯", q(() -> GartaRo.i().getLightLinesInfo(wifi.defaultLightID))[0].name);
    }

    @Test
    public void energyOfTodayYesterdayAndMonth() {
        control();
        View energy = control.findViewById(R.id.mTvEnergy);
        // The energy entry appears only after the screen has loaded, so it is waited for before
        // the click.
        waitFor(() -> energy.getVisibility() == View.VISIBLE);
        energy.performClick();
        ElectricInfoActivity e = start(ElectricInfoActivity.class, next(control));
        View today = e.findViewById(R.id.mEnergyToday);
        // Today's field starts at 0.00, so a different value means the readings have arrived.
        waitFor(() -> !text(today).equals("0.00|"));
        // The grandparent of today's field holds all three labelled values.
        assertEquals("今日电量|1.25|昨日电量|2.50|本月电量|14.49|", text((View) today.getParent().getParent()));
    }

    private deviceTimerInfo[] timers() {
        return q(() -> GartaRo.i().getDeviceTimerList(wifi.devID, 1, 100).timerLists);
    }

    /** Opens the add screen from the list and fills it in up to the time, as a user would. */
    private AddDevTimerActivity addTimer(TimerListActivity list, int line, int hour, int minute) {
        list.findViewById(R.id.mIvAddTime).performClick();
        add = next(list);
        AddDevTimerActivity a = start(AddDevTimerActivity.class, add);
        Spinner lines = a.findViewById(R.id.mLineSpinner);
        // The spinner offers one entry per line; three means the light's lines have loaded.
        waitFor(() -> lines.getCount() == 3);
        lines.setSelection(line);
        a.findViewById(R.id.mRlRunTime).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog);
        TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
        d.updateTime(hour, minute);
        d.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Builds the expected display, for example 7 and 5 give "07:05|".
        String time = String.format("%02d:%02d|", hour, minute);
        waitFor(() -> text(a.findViewById(R.id.mRunTime)).equals(time));
        return a;
    }

    private void save(AddDevTimerActivity a, int timers) {
        a.findViewById(R.id.mTvSubmit).performClick();
        // The add screen closes right after submit, while the portal write may still be under way,
        // hence the wait for the timer count.
        assertTrue(a.isFinishing());
        waitFor(() -> timers().length == timers);
    }

    @Test
    public void timersAddedListedDisabledAndDeleted() {
        control();
        control.findViewById(R.id.mTvTime).performClick();
        TimerListActivity t = start(TimerListActivity.class, next(control));
        SwipeRecyclerView list = t.findViewById(R.id.mRecyclerView);

        AddDevTimerActivity once = addTimer(t, 0, 20, 30);
        ((EditText) once.findViewById(R.id.mTimerName)).setText("晚归");
        once.findViewById(R.id.mRlDate).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months count from 0, so month 4 is shown as 05.
        d.updateDate(2030, 4, 6);
        d.getButton(Dialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> text(once.findViewById(R.id.mRunDate)).equals("2030-05-06|"));
        save(once, 1);

        AddDevTimerActivity weekly = addTimer(t, 1, 7, 5);
        // A repeating timer that switches off, on the days of checkboxes 1 and 3, shown in the
        // list as 重复 一 三.
        weekly.findViewById(R.id.mRbCycle).performClick();
        weekly.findViewById(R.id.mRbClose).performClick();
        weekly.findViewById(R.id.mCb1).performClick();
        weekly.findViewById(R.id.mCb3).performClick();
        save(weekly, 2);

        // Handing the list RESULT_OK makes it reload; it is given only after both timers exist.
        shadowOf(t).receiveResult(add, Activity.RESULT_OK, null);
        waitFor(() -> text(list).contains("07:05"));
        assertEquals("2030-05-06 20:30|晚归|打开 主灯|不重复运行|", text(list.getChildAt(0).findViewById(R.id.mItemContainer)));
        assertEquals("07:05|计时器|关闭 灯带|重复 一 三|", text(list.getChildAt(1).findViewById(R.id.mItemContainer)));

        // Menu item 0 of a row toggles the timer: the first swipe disables it and the row then
        // offers 恢复, and the second swipe restores it to VALID.
        TestEnv.swipeMenu(list, 0, 0);
        waitFor(() -> "DISABLED".equals(timers()[0].stat));
        waitFor(() -> text(list.getChildAt(0)).contains("恢复|删除|"));
        TestEnv.swipeMenu(list, 0, 0);
        waitFor(() -> "VALID".equals(timers()[0].stat));
        // Menu item 1 of row 1 deletes the repeating timer.
        TestEnv.swipeMenu(list, 1, 1);
        waitFor(() -> "删除定时器成功".equals(TestEnv.toast()));
        assertEquals(1, timers().length);
        assertEquals(1, list.getChildCount());
    }

    @Test
    public void pickersCloseWhenTheScreenTurnsAndOpenAgain() {
        // Built through a controller, not TestEnv.start, so the test can recreate the activity as
        // a screen rotation does.
        ActivityController<AddDevTimerActivity> c = Robolectric.buildActivity(AddDevTimerActivity.class,
                new Intent().putExtra("lightID", wifi.defaultLightID).putExtra("devID", wifi.devID)).setup();
        for (int id : new int[] {R.id.mRlDate, R.id.mRlRunTime}) {
            c.get().findViewById(id).performClick();
            // Each picker is held as a fragment; after recreate the fragment list must be empty,
            // meaning the picker was not restored.
            waitFor(() -> !c.get().getSupportFragmentManager().getFragments().isEmpty());
            c.recreate();
            waitFor(() -> c.get().getSupportFragmentManager().getFragments().isEmpty());
        }
        // After both recreations the time picker still opens and its value still reaches the
        // screen.
        c.get().findViewById(R.id.mRlRunTime).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog && ShadowDialog.getLatestDialog().isShowing());
        TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
        d.updateTime(6, 45);
        d.getButton(Dialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> text(c.get().findViewById(R.id.mRunTime)).equals("06:45|"));
    }

    @Test
    public void optionsRenameTheDeviceAndSaveSpeech() throws Exception {
        // Speech is switched on first so the switch starts checked and the click turns it off at
        // the portal.
        GartaRo.i().setLightSpeechOption(wifi.defaultLightID, true);
        control();
        control.findViewById(R.id.mTvDeviceOpt).performClick();
        LightOptionActivity o = start(LightOptionActivity.class, next(control));
        SwitchCompat speech = o.findViewById(R.id.mSwitch);
        waitFor(speech::isChecked);
        speech.performClick();
        waitFor(() -> !q(() -> GartaRo.i().getLightNodeSimpleInfo(wifi.defaultLightID)).speech);
        o.findViewById(R.id.mChangeName).performClick();
        answer("卧室灯");
        waitFor(() -> text(o.findViewById(R.id.mTvDevName)).equals("卧室灯|"));
        // Renaming from the options screen changes the device's name in the portal's device list.
        assertEquals("卧室灯", GartaRo.i().getAllDeviceLists()[2].name);
    }

    @Test
    public void controlHistoryListsTheSwitching() throws Exception {
        lightLineInfo[] lineInfo = GartaRo.i().getLightLinesInfo(wifi.defaultLightID);
        GartaRo.i().singleLightLineState(lineInfo[0].lineID, true);
        // A batch switch of the whole light is logged under the device name, 关 客厅灯, after the
        // single line's 开 主灯.
        GartaRo.i().batchLightLineState(wifi.defaultLightID, false);
        DeviceControlHistoryActivity h = start(DeviceControlHistoryActivity.class, new Intent());
        RecyclerView list = h.findViewById(R.id.mRecordList);
        waitFor(() -> text(list).contains("开 主灯"));
        // Each record reads as a date line, a time, then the user, followed by the action; the
        // list shows newest first.
        String row = "[-0-9]+\n[:0-9]+\\|演示用户\\|";
        assertTrue(text(list), text(list).matches(row + "关 客厅灯\\|" + row + "开 主灯\\|"));
        // Another phone switches a line; a pull down shows the portal's log, each record once.
        GartaRo.i().singleLightLineState(lineInfo[1].lineID, true);
        TestEnv.pullDown(h.findViewById(R.id.mPullRefreshLayout));
        waitFor(() -> text(list).contains("开 灯带"));
        // The row count equals the portal's record count, so refreshing adds the new record
        // without repeating the older ones.
        assertEquals(GartaRo.i().fetchDeviceControlHistory(1, 100).history.length, list.getAdapter().getItemCount());
        assertTrue(text(list), text(list).matches(row + "开 灯带\\|" + row + "关 客厅灯\\|" + row + "开 主灯\\|"));
    }
}
