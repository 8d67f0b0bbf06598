/*
 * Wraps Baidu's image-classify client. getClient builds one client on first use, with a 10 s
 * connect timeout and a 30 s socket timeout, and the four detect methods all reuse it. Each method
 * passes the image path with an empty options map, waits for the reply and returns it as JSON
 * text.
 */
package com.talrolio.master.Util;

import com.baidu.aip.imageclassify.AipImageClassify;

import java.util.HashMap;

/**
 * Baidu image classification; each call returns the reply's JSON text.
 */
public class BaiDuAi {

    private static final String APP_ID = "YOUR_BAIDU_APP_ID";
    private static final String API_KEY = "YOUR_BAIDU_API_KEY";
    private static final String SECRET_KEY = "YOUR_BAIDU_SECRET_KEY";

    private static AipImageClassify client;

    /**
     * synchronized so that two threads calling at once still create only one client.
     */
    private static synchronized AipImageClassify getClient() {
        if (client == null) {
            client = new AipImageClassify(APP_ID, API_KEY, SECRET_KEY);
            client.setConnectionTimeoutInMillis(10000);
            client.setSocketTimeoutInMillis(30000);
        }
        return client;
    }

    public static String plantDetect(String imagePath) {
        return getClient().plantDetect(imagePath, new HashMap<String, String>()).toString();
    }

    public static String animalDetect(String imagePath) {
        return getClient().animalDetect(imagePath, new HashMap<String, String>()).toString();
    }

    public static String dishDetect(String imagePath) {
        return getClient().dishDetect(imagePath, new HashMap<String, String>()).toString();
    }

    public static String carDetect(String imagePath) {
        return getClient().carDetect(imagePath, new HashMap<String, String>()).toString();
    }
}
