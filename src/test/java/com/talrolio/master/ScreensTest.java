/*
 * Builds AudioAdapter and AccountDataActivity directly and checks them on their own. The adapter
 * test checks each row's text and that a passed-in row is reused and rebound. The account test
 * first answers an empty camera permission result, then picks a photo through the chooser dialog
 * from the camera and from the album. It tells the shown cropped photo apart by sampling its
 * colour.
 */
package com.talrolio.master;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrolio.master.Adapter.AudioAdapter;
import com.talrolio.master.Model.FileBean;
import com.talrolio.master.UI.AccountDataActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;

/** The parts that nothing in the app opens yet: AudioAdapter and AccountDataActivity. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Before
    public void setUp() throws Exception {
        TestHost.start();
    }

    @Test
    public void audioAdapterListsFilesWithTheirLengths() {
        AudioAdapter adapter = new AudioAdapter(RuntimeEnvironment.getApplication(), Arrays.asList(
                new FileBean(new File("/sdcard/a.amr"), 3), new FileBean(new File("/sdcard/b.amr"), 12)), R.layout.item_audio);
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        assertEquals(2, adapter.getCount());
        // A null convertView makes the adapter inflate a new row for position 1.
        View row = adapter.getView(1, null, parent);
        assertEquals("录音文件：/sdcard/b.amr\n录音时长：12s", ((TextView) row.findViewById(R.id.item_tv)).getText().toString());
        // Passing the row back must return the same view, rebound to position 0's file.
        assertSame(row, adapter.getView(0, row, parent));
        assertEquals("录音文件：/sdcard/a.amr\n录音时长：3s", ((TextView) row.findViewById(R.id.item_tv)).getText().toString());
    }

    private static int shownColor(AccountDataActivity screen) {
        TestHost.waitFor("photo", () -> ((ImageView) screen.findViewById(R.id.iv_img_chose)).getDrawable() != null);
        Bitmap shown = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.iv_img_chose)).getDrawable()).getBitmap();
        // Sampled at the horizontal middle, 20 px down, well above where photo draws text
        // (baseline 180); here the photos carry no text anyway.
        return shown.getPixel(shown.getWidth() / 2, 20);
    }

    private static void choose(int item) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
    }

    @Test
    public void accountDataShowsTheCroppedPhotoFromCameraOrAlbum() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        AccountDataActivity screen = Robolectric.setupActivity(AccountDataActivity.class);
        // an interrupted camera permission request answers with no results
        screen.onRequestPermissionsResult(3, new String[0], new int[0]);
        TestHost.waitForToast("只有同意相机权限,才能使用扫码功能");
        screen.findViewById(R.id.bt_trans_Photoalbum).performClick();
        assertTrue(TestHost.dialogText().contains("拍照\n从相册选择"));
        choose(0);
        TestHost.takePhoto(screen, TestHost.photo("", Color.RED));
        int camera = shownColor(screen);
        // The bounds leave room for colour drift from JPEG and the crop: red above 200, green
        // below 60.
        assertTrue(Color.red(camera) > 200 && Color.green(camera) < 60);

        screen.findViewById(R.id.bt_trans_Photoalbum).performClick();
        choose(1);
        TestHost.pickPhoto(screen, TestHost.photo("", Color.BLUE));
        // The camera photo is still shown until the album one replaces it, so this waits for blue
        // instead of sampling once.
        TestHost.waitFor("album photo", () -> Color.blue(shownColor(screen)) > 200);
    }
}
