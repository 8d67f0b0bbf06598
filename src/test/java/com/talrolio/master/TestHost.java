package com.talrolio.master;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talrolio.master.Constant.Urls;
import com.talrolio.master.Util.JsonUtil;
import com.talrolio.master.Util.SPUtils;
import com.yalantis.ucrop.UCrop;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import standin.AiServices;
import standin.AppServer;

/** What the tests share: the stand-ins, waiting for the app's threads, photos and sign-in. */
public final class TestHost {

    /** Starts the stand-ins once per JVM: the app's server and the AI and pay services. */
    public static synchronized void startStandIns() throws Exception {
        if (System.getProperty("standin.running") == null) {
            System.setProperty("standin.running", "yes");
            AppServer.start(Uri.parse(Urls.baseUrl).getPort());
            AiServices.start(System.getProperty("standin.keystore"));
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
        Intent cropIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri output = cropIntent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        java.nio.file.Files.copy(photo.toPath(), new File(output.getPath()).toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        shadowOf(activity).receiveResult(cropIntent, Activity.RESULT_OK,
                new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));
    }

    /** Signs a new user up on the server stand-in and keeps it as the app's signed-in user. */
    public static String signIn(String phone) throws Exception {
        JSONObject user = new JSONObject();
        user.put("Telephone", phone);
        user.put("Name", "用户" + phone);
        user.put("OrgPassword", "secret");
        JSONObject data = new JsonUtil().getPostJson(Urls.UserRegister(), user).getJSONObject("Data");
        SPUtils.put(RuntimeEnvironment.getApplication(), "", data.getString("ID"));
        SPUtils.put(RuntimeEnvironment.getApplication(), "IsVip", data.getString("IsVip"));
        return data.getString("ID");
    }
}
