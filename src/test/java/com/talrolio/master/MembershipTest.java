/*
 * Tests the membership page, opened from 我的's join_vip_tv, whose name, dates and price load
 * asynchronously, so each check waits for its text. One test makes the user a three-month member
 * on the server and checks that the new end date counts on from the current end, with the price
 * following the month count. The other taps 支付 and checks that an order is stored and that the
 * WeChat SDK logs its request, while the user stays a non-member.
 */
package com.talrolio.master;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.talrolio.master.UI.MainActivity;
import com.talrolio.master.UI.PayWxActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.Map;

import standin.AiServices;
import standin.AppServer;

/** The membership page (PayWxActivity), opened from 我的, and its WeChat payment. */
@RunWith(RobolectricTestRunner.class)
public class MembershipTest {

    @Before
    public void setUp() throws Exception {
        TestHost.start();
    }

    private static View payPage() {
        // The decor view is returned so that text and click search the whole window.
        View my = TestHost.tab(Robolectric.setupActivity(MainActivity.class), R.id.tab_my);
        my.findViewById(R.id.join_vip_tv).performClick();
        return TestHost.open(PayWxActivity.class).getWindow().getDecorView();
    }

    private static void waitForText(View page, int id, String text) {
        TestHost.waitFor(text, () -> TestHost.text(page, id).equals(text));
    }

    @Test
    public void monthsChangePriceAndNewEndDateFromTheCurrentEnd() throws Exception {
        String id = TestHost.signIn("13600000001");
        AppServer.makeMember(id, 3);
        // Computed the same way as the server's three-month end, so the two agree on the date.
        LocalDate end = LocalDate.now().plusMonths(3);
        View page = payPage();
        waitForText(page, R.id.txt_username, "用户13600000001");
        waitForText(page, R.id.txt_curr_endtime, end.toString());
        waitForText(page, R.id.txt_endtime, end.plusMonths(12).toString());
        assertEquals("12元", TestHost.text(page, R.id.product_price));
        // Found by its label through a tree walk; the minus button's label is matched exactly as
        // written.
        TestHost.click(page, "+");
        waitForText(page, R.id.txt_endtime, end.plusMonths(13).toString());
        assertEquals("13元", TestHost.text(page, R.id.product_price));
        // The months go 13, 12, 11, and the end date and the price follow each step.
        TestHost.click(page, "−");
        waitForText(page, R.id.txt_endtime, end.plusMonths(12).toString());
        TestHost.click(page, "−");
        waitForText(page, R.id.txt_endtime, end.plusMonths(11).toString());
        assertEquals("11元", TestHost.text(page, R.id.product_price));
    }

    @Test
    public void payCreatesAnOrderAndSendsTheWeChatRequestButPaysNothing() throws Exception {
        String id = TestHost.signIn("13600000002");
        View page = payPage();
        waitForText(page, R.id.txt_endtime, LocalDate.now().plusMonths(12).toString());
        TestHost.click(page, "支付");
        // The request counts as sent only once the SDK's sendReq line appears in the log.
        TestHost.waitFor("WeChat request", () -> ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10").stream()
                .anyMatch(item -> item.msg.equals("sendReq, req type = 5")));
        // The order is found by its first field, the user id, which is unique to this test's phone
        // number.
        Map.Entry<String, String[]> order = AppServer.orders().entrySet().stream()
                .filter(each -> each.getValue()[0].equals(id)).findFirst().get();
        assertArrayEquals(new String[]{id, "12", "1200", "N"}, order.getValue());
        assertTrue(AiServices.prepaidOrders.containsKey(order.getKey()));
        // No payment result ever arrives, so there is no toast and IsVip stays N.
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        assertEquals("N", TestHost.user(id).getString("IsVip"));
    }
}
