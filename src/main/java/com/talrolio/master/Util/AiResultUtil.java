package com.talrolio.master.Util;

import android.content.Context;
import android.util.Log;

import com.talrolio.master.Constant.Urls;

import org.json.JSONObject;

/**
 * Saves a recognition or translation result to the signed-in user's history. Types: 10-17 OCR,
 * 20-23 object recognition, 30 text translation. Nothing is saved while no one is signed in.
 */
public class AiResultUtil {

    public static void AddRecordPost(Context context, final String result, final int type) {
        final String userId = SPUtils.get(context, "", "").toString();
        if (userId.length() == 0) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject param = new JSONObject();
                    param.put("UserID", userId);
                    param.put("Result", result);
                    param.put("Type", type);
                    JSONObject reply = new JsonUtil().getPostJson(Urls.AddRecord(), param);
                    Log.e("AddRecord", "Status: " + reply.getInt("Status"));
                } catch (Exception e) {
                    Log.e("AddRecord", "error: " + e.toString());
                }
            }
        }).start();
    }
}
