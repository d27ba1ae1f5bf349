/*
 * Drives the Messages tab of MainActivity against a freshly started local portal seeded with six
 * messages. Each test first calls open(), which resets the portal, logs in, opens tab 2 and waits
 * for the adapter to hold six rows. The row helpers idle the main looper before reading view
 * holders, so posted list updates have been laid out. atPortal asks the portal directly through
 * GartaRo, so a test can check what a UI action such as reading or deleting changed on the server.
 */
package cn.gartaro.light;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.gartaro.light.activities.MainActivity;
import cn.gartaro.light.activities.MsgDetailActivity;
import cn.gartaro.light.adapter.MsgAdapter;
import cn.gartaro.light.esdk.GartaRo;
import cn.gartaro.light.esdk.response.userMessageInfo;
import cn.gartaro.light.widgets.PullableRecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp") // a tall phone: every row of the lists is laid out
public class MessagesTest {
    /**
     * Set by open(); every test calls open() before touching a, list or the helpers, so these are
     * never read while null.
     */
    private MainActivity a;
    private PullableRecyclerView list;

    /** A fresh portal, logged in, the Messages tab open with the seed's six messages. */
    private void open() throws Exception {
        TestEnv.newPortal();
        TestEnv.login();
        a = MainScreenTest.main(2);
        list = (PullableRecyclerView) TestEnv.tabView(a, 2, R.id.mRecyclerView);
        // The list loads on IO threads, so the count is polled rather than read once; six is the
        // full seed.
        TestEnv.waitFor(() -> count() == 6);
    }

    private int count() {
        return list.getAdapter().getItemCount();
    }

    /**
     * findViewHolderForAdapterPosition returns null for a position that has no laid-out holder, so
     * p must be on screen or this throws.
     */
    private View row(int p) {
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(p).itemView;
    }

