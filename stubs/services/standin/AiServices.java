/*
 * Serves every path from one HTTPS handler, with TLS from the PKCS12 keystore that start is given.
 * handle reads the whole body and sends /pay/unifiedorder to the XML sign check; any other path is
 * parsed as a URL-encoded form and answered as JSON, and any exception becomes a ret -1 reply,
 * still with HTTP status 200. prepaidOrders is shared between request threads and written under
 * its own lock.
 */
package standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-ins, on 127.0.0.1:443, for the cloud services the SDKs call at fixed hosts (pointed here by
 * the hosts file in stubs/): Tencent AI OCR and translation (api.ai.qq.com), Baidu image
 * classification (aip.baidubce.com) and the WeChat Pay unified order (api.mch.weixin.qq.com).
 * OCR is real, handed on to Debian's tesseract. Translation and classification can't be had here:
 * translation marks the text as translated, classification names things after the photo's main
 * colour. The unified order checks the sign and opens an unpaid order; nothing is ever paid.
 */
public class AiServices {

    /** The merchant key the stand-in checks unified-order signs with: the app's placeholder. */
    static final String WECHAT_API_KEY = "YOUR_WECHAT_API_KEY";

    private static final String[][] CLASSES = {
            {"玫瑰", "向日葵", "绿萝", "薄荷", "蓝雪花", "紫罗兰"},
            {"狐狸", "金毛犬", "树蛙", "海豚", "蓝鲸", "火烈鸟"},
            {"红烧肉", "蛋炒饭", "清炒西兰花", "凉拌黄瓜", "蓝莓山药", "紫薯饼"},
            {"红旗H9", "五菱宏光", "比亚迪秦", "蔚来ES6", "大众帕萨特", "宝马X5"}};
    private static final List<String> KINDS = java.util.Arrays.asList("plant", "animal", "dish", "car");

    /** The unified orders seen: out_trade_no to prepay_id. None is ever paid. */
    public static final Map<String, String> prepaidOrders = new LinkedHashMap<>();

