/*
 * Both blocking calls go through post, which sends one UTF-8 body with the given content type and
 * returns the whole reply as a UTF-8 string. getPostJson then parses that reply as a JSON object.
 * getRetrofit instead builds a new Retrofit instance on every call against Urls.baseApiUrl, using
 * Gson for bodies and RxJava for call results.
 */
package com.talrolio.master.Util;

import com.talrolio.master.Constant.Urls;
import com.talrolio.master.Interface.HttpService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Blocking posts for worker threads, and the Retrofit service for the Rx callers.
 */
public class JsonUtil {

    public JSONObject getPostJson(String url, JSONObject param) throws Exception {
        // Throws if the reply is not a JSON object, on top of any IO failure from post.
        return new JSONObject(post(url, param.toString(), "application/json; charset=utf-8"));
    }

    public String getXml(String url, String xml) throws IOException {
        return post(url, xml, "text/xml; charset=utf-8");
    }

    public static HttpService getRetrofit() {
        return new Retrofit.Builder()
                .baseUrl(Urls.baseApiUrl)
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(HttpService.class);
    }

    private String post(String url, String body, String contentType) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Waits up to 10 s to connect and up to 30 s for each read.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            OutputStream output = connection.getOutputStream();
            output.write(body.getBytes("UTF-8"));
            output.close();

            // getInputStream throws an IOException for an error status such as 404 or 500, so the
            // body of such a reply is never read here.
            InputStream input = connection.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[2048];
            int length;
            while ((length = input.read(buffer)) != -1) {
                reply.write(buffer, 0, length);
            }
            input.close();
            return reply.toString("UTF-8");
        } finally {
            // Runs even when writing or reading throws, so the connection is released on every
            // path.
            connection.disconnect();
        }
    }
}
