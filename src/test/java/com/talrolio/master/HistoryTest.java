/*
 * Drives the history list and the single-record screen against the app's server, reached through
 * TestHost. Each test signs in its own phone number, posts records through
 * AiResultUtil.AddRecordPost and waits until the server holds them, then opens the list from the
 * 我的 tab. Rows are read by scrolling the RecyclerView inside the CustomRefreshView. Paging is
 * checked only by row counts: pages of 10 rows, growth after the last row is scrolled into view,
 * and a reset to 10 on refresh or resume. The record test walks through edit, cancel, save and
 * delete, checking both the screen and the server's copy.
 */
package com.talrolio.master;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.example.refreshview.CustomRefreshView;
import com.talrolio.master.UI.AiResultInfoActivity;
import com.talrolio.master.UI.AiResultListActivity;
import com.talrolio.master.UI.MainActivity;
import com.talrolio.master.Util.AiResultUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;

/** The history list (AiResultListActivity) and one record (AiResultInfoActivity). */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    /**
     * Set by each test from signIn before addRecords runs, because addRecords counts records per
     * user.
     */
    private String userId;
    /**
     * Kept so a test can pause and resume the same history screen after openHistory returns.
     */
    private ActivityController<AiResultListActivity> screen;

    @Before
    public void setUp() throws Exception {
        TestHost.start();
    }

    /** Saves results as the recognition screens do, one after another. */
    private void addRecords(int from, int to) throws Exception {
        // The range is inclusive, and each post waits for the server, so record i is always newer
        // than i-1. An even i is posted with 20 and an odd i with 30; the first test shows 记录12
        // under 植物识别 and 记录11 under 翻译.
        for (int i = from; i <= to; i++) {
            AiResultUtil.AddRecordPost(RuntimeEnvironment.getApplication(), "记录" + i, i % 2 == 0 ? 20 : 30);
            // The server must hold exactly i records, so from must be one past the user's current
            // count; addRecords(13, 21) relies on the 12 already there.
            TestHost.waitForRecords(userId, i);
        }
    }

    /** The history, opened from 我的, once its first page has come. */
    private AiResultListActivity openHistory(int expected) {
        // Clicking word_tv only records the started intent, so the list screen is built from that
        // intent.
        View my = TestHost.tab(Robolectric.setupActivity(MainActivity.class), R.id.tab_my);
        my.findViewById(R.id.word_tv).performClick();
        screen = Robolectric.buildActivity(AiResultListActivity.class, TestHost.next(AiResultListActivity.class.getName())).setup();
        AiResultListActivity history = screen.get();
        // The adapter stays null until the first answer arrives, hence the null check.
        TestHost.waitFor("first page", () -> list(history).getAdapter() != null
                && list(history).getAdapter().getItemCount() == expected);
        // page 1 is asked for twice at start: wait for the second answer too
        TestHost.waitFor("second first page", () -> ShadowLog.getLogsForTag("AiResult").stream()
                .filter(item -> item.msg.startsWith("AiResult size")).count() == 2);
        // Returning only after both answers means a late page-1 answer cannot replace rows that
        // the test pages in afterwards.
        return history;
    }

    private static CustomRefreshView refreshView(Activity history) {
        return history.findViewById(R.id.goods_pass_rv);
    }

    private static RecyclerView list(Activity history) {
        SwipeRefreshLayout swipe = refreshView(history).getSwipeRefreshLayout();
        // The RecyclerView is taken as the last child of the SwipeRefreshLayout, so this depends
        // on that child order.
        return (RecyclerView) swipe.getChildAt(swipe.getChildCount() - 1);
    }

    private static String row(Activity history, int position) {
        RecyclerView list = list(history);
        list.scrollToPosition(position);
        // Idling lays the holder out; findViewHolderForAdapterPosition returns null for rows not
        // laid out. Scrolling to the last row is also what asks for the next page.
        shadowOf(Looper.getMainLooper()).idle();
        return TestHost.screen(list.findViewHolderForAdapterPosition(position).itemView);
    }

    private static void waitForCount(Activity history, int count) {
        TestHost.waitFor(count + " rows", () -> list(history).getAdapter().getItemCount() == count);
        // Settling and asserting again makes an extra page that arrives late fail the test instead
        // of passing unseen.
        TestHost.settle(300);
        assertEquals(count, list(history).getAdapter().getItemCount());
    }

    @Test
    public void pagesOfTenNewestFirstWithLoadMoreAndRefresh() throws Exception {
        userId = TestHost.signIn("13700000001");
        addRecords(1, 12);
        AiResultListActivity history = openHistory(10);
        assertEquals("历史记录", ((TextView) history.findViewById(R.id.common_title_tv)).getText().toString());
        // Record 12 is even, so it shows as 植物识别, with a date-time line before its text.
        assertTrue(row(history, 0), row(history, 0).matches("植物识别\n\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\n记录12\n"));
        assertTrue(row(history, 1).startsWith("翻译\n"));

        // Row 9 is the last row of page 1, so scrolling to it loads page 2, which holds the 2
        // remaining records.
        row(history, 9);
        waitForCount(history, 12);
        assertTrue(row(history, 11).endsWith("记录1\n"));
        // the short page ended loading: nine more records on the server bring no third page
        addRecords(13, 21);
        // Scrolling to the end again must not ask for a page, even though the server now holds 21.
        row(history, 11);
        waitForCount(history, 12);

        row(history, 0);
        // Robolectric has no pull gesture, so the private refresh listener is read by reflection
        // and called directly.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refreshView(history).getSwipeRefreshLayout())).onRefresh();
        // The refresh reloads page 1: 10 of the 21 records, newest 记录21 first; row 9 then brings a
        // full page 2 for 20 rows.
        waitForCount(history, 10);
        assertTrue(row(history, 0).endsWith("记录21\n"));
        row(history, 9);
        waitForCount(history, 20);

        // leaving and coming back shows the first page afresh
        screen.pause().resume();
        waitForCount(history, 10);
        assertTrue(row(history, 0).endsWith("记录21\n"));
    }

    @Test
    public void emptyHistoryShowsTheEmptyView() throws Exception {
        userId = TestHost.signIn("13700000002");
        AiResultListActivity history = openHistory(0);
        // With no records, only the empty view's text is visible.
        assertEquals("暂无放行单\n", TestHost.screen(refreshView(history)));
    }

    @Test
    public void recordIsEditedCancelledAndDeleted() throws Exception {
        userId = TestHost.signIn("13700000003");
        addRecords(1, 1);
        AiResultListActivity history = openHistory(1);
        // Tapping a row starts AiResultInfoActivity, which is then built from that intent.
        list(history).findViewHolderForAdapterPosition(0).itemView.performClick();
        AiResultInfoActivity info = TestHost.open(AiResultInfoActivity.class);
        TextView result = info.findViewById(R.id.result_tv);
        EditText content = info.findViewById(R.id.txt_content);
        TestHost.waitFor("record", () -> result.getText().toString().equals("记录1"));
        // Record 1 is odd and was posted with 30, so its kind reads 翻译.
        assertEquals("类别:翻译", ((TextView) info.findViewById(R.id.type_tv)).getText().toString());
        assertFalse(content.isShown());

        info.findViewById(R.id.edit_imgBt).performClick();
        assertTrue(content.isShown());
        content.setText("改过的记录");
        // Cancel must discard the typed text and show the stored result again.
        info.findViewById(R.id.bt_cancel).performClick();
        assertTrue(result.isShown());
        assertEquals("记录1", result.getText().toString());

        info.findViewById(R.id.edit_imgBt).performClick();
        info.findViewById(R.id.bt_save).performClick();
        TestHost.waitForToast("保存成功，请返回！");
        assertEquals("改过的记录", result.getText().toString());
        // Index 0 is the newest record; here it is the only one.
        assertEquals("改过的记录", TestHost.history(userId).getJSONObject(0).getString("Result"));

        info.findViewById(R.id.delete_imgBt).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(TestHost.dialogText().contains("删除后不可恢复，确认删除吗？"));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.waitForToast("删除成功，请返回！");
        // Two virtual seconds let the screen's delayed finish run after the toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(info.isFinishing());
        assertEquals(0, TestHost.history(userId).length());
    }
}
