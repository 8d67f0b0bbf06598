/*
 * Checks, under Robolectric, how MainActivity's start-up version check reacts to what AppServer
 * offers. Each test sets AppServer's static latestVersion and importantUpdate before starting the
 * activity, and tearDown puts them back. Yes on UpdateDialog leads to DownloadDialog, whose
 * install button shows once the package is on the SD card and sends an ACTION_VIEW intent for it.
 */
package com.talrolio.master;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.talrolio.master.UI.MainActivity;
import com.talrolio.master.Util.SDCardUtils;
import com.talrolio.master.View.DownloadDialog;
import com.talrolio.master.View.UpdateDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import standin.AppServer;

/** The update check that MainActivity runs at start. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    @Before
    public void setUp() throws Exception {
        TestHost.start();
    }

    @After
    public void tearDown() {
        // The AppServer fields are static and outlive each test, so they go back to their initial
        // values; sameVersionShowsNothing relies on 1.0 not counting as newer.
        AppServer.latestVersion = "1.0";
        AppServer.importantUpdate = false;
    }

    /**
     * Starts MainActivity and waits until ShadowDialog's latest dialog is of the given type, then
     * returns that dialog.
     */
    private static Dialog dialogAtStart(Class<? extends Dialog> type) {
        Robolectric.setupActivity(MainActivity.class);
        TestHost.waitFor(type.getSimpleName(), () -> type.isInstance(ShadowDialog.getLatestDialog()));
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void newerVersionIsOfferedDownloadedAndInstalled() {
        AppServer.latestVersion = "1.2";
        Dialog update = dialogAtStart(UpdateDialog.class);
        // The server sends the two changes joined by '$'; the dialog shows them on separate lines,
        // followed by the two button labels.
        assertEquals("发现新版本:1.2\n1.提升识别速度\n2.修复已知问题\n以后再说\n立即更新\n", TestHost.dialogText());

        update.findViewById(R.id.yes_bt).performClick();
        assertFalse(update.isShowing());
        Dialog download = ShadowDialog.getLatestDialog();
        assertTrue(download instanceof DownloadDialog);
        View install = download.findViewById(R.id.install_bt);
        TestHost.waitFor("download", install::isShown);
        File apk = new File(SDCardUtils.getSDCardPath(), "master-1.2.apk");
        // AppServer answers a package request with a 64 KiB body, so a complete download is
        // exactly 65536 bytes.
        assertEquals(64 * 1024, apk.length());
        assertTrue(TestHost.dialogText().startsWith("下载完成"));

        TestHost.next(Intent.ACTION_VIEW);
        install.performClick();
        Intent installer = TestHost.next(Intent.ACTION_VIEW);
        assertEquals(Uri.fromFile(apk), installer.getData());
        assertEquals("application/vnd.android.package-archive", installer.getType());
    }

    @Test
    public void withdrawnPackageFailsTheDownload() {
        AppServer.latestVersion = "1.2";
        Dialog update = dialogAtStart(UpdateDialog.class);
        // The dialog already holds the 1.2 address, but AppServer serves only
        // master-<latestVersion>.apk, so raising it to 1.3 makes that request a 404.
        AppServer.latestVersion = "1.3";
        update.findViewById(R.id.yes_bt).performClick();
        // Waits for the prefix that both the finished and the failed message start with.
        TestHost.waitFor("download answer", () -> TestHost.dialogText().startsWith("下载"));
        assertTrue(TestHost.dialogText(), TestHost.dialogText().startsWith("下载失败:404 Not Found"));
        assertFalse(new File(SDCardUtils.getSDCardPath(), "master-1.2.apk").exists());
    }

    @Test
    public void forcedUpdateHasNoLater() {
        AppServer.latestVersion = "2.0";
        AppServer.importantUpdate = true;
        Dialog update = dialogAtStart(UpdateDialog.class);
        assertEquals("发现新版本:2.0\n1.提升识别速度\n2.修复已知问题\n立即更新\n", TestHost.dialogText());
        assertFalse(update.findViewById(R.id.no_bt).isShown());
    }

    @Test
    public void sameVersionShowsNothing() {
        Robolectric.setupActivity(MainActivity.class);
        TestHost.settle(1500);
        assertNull(ShadowDialog.getLatestDialog());
    }
}
