/*
 * Drives the account screens under Robolectric against the TestHost setup started before each
 * test. Forms are filled by setting EditText text, and buttons are clicked directly. Replies from
 * worker threads are awaited with TestHost.waitFor and waitForToast, while refusals made on the
 * main thread, such as form checks, are read straight from the latest toast. Several tests prepare
 * accounts through TestHost and AppServer without the UI, then compare what the screens show with
 * the stored user.
 */
package com.talrolio.master;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.talrolio.master.Constant.Urls;
import com.talrolio.master.UI.LoginActivity;
import com.talrolio.master.UI.MainActivity;
import com.talrolio.master.UI.RegisterActivity;
import com.talrolio.master.UI.ShowUrlActivity;
import com.talrolio.master.UI.UserEditActivity;
import com.talrolio.master.Util.SPUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.AppServer;

/** Sign-up, login and logout, and the 我的 tab. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Before
    public void setUp() throws Exception {
        TestHost.start();
    }

    /**
     * Sets the text directly, so no key events or input filters run.
     */
    private static void type(View screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** 我的 on a new MainActivity, its first profile load done. */
    private static View myTab() {
        View my = TestHost.tab(Robolectric.setupActivity(MainActivity.class), R.id.tab_my);
        TestHost.settle(300);
        return my;
    }

    private static View loginScreen() {
        // Relies on the signed-out 我的 login button starting LoginActivity, which TestHost.open
        // then brings up.
        myTab().findViewById(R.id.login_bt).performClick();
        return TestHost.open(LoginActivity.class).getWindow().getDecorView();
    }

    /** After sign-up or login: 我的 on the new MainActivity, once the profile has loaded. */
    private static View myTabAfterSignIn(String name) {
        MainActivity main = TestHost.open(MainActivity.class);
        View my = TestHost.tab(main, R.id.tab_my);
        // Waits on the name text instead of checking once, since it changes only after the profile
        // reply has been handled.
        TestHost.waitFor("profile", () -> TestHost.text(my, R.id.name_tv).equals("昵称:" + name));
        return my;
    }

    @Test
    public void signUpFromLoginOpensMainShowingTheUser() {
        loginScreen().findViewById(R.id.register_tv).performClick();
        View register = TestHost.open(RegisterActivity.class).getWindow().getDecorView();
        type(register, R.id.phone_edit, "13800000001");
        type(register, R.id.name_edit, "小明");
        type(register, R.id.pwd_edit, "pw1");
        type(register, R.id.re_pwd_edit, "pw1");
        // A successful sign-up leads to a new MainActivity on 我的, which myTabAfterSignIn then
        // opens.
        register.findViewById(R.id.reg_bt).performClick();
        View my = myTabAfterSignIn("小明");
        // The button reading 注销 shows that the app now counts the user as signed in.
        assertEquals("注销", TestHost.text(my, R.id.login_bt));
    }

    @Test
    public void formChecksRefuseWithoutPosting() throws Exception {
        View register = Robolectric.setupActivity(RegisterActivity.class).getWindow().getDecorView();
        type(register, R.id.name_edit, "小红");
        // Only the name is filled, so the empty phone is the first check to fail, with the same
        // message the login screen uses.
        register.findViewById(R.id.reg_bt).performClick();
        assertEquals("登录帐号不能为空！", ShadowToast.getTextOfLatestToast());
        type(register, R.id.phone_edit, "13800000002");
        type(register, R.id.name_edit, "");
        register.findViewById(R.id.reg_bt).performClick();
        assertEquals("昵称不能为空！", ShadowToast.getTextOfLatestToast());
        type(register, R.id.name_edit, "小红");
        // Phone and name are set now, but the passwords differ, so the mismatch check is what
        // refuses.
        type(register, R.id.pwd_edit, "a");
        type(register, R.id.re_pwd_edit, "b");
        register.findViewById(R.id.reg_bt).performClick();
        assertEquals("两次输入密码不一样！", ShadowToast.getTextOfLatestToast());
        // If any refused click had posted, the phone would already be taken; registering it
        // directly and getting 200 shows that none did.
        TestHost.settle(300);
        // nothing was posted: the phone is still free, and now it is taken
        assertEquals(200, TestHost.register("13800000002").getInt("Status"));
        // Now both passwords match, so the form posts, and the server refuses the phone that was
        // just registered.
        type(register, R.id.pwd_edit, "b");
        register.findViewById(R.id.reg_bt).performClick();
        // The refusal arrives from a worker thread, so the test waits for the toast instead of
        // reading it at once.
        TestHost.waitForToast("该手机号已注册");

        View login = loginScreen();
        login.findViewById(R.id.login_bt).performClick();
        // Login checks the account before the password, as the next two asserts show.
        assertEquals("登录帐号不能为空！", ShadowToast.getTextOfLatestToast());
        type(login, R.id.phone_edit, "13800000002");
        login.findViewById(R.id.login_bt).performClick();
        assertEquals("密码不能为空！", ShadowToast.getTextOfLatestToast());
        // Neither refused login started an activity.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void loginShowsNameAndEndDateThenLogoutClears() throws Exception {
        // The account is made directly on the server and given membership with makeMember before
        // the UI logs in.
        String id = TestHost.register("13800000003").getJSONObject("Data").getString("ID");
        AppServer.makeMember(id, 2);
        View login = loginScreen();
        type(login, R.id.phone_edit, "13800000003");
        type(login, R.id.pwd_edit, "wrong");
        login.findViewById(R.id.login_bt).performClick();
        // A wrong password comes back as the server's ErrorMessage, toasted through
        // LoginActivity's handler.
        TestHost.waitForToast("帐号或密码错误");

        type(login, R.id.pwd_edit, "secret");
        login.findViewById(R.id.login_bt).performClick();
        View my = myTabAfterSignIn("用户13800000003");
        // The end date shown must match the one the server stores for this user.
        assertEquals("会员有效期:" + TestHost.user(id).getString("VipEndTimeStr"), TestHost.text(my, R.id.vip_endtime_tv));
        // LoginActivity caches IsVip from the login reply, and since SPUtils stores strings it
        // reads back as "Y".
        assertEquals("Y", SPUtils.get(my.getContext(), "IsVip", ""));

        // Once signed in, the same button logs out.
        my.findViewById(R.id.login_bt).performClick();
        assertEquals("注销成功", ShadowToast.getTextOfLatestToast());
        assertEquals("请登录", TestHost.text(my, R.id.name_tv));
        assertEquals("会员有效期:", TestHost.text(my, R.id.vip_endtime_tv));
        // The cached user id reads back as the default, so logout removed it.
        assertEquals("", SPUtils.get(my.getContext(), "", ""));
    }

    @Test
    public void profileRefreshesAndLinksOut() throws Exception {
        TestHost.signIn("13800000004");
        View my = myTab();
        // Waits until the group entry is filled in, which shows that the profile load has run.
        TestHost.waitFor("group", () -> TestHost.text(my, R.id.join_qqgroup_tv).equals("一键加讨论群:726835104"));
        my.findViewById(R.id.again_imgBt).performClick();
        // The refresh reports through a toast once its reply is handled.
        TestHost.waitForToast("刷新成功");

        my.findViewById(R.id.join_qqgroup_tv).performClick();
        // The group link starts an intent matched by TestHost.next, and its data must end with the
        // encoded key.
        assertTrue(TestHost.next("mqqopensdkapi").getDataString().endsWith("k%3Dstandin-group-key"));
        my.findViewById(R.id.product_description_tv).performClick();
        // Help and About both open ShowUrlActivity; each is told apart by its title and by the URL
        // its WebView loaded.
        ShowUrlActivity help = TestHost.open(ShowUrlActivity.class);
        assertEquals("帮助文档", TestHost.text(help.getWindow().getDecorView(), R.id.common_title_tv));
        assertEquals(Urls.Help(), shadowOf((WebView) help.findViewById(R.id.id_webview)).getLastLoadedUrl());
        my.findViewById(R.id.about_tv).performClick();
        ShowUrlActivity about = TestHost.open(ShowUrlActivity.class);
        assertEquals("关于我们", TestHost.text(about.getWindow().getDecorView(), R.id.common_title_tv));
        assertEquals(Urls.AboutUs(), shadowOf((WebView) about.findViewById(R.id.id_webview)).getLastLoadedUrl());
    }

    @Test
    public void loggedOutProfileAsksForLoginAndRefusesItsEntries() {
        View my = myTab();
        // A signed-out 我的 tab asks at once whether to log in.
        assertTrue(TestHost.dialogText().contains("尚未登录，现在登录？"));
        for (int entry : new int[]{R.id.name_tv, R.id.word_tv, R.id.join_vip_tv}) {
            // Clearing the toast before each click keeps a message from the previous entry from
            // passing the assert.
            ShadowToast.reset();
            my.findViewById(entry).performClick();
            assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        }
        // None of the refused entries started an activity.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void editProfileSavesTheNewName() throws Exception {
        String id = TestHost.signIn("13800000005");
        View my = myTab();
        my.findViewById(R.id.name_tv).performClick();
        View edit = TestHost.open(UserEditActivity.class).getWindow().getDecorView();
        // Waits for the phone line, which fills in once the user has loaded, before reading the
        // other fields.
        TestHost.waitFor("user", () -> TestHost.text(edit, R.id.phone_tv).equals("帐号:13800000005"));
        assertEquals("用户13800000005", TestHost.text(edit, R.id.name_edit));
        // The registration date shown must equal the server's stored value.
        assertEquals("注册日期:" + TestHost.user(id).getString("CreateTimeStr"), TestHost.text(edit, R.id.create_time_tv));
        type(edit, R.id.name_edit, "新名字");
        edit.findViewById(R.id.save_bt).performClick();
        // Saving replies asynchronously, so the test waits for the toast.
        TestHost.waitForToast("保存成功，请返回！");
        // The 我的 tab is refreshed by hand and must then show the saved name.
        my.findViewById(R.id.again_imgBt).performClick();
        TestHost.waitFor("new name", () -> TestHost.text(my, R.id.name_tv).equals("昵称:新名字"));
    }
}
