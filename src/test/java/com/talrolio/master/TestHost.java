package com.talrolio.master;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talrolio.master.Constant.Urls;
import com.talrolio.master.UI.MainActivity;
import com.talrolio.master.Util.JsonUtil;
import com.talrolio.master.Util.SPUtils;
import com.yalantis.ucrop.UCrop;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

import standin.AiServices;
import standin.AppServer;

/** What the tests share: the stand-ins, waiting for the app's threads, photos and sign-in. */
public final class TestHost {

    /**
     * Starts the stand-ins once per JVM (the app's server, the AI and pay services) and gives this
     * test the device's media provider.
     */
    public static synchronized void start() throws Exception {
        if (System.getProperty("standin.running") == null) {
            System.setProperty("standin.running", "yes");
            AppServer.start(Uri.parse(Urls.baseUrl).getPort());
            AiServices.start(System.getProperty("standin.keystore"));
        }
        Robolectric.buildContentProvider(MediaProvider.class).create(MediaStore.AUTHORITY);
    }

    /**
     * The device's media provider, as far as a camera intent needs it: Android turns the file Uri
     * of an older app's camera output into a scanned one, and this scan keeps the file's Uri.
     */
    public static class MediaProvider extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Runs the main looper until the condition holds, as the app's worker threads post to it. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void waitForToast(String text) {
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Every visible text under the view, one per line. */
    public static String screen(View view) {
        StringBuilder out = new StringBuilder();
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(screen(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    /** A photo of the given colour with a line of dark text on it, as a JPEG file. */
    public static File photo(String text, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(900, 300, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(color);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(64);
        canvas.drawText(text, 40, 180, paint);
        File file = File.createTempFile("photo", ".jpg");
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        out.close();
        return file;
    }

    /**
     * Answers the crop that the screen just started, as UCropActivity would: the photo is written
     * to the crop's output file, which comes back as the result.
     */
    public static void crop(Activity activity, File photo) throws Exception {
        Intent cropIntent = nextForResult(activity, "com.yalantis.ucrop.UCropActivity");
        Uri output = cropIntent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        copy(photo, output);
        shadowOf(activity).receiveResult(cropIntent, Activity.RESULT_OK,
                new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));
    }

    /** Answers the camera that the screen opened with the photo, then the crop. */
    public static void takePhoto(Activity screen, File photo) throws Exception {
        Intent camera = nextForResult(screen, MediaStore.ACTION_IMAGE_CAPTURE);
        copy(photo, camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
        crop(screen, photo);
    }

    /** Picks the photo in the album that the screen opened, then answers the crop. */
    public static void pickPhoto(Activity screen, File photo) throws Exception {
        Intent album = nextForResult(screen, Intent.ACTION_GET_CONTENT);
        shadowOf(screen).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        crop(screen, photo);
    }

    private static void copy(File photo, Uri to) throws Exception {
        Files.copy(photo.toPath(), new File(to.getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** Lets the app's threads and the main looper run for a while. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        waitFor("time", () -> System.currentTimeMillis() > end);
    }

    /** Whether the intent is for the named action, class or data scheme. */
    private static boolean is(Intent intent, String what) {
        return what.equals(intent.getAction()) || what.equals(intent.getScheme())
                || intent.getComponent() != null && what.equals(intent.getComponent().getClassName());
    }

    /** The next started activity of that action or class, passing over the ones before it. */
    public static Intent next(String what) {
        Intent[] found = new Intent[1];
        waitFor(what, () -> {
            Intent intent;
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (is(intent, what)) {
                    found[0] = intent;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** The next activity that the screen started for a result, of that action or class. */
    public static Intent nextForResult(Activity activity, String what) {
        ShadowActivity.IntentForResult next;
        while ((next = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            if (is(next.intent, what)) {
                return next.intent;
            }
        }
        throw new AssertionError(what + " was not started");
    }

    /** Opens, as the host would, the next activity of the type that the app started. */
    public static <T extends Activity> T open(Class<T> type) {
        return Robolectric.buildActivity(type, next(type.getName())).setup().get();
    }

    /** Clicks the tab and returns the view of the fragment that it shows. */
    public static View tab(MainActivity main, int tabId) {
        main.findViewById(tabId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shown(main).getView();
    }

    /** The fragment of the tab that is shown. */
    public static Fragment shown(MainActivity main) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment.isVisible()) {
                return fragment;
            }
        }
        throw new AssertionError("no tab is shown");
    }

    public static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Clicks the view under root that shows the text. */
    public static void click(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            root.performClick();
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                click(((ViewGroup) root).getChildAt(i), text);
            }
        }
    }

    /** The texts of the dialog shown last. */
    public static String dialogText() {
        shadowOf(Looper.getMainLooper()).idle();
        return screen(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    /** Signs a user up on the server stand-in, with the password "secret". */
    public static JSONObject register(String phone) throws Exception {
        JSONObject user = new JSONObject();
        user.put("Telephone", phone);
        user.put("Name", "用户" + phone);
        user.put("OrgPassword", "secret");
        return new JsonUtil().getPostJson(Urls.UserRegister(), user);
    }

    /** Signs a new user up and keeps it as the app's signed-in user, as RegisterActivity does. */
    public static String signIn(String phone) throws Exception {
        JSONObject data = register(phone).getJSONObject("Data");
        SPUtils.put(RuntimeEnvironment.getApplication(), "", data.getString("ID"));
        SPUtils.put(RuntimeEnvironment.getApplication(), "IsVip", data.getString("IsVip"));
        return data.getString("ID");
    }

    /** The user as the server stand-in has it. */
    public static JSONObject user(String id) throws Exception {
        return post("Discover/GetUserInfo", new JSONObject().put("ID", id)).getJSONObject("Data");
    }

    /** The user's records on the server stand-in, newest first. */
    public static JSONArray history(String id) throws Exception {
        return post("Discover/GetAiResultList", new JSONObject().put("UserID", id).put("Index", 1)
                .put("PageSize", 100)).getJSONArray("Data");
    }

    /** Waits until the server stand-in holds that many records of the user, and returns them. */
    public static JSONArray waitForRecords(String userId, int count) throws Exception {
        waitFor(count + " records", () -> {
            try {
                return history(userId).length() == count;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        return history(userId);
    }

    private static JSONObject post(String action, JSONObject param) throws Exception {
        return new JsonUtil().getPostJson(Urls.baseApiUrl + action, param);
    }
}
