/*
 * Drives the recognition tabs of MainActivity and ImageTranslationActivity. The camera and album
 * steps are answered through TestHost, which copies a generated JPEG to where the app asked and
 * then returns the crop. Results are checked both on screen and in the records saved on the
 * server, under the kind chosen in each tab's popup. Setup grants camera and storage permission;
 * some tests then deny them to exercise the request path. The sign-in and membership prompts are
 * answered with the positive button of the latest support AlertDialog.
 */
package com.talrolio.master;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.talrolio.master.UI.ImageTranslationActivity;
import com.talrolio.master.UI.LoginActivity;
import com.talrolio.master.UI.MainActivity;
import com.talrolio.master.UI.PayWxActivity;
import com.talrolio.master.Util.SPUtils;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;

import standin.AppServer;

/** 文字识别, 物体识别, 翻译 and image translation, with the photo steps answered as the host would. */
@RunWith(RobolectricTestRunner.class)
public class RecognitionTest {

    /**
     * Both photo steps need these two permissions; setUp grants them and tests deny them again
     * where needed.
     */
    private static final String[] PHOTO_PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE};

    @Before
    public void setUp() throws Exception {
        TestHost.start();
        // Granting here comes before a test's own denyPermissions call, so a denial in the test
        // wins.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PHOTO_PERMISSIONS);
    }

    /** Chooses a kind in the tab's type popup, which lists the given number of kinds. */
    private static void chooseKind(MainActivity main, View tab, int kinds, int position, String label) throws Exception {
        tab.findViewById(R.id.clock_tv).performClick();
        Fragment shown = TestHost.shown(main);
        Field field = shown.getClass().getDeclaredField("pop");
        field.setAccessible(true);
        PopupWindow pop = (PopupWindow) field.get(shown);
        assertTrue(pop.isShowing());
        ListView list = (ListView) pop.getContentView();
        assertEquals(kinds, list.getCount());
        list.performItemClick(null, position, position);
        assertEquals(label, TestHost.text(tab, R.id.clock_tv));
        assertTrue(!pop.isShowing());
    }

    @Test
    public void wordsTabReadsThePhotoSavesItAsItsKindAndRetries() throws Exception {
        String id = TestHost.signIn("13500000001");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        View words = TestHost.tab(main, R.id.tab_words);
        // The words tab offers 8 kinds; position 1 shows 手写体识别.
        chooseKind(main, words, 8, 1, "手写体识别");
        words.findViewById(R.id.bt_trans_Camera).performClick();
        TestHost.takePhoto(main, TestHost.photo("HELLO WORLD 2026", Color.WHITE));
        // The recognized text comes back ending in CRLF, and the saved record keeps it exactly.
        TestHost.waitFor("text", () -> TestHost.text(words, R.id.txt_trans_content).equals("HELLO WORLD 2026\r\n"));
        JSONArray records = TestHost.waitForRecords(id, 1);
        assertEquals("手写体识别", records.getJSONObject(0).getString("TypeName"));
        assertEquals("HELLO WORLD 2026\r\n", records.getJSONObject(0).getString("Result"));

        // the photo was deleted after reading: a retry rebuilds it from the preview
        chooseKind(main, words, 8, 7, "驾驶证");
        words.findViewById(R.id.again_imgBt).performClick();
        // The old text is cleared at once, before the new reading arrives.
        assertEquals("", TestHost.text(words, R.id.txt_trans_content));
        // Only contains is checked, since the rebuilt photo may read with extra text.
        TestHost.waitFor("text again", () -> TestHost.text(words, R.id.txt_trans_content).contains("HELLO WORLD 2026"));
        // Index 0 is the newest record, so the retry is saved under the newly chosen kind.
        assertEquals("驾驶证", TestHost.waitForRecords(id, 2).getJSONObject(0).getString("TypeName"));
    }

    @Test
    public void wordsTabWithoutPhotoAsksForOne() {
        // No sign-in and no photo: retrying shows a framework AlertDialog, not the support one.
        View words = TestHost.tab(Robolectric.setupActivity(MainActivity.class), R.id.tab_words);
        words.findViewById(R.id.again_imgBt).performClick();
        TestHost.waitFor("dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("请先选择图片！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    private static void answerPrompt(String message) {
        // The dialog's text is passed as the failure message so that a wrong prompt shows what was
        // on screen.
        assertTrue(TestHost.dialogText(), TestHost.dialogText().contains(message));
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void imageTabAsksToLogInThenToJoin() throws Exception {
        // Storage is denied first, so opening the tab asks for it; the grant is then answered by
        // hand.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        View image = TestHost.tab(main, R.id.tab_image);
        // the tab asks for storage and binds its buttons once the user grants it
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        image.findViewById(R.id.bt_trans_Camera).performClick();
        // Not signed in, so the camera asks to log in; its positive button starts LoginActivity.
        answerPrompt("尚未登录，现在登录？");
        TestHost.next(LoginActivity.class.getName());

        TestHost.signIn("13500000002");
        // Signed in as a non-member, the album button offers membership instead and then starts
        // PayWxActivity.
        image.findViewById(R.id.bt_trans_Photoalbum).performClick();
        answerPrompt("加入识译宝会员，将会得到更优质的服务，每月仅需一元！");
        TestHost.next(PayWxActivity.class.getName());
    }

    @Test
    public void memberGetsNamedGuessesSavedByKindAndSearchable() throws Exception {
        String id = TestHost.signIn("13500000003");
        AppServer.makeMember(id, 1);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // Opening 我的 reloads IsVip from the server into SPUtils; the image tab reads it from
        // there.
        TestHost.tab(main, R.id.tab_my);
        TestHost.waitFor("membership", () -> "Y".equals(SPUtils.get(main, "IsVip", "")));
        View image = TestHost.tab(main, R.id.tab_image);
        chooseKind(main, image, 4, 1, "动物识别");
        image.findViewById(R.id.bt_trans_Camera).performClick();
        // The photo carries no text, only a green fill.
        TestHost.takePhoto(main, TestHost.photo("", Color.rgb(40, 160, 60)));
        TestHost.waitFor("guesses", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog guesses = ShadowAlertDialog.getLatestAlertDialog();
        // Three guesses are offered, each shown with a score to one decimal place.
        assertEquals(3, guesses.getListView().getCount());
        String first = guesses.getListView().getAdapter().getItem(0).toString();
        assertTrue(first, first.matches("树蛙,可信度: \\d+\\.\\d"));
        assertTrue(TestHost.text(image, R.id.txt_trans_content).startsWith("识别结果:\r\n" + first + "%\r\n"));
        assertEquals("动物识别", TestHost.waitForRecords(id, 1).getJSONObject(0).getString("TypeName"));

        // Tapping a guess opens ShowUrlActivity, titled with the name and given a search URL for
        // it.
        shadowOf(guesses).clickOnItem(0);
        Intent search = TestHost.next("com.talrolio.master.UI.ShowUrlActivity");
        assertEquals("树蛙", search.getStringExtra("title"));
        assertEquals("https://m.baidu.com/s?word=树蛙", search.getStringExtra("url"));

        // dishes are named without a score
        chooseKind(main, image, 4, 2, "菜品识别");
        image.findViewById(R.id.again_imgBt).performClick();
        // The check is for a new dialog instance, since the previous one is still the latest until
        // the dish answer arrives.
        TestHost.waitFor("dish", () -> ShadowAlertDialog.getLatestAlertDialog() != guesses);
        assertEquals("清炒西兰花", ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getItem(0));
        assertEquals("菜品识别", TestHost.waitForRecords(id, 2).getJSONObject(0).getString("TypeName"));
    }

    @Test
    public void translateTabTranslatesTextAndOpensImageTranslation() throws Exception {
        String id = TestHost.signIn("13500000004");
        // Built through a controller so the screen can be destroyed while a request is still
        // running.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        View translate = TestHost.tab(main.get(), R.id.tab_translate);
        translate.findViewById(R.id.bt_word_translation).performClick();
        // An empty input gives a toast and no request.
        TestHost.waitForToast("请输入内容！");
        ((EditText) translate.findViewById(R.id.txt_content)).setText("你好 world");
        translate.findViewById(R.id.bt_word_translation).performClick();
        TestHost.waitFor("translation", () -> TestHost.text(translate, R.id.txt_trans_content).equals("[EN] 你好 world"));
        JSONArray records = TestHost.waitForRecords(id, 1);
        assertEquals("翻译", records.getJSONObject(0).getString("TypeName"));
        assertEquals("[EN] 你好 world", records.getJSONObject(0).getString("Result"));

        translate.findViewById(R.id.bt_img_translation).performClick();
        TestHost.next(ImageTranslationActivity.class.getName());

        // a reply that comes after the screen is closed is let go
        translate.findViewById(R.id.bt_word_translation).performClick();
        main.pause().stop().destroy();
        // The second result log line belongs to the request sent just before destroy; the first
        // came from the earlier translation.
        TestHost.waitFor("late reply", () -> ShadowLog.getLogsForTag("TextTransThread").stream()
                .filter(item -> item.msg.startsWith("result:")).count() == 2);
        // Any callback posted by the late reply runs on the destroyed screen during this time, so
        // a crash would fail the test.
        TestHost.settle(300);
    }

    @Test
    public void imageTranslationChecksPermissionsThenTranslatesTheLines() throws Exception {
        // With both denied, each button only requests permission: code 3 for the camera, 4 for the
        // album.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(PHOTO_PERMISSIONS);
        View translate = TestHost.tab(Robolectric.setupActivity(MainActivity.class), R.id.tab_translate);
        translate.findViewById(R.id.bt_img_translation).performClick();
        ImageTranslationActivity screen = TestHost.open(ImageTranslationActivity.class);
        TextView result = screen.findViewById(R.id.txt_trans_content);
        screen.findViewById(R.id.bt_trans_Camera).performClick();
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
        screen.findViewById(R.id.bt_trans_Photoalbum).performClick();
        assertEquals(4, shadowOf(screen).getLastRequestedPermission().requestCode);
        // Drains every start-for-result; none may be a camera or an album request while permission
        // is denied.
        for (ShadowActivity.IntentForResult next; (next = shadowOf(screen).getNextStartedActivityForResult()) != null; ) {
            String action = String.valueOf(next.intent.getAction());
            assertTrue(action, !action.equals(MediaStore.ACTION_IMAGE_CAPTURE) && !action.equals(Intent.ACTION_GET_CONTENT));
        }

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PHOTO_PERMISSIONS);
        screen.findViewById(R.id.bt_trans_Photoalbum).performClick();
        TestHost.pickPhoto(screen, TestHost.photo("GOOD MORNING", Color.WHITE));
        // Each translated line comes back prefixed with [EN] and ending in CRLF.
        TestHost.waitFor("album", () -> result.getText().toString().equals("[EN] GOOD MORNING\r\n"));
        screen.findViewById(R.id.bt_trans_Camera).performClick();
        TestHost.takePhoto(screen, TestHost.photo("THANK YOU", Color.WHITE));
        TestHost.waitFor("camera", () -> result.getText().toString().equals("[EN] THANK YOU\r\n"));
    }
}