    /**
     * Titles come back in adapter order, so they reflect whatever level filter is currently
     * selected.
     */
    private List<String> titles() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < count(); i++) {
            out.add(((TextView) row(i).findViewById(R.id.mTvMsg)).getText().toString());
        }
        return out;
    }

    /**
     * item is the child index in the row's right swipe menu: the tests use 0 to mark a message
     * read and 1 to delete it.
     */
    private View menu(int p, int item) {
        return ((ViewGroup) row(p).findViewById(R.id.swipe_right)).getChildAt(item);
    }

    /**
     * Passing true lists read messages too (true gives 6 in GartaRoTest, false only the 3 unread).
     * A null return is how the delete tests prove a message is gone.
     */
    private static userMessageInfo atPortal(String title) throws Exception {
        for (userMessageInfo m : GartaRo.i().getUserMessageList(1, 100, true).messages) {
            if (m.title.equals(title)) return m;
        }
        return null;
    }

    @Test
    public void listsAllFiltersByLevelAndCountsUnreadOnMyTab() throws Exception {
        open();
        String all = "[电表通讯中断, 电表流量即将用尽, 消防主机主电源掉电, 烟感报警, 系统维护通知, 欢迎使用智慧用电]";
        assertEquals(all, titles().toString());
        // Three of the six seed messages are unread, and the My tab shows that number as its
        // badge.
        assertEquals("3", ((TextView) TestEnv.tabView(a, 3, R.id.mTvUnReadNum)).getText().toString());
        int[] tabs = {R.id.mTvWarn, R.id.mTvError, R.id.mTvSystem, R.id.mTvAll};
        String[] shown = {"[电表流量即将用尽, 消防主机主电源掉电]", "[电表通讯中断, 烟感报警]", "[系统维护通知, 欢迎使用智慧用电]", all};
        // The last click, on mTvAll, must restore all six, which shows the level filters hide rows
        // without dropping messages.
        for (int i = 0; i < 4; i++) {
            TestEnv.tabView(a, 2, tabs[i]).performClick();
            assertEquals(shown[i], titles().toString());
        }
    }

    @Test
    public void swipeReadMarksAtPortalAndHidesDot() throws Exception {
        open();
        int p = titles().indexOf("电表通讯中断");
        assertEquals(View.VISIBLE, row(p).findViewById(R.id.mUnReadStatus).getVisibility());
        menu(p, 0).performClick();
        // Marking read is a portal call off the main thread, so the dot is polled until it hides;
        // the portal state is then checked separately.
        TestEnv.waitFor(() -> row(p).findViewById(R.id.mUnReadStatus).getVisibility() == View.GONE);
        assertEquals("READ", atPortal("电表通讯中断").readStat);
    }

    @Test
    public void swipeDeleteRemovesAtPortalAndShowsEmptyBackground() throws Exception {
        open();
        View layout = TestEnv.tabView(a, 2, R.id.pullToRefreshLayoutmsg);
        // The warning filter leaves two rows, so deleting row 0 twice empties the list (2 → 1 →
        // 0).
        TestEnv.tabView(a, 2, R.id.mTvWarn).performClick();
        menu(0, 1).performClick();
        TestEnv.waitFor(() -> count() == 1);
        // While rows remain the layout has no background; only an empty list sets
        // message_empty_bg.
        assertNull(layout.getBackground());
        menu(0, 1).performClick();
        TestEnv.waitFor(() -> count() == 0);
        assertEquals(R.drawable.message_empty_bg, shadowOf(layout.getBackground()).getCreatedFromResId());
        assertNull(atPortal("消防主机主电源掉电"));
        assertNull(atPortal("电表流量即将用尽"));
        // 6 seed messages − 2 deleted = 4 left at the portal.
        assertEquals(4, GartaRo.i().getUserMessageList(1, 100, true).messages.length);
    }

    @Test
    public void pullDownReloads() throws Exception {
        open();
        // Deleted straight at the portal, so the app's list stays stale until the pull below
        // reloads it.
        GartaRo.i().deleteUserMessage(atPortal("烟感报警").id); // from another phone
        TestEnv.pullDown(TestEnv.tabView(a, 2, R.id.pullToRefreshLayoutmsg));
        TestEnv.waitFor(() -> count() == 5);
        assertFalse(titles().contains("烟感报警"));
    }

    @Test
    public void detailShowsMessageAndMarksReadAfterThreeSecondsOnly() throws Exception {
        open();
        View row = row(titles().indexOf("系统维护通知"));
        row.findViewById(R.id.mRlMsg).performClick();
        // Robolectric records the started intent instead of opening it, so the detail activity is
        // built by hand from that intent.
        Intent intent = shadowOf(a).getNextStartedActivity();
        MsgDetailActivity left = Robolectric.buildActivity(MsgDetailActivity.class, intent).setup().get();
        String date = ((TextView) row.findViewById(R.id.mTvData)).getText().toString();
        assertTrue(TestEnv.text(left.getWindow().getDecorView())
                .startsWith("系统维护通知|" + date + "|平台将于本周日 02:00-04:00 维护。"));
        // Even after getHasRead() reaches 1, leaving right away must keep the portal copy unread,
        // which is asserted at the end.
        TestEnv.waitFor(() -> left.getHasRead() == 1);
        left.onBackPressed(); // left before 3 s: stays unread

        row(titles().indexOf("电表流量即将用尽")).findViewById(R.id.mRlMsg).performClick();
        Robolectric.buildActivity(MsgDetailActivity.class, shadowOf(a).getNextStartedActivity()).setup();
        // This detail stays open; waitFor allows up to 15 s, so its three-second delay can pass.
        // The checked exception is rethrown as an AssertionError because BooleanSupplier cannot
        // throw it.
        TestEnv.waitFor(() -> {
            try {
                return atPortal("电表流量即将用尽").readStat.equals("READ");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // By now more than three seconds have passed since the first detail opened, so this shows
        // that backing out early stopped it from being marked read.
        assertEquals("UNREAD", atPortal("系统维护通知").readStat);
    }
}