    public static void start(String keystore) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore)) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
        keyManagers.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS", org.conscrypt.Conscrypt.newProvider());
        tls.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", AiServices::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String reply;
        try {
            reply = path.equals("/pay/unifiedorder") ? unifiedOrder(body) : new Gson().toJson(answer(path, form(body)));
        } catch (Exception e) {
            reply = "{\"ret\":-1,\"msg\":\"" + e + "\"}";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static Map<String, Object> answer(String path, Map<String, String> form) throws Exception {
        Map<String, Object> reply = new LinkedHashMap<>();
        Map<String, Object> data = new LinkedHashMap<>();
        if (path.equals("/oauth/2.0/token")) {
            // Baidu's token service rejects a wrong client_secret; this one issues a token for any
            // client_id without reading the secret.
            reply.put("access_token", "standin." + form.get("client_id"));
            reply.put("expires_in", 2592000);
            reply.put("scope", "public brain_all_scope");
            return reply;
        }
        if (path.startsWith("/rest/2.0/image-classify/")) {
            reply.put("log_id", System.currentTimeMillis());
            reply.put("result", classify(KINDS.indexOf(path.substring(path.lastIndexOf('/') + 1)), image(form)));
            return reply;
        }
        // Tencent AI checks each request's app_id and sign; here neither is read, so any form sent
        // to a known path gets ret 0.
        reply.put("ret", 0);
        reply.put("msg", "ok");
        reply.put("data", data);
        if (path.equals("/fcgi-bin/nlp/nlp_texttrans")) {
            data.put("org_text", form.get("text"));
            data.put("trans_text", translate(form.get("text")));
        } else if (path.equals("/fcgi-bin/nlp/nlp_imagetranslate")) {
            List<Map<String, Object>> records = new ArrayList<>();
            for (String line : ocr(image(form))) {
                Map<String, Object> record = new LinkedHashMap<>();
                record.put("source_text", line);
                record.put("target_text", translate(line));
                records.add(record);
            }
            data.put("session_id", form.get("session"));
            data.put("image_records", records);
        } else if (path.startsWith("/fcgi-bin/ocr/")) {
            List<Map<String, Object>> items = new ArrayList<>();
            for (String line : ocr(image(form))) {
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("itemstring", line);
                items.add(item);
            }
            data.put("item_list", items);
        } else {
            reply.put("ret", 16389);
            reply.put("msg", "unknown api " + path);
        }
        return reply;
    }

    /** The stand-in for machine translation: visible and deterministic. */
    static String translate(String text) {
        return "[EN] " + text;
    }

    /** Each line of text that tesseract finds in the image. */
    static List<String> ocr(byte[] image) throws Exception {
        File file = File.createTempFile("standin-ocr", ".img");
        try {
            Files.write(file.toPath(), image);
            Process tesseract = new ProcessBuilder("tesseract", file.getPath(), "stdout", "-l", "chi_sim+eng")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String text = new String(tesseract.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            tesseract.waitFor();
            List<String> lines = new ArrayList<>();
            for (String line : text.split("\n")) {
                if (!line.trim().isEmpty()) {
                    lines.add(line.trim());
                }
            }
            return lines;
        } finally {
            file.delete();
        }
    }

    /**
     * Three guesses named after the photo's average hue, nearest first; the score grows with the
     * colour's saturation. Dishes carry a probability instead of a score, as Baidu's do.
     */
    static List<Map<String, Object>> classify(int kind, byte[] image) throws IOException {
        BufferedImage picture = ImageIO.read(new ByteArrayInputStream(image));
        long r = 0, g = 0, b = 0;
        for (int y = 0; y < picture.getHeight(); y++) {
            for (int x = 0; x < picture.getWidth(); x++) {
                int rgb = picture.getRGB(x, y);
                r += (rgb >> 16) & 0xff;
                g += (rgb >> 8) & 0xff;
                b += rgb & 0xff;
            }
        }
        long pixels = (long) picture.getWidth() * picture.getHeight();
        float[] hsb = Color.RGBtoHSB((int) (r / pixels), (int) (g / pixels), (int) (b / pixels), null);
        int hue = Math.round(hsb[0] * 6) % 6;
        double score = 0.5 + hsb[1] / 2;
        List<Map<String, Object>> result = new ArrayList<>();
        for (int step : new int[]{0, 1, -1}) {
            Map<String, Object> guess = new LinkedHashMap<>();
            guess.put("name", CLASSES[kind][(hue + step + 6) % 6]);
            guess.put(kind == 2 ? "probability" : "score", Math.round(score * 10000) / 10000.0);
            result.add(guess);
            score /= 3;
        }
        return result;
    }

    private static String unifiedOrder(String xml) throws Exception {
        Map<String, String> fields = new TreeMap<>();
        Matcher element = Pattern.compile("<(\\w+)>([^<]*)</\\1>").matcher(xml);
        while (element.find()) {
            if (!element.group(1).equals("xml")) {
                fields.put(element.group(1), element.group(2));
            }
        }
        // WeChat Pay also accepts HMAC-SHA256 signs when sign_type asks for them; this check
        // always uses MD5, even when sign_type is among the fields.
        StringBuilder signed = new StringBuilder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            if (!field.getKey().equals("sign") && !field.getValue().isEmpty()) {
                signed.append(field.getKey()).append('=').append(field.getValue()).append('&');
            }
        }
        signed.append("key=").append(WECHAT_API_KEY);
        StringBuilder md5 = new StringBuilder();
        for (byte each : MessageDigest.getInstance("MD5").digest(signed.toString().getBytes(StandardCharsets.UTF_8))) {
            md5.append(String.format("%02X", each));
        }
        if (!md5.toString().equals(fields.get("sign"))) {
            return "<xml><return_code>FAIL</return_code><return_msg>签名错误</return_msg></xml>";
        }
        String prepayId;
        synchronized (prepaidOrders) {
            prepayId = "wx" + System.currentTimeMillis() + prepaidOrders.size();
            prepaidOrders.put(fields.get("out_trade_no"), prepayId);
        }
        return "<xml><return_code>SUCCESS</return_code><return_msg>OK</return_msg><appid>" + fields.get("appid")
                + "</appid><mch_id>" + fields.get("mch_id") + "</mch_id><result_code>SUCCESS</result_code>"
                + "<trade_type>APP</trade_type><prepay_id>" + prepayId + "</prepay_id></xml>";
    }

    private static byte[] image(Map<String, String> form) {
        return Base64.getMimeDecoder().decode(form.get("image"));
    }

    private static Map<String, String> form(String body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        return form;
    }
}
