/*
 * Answers each request by its path: pages under /DiscoverMobile/ as a small HTML page echoing the
 * rest of the path, /download/ with 64 KiB of the path's bytes repeated for
 * master-<latestVersion>.apk and a 404 for any other name, and everything else as a JSON action
 * named by the last path segment. JSON actions run under the class lock, as do makeMember and
 * orders(), since users, records, orders and nextId are shared by the request threads; nextId
 * numbers users, records and order codes alike. Records are added at the front, so GetAiResultList
 * pages, with a 1-based Index, run newest first. CheckVersion compares dot-separated numbers, a
 * missing part counting as 0, so 1.0 and 1 are equal and 1.2 is newer than both.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's own server (Urls.baseUrl), which can't be reached here: users, result
 * records, the update check and membership orders, in memory. Every reply is
 * {Status, Data, ErrorMessage}; Status 200 is success. Membership is billing: orders stay unpaid,
 * and only a test's own call of makeMember makes a member.
 */
public class AppServer {

    static final Map<String, String> TYPE_NAMES = new LinkedHashMap<>();

    static {
        String[] names = {"通用识别", "手写体识别", "银行卡", "车牌识别", "名片识别", "身份证", "行驶证", "驾驶证"};
        for (int i = 0; i < names.length; i++) {
            TYPE_NAMES.put(String.valueOf(10 + i), names[i]);
        }
        String[] kinds = {"植物识别", "动物识别", "菜品识别", "车型识别"};
        for (int i = 0; i < kinds.length; i++) {
            TYPE_NAMES.put(String.valueOf(20 + i), kinds[i]);
        }
        TYPE_NAMES.put("30", "翻译");
    }

    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** The newest version the update check offers (only its package is served), and whether it is a forced update. */
    public static volatile String latestVersion = "1.0";
    public static volatile boolean importantUpdate;

    private static final Map<String, User> users = new LinkedHashMap<>();
    private static final List<Record> records = new ArrayList<>();
    private static final Map<String, String[]> orders = new LinkedHashMap<>();
    private static int nextId = 1;
    private static String baseUrl;

    static class User {
        String id, name, telephone, password;
        LocalDate vipEnd;
        LocalDateTime created = LocalDateTime.now();
    }

    static class Record {
        String id, userId, result, typeName;
        LocalDateTime created = LocalDateTime.now();
    }

    public static void start(int port) throws IOException {
        baseUrl = "http://127.0.0.1:" + port + "/";
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", AppServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** A test's own call: the user becomes a member for the given months. */
    public static synchronized void makeMember(String userId, int months) {
        users.get(userId).vipEnd = LocalDate.now().plusMonths(months);
    }

    /** The orders made so far: order code to {user id, months, amount, paid}. */
    public static synchronized Map<String, String[]> orders() {
        return new LinkedHashMap<>(orders);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] reply;
        String type = "application/json; charset=utf-8";
        int status = 200;
        if (path.startsWith("/DiscoverMobile/")) {
            type = "text/html; charset=utf-8";
            reply = ("<html><body><h3>识译宝</h3><p>" + path.substring(16) + "</p></body></html>")
                    .getBytes(StandardCharsets.UTF_8);
        } else if (path.startsWith("/download/") && !path.equals("/download/master-" + latestVersion + ".apk")) {
            type = "text/html; charset=utf-8";
            status = 404;
            reply = "<html><body>no such package</body></html>".getBytes(StandardCharsets.UTF_8);
        } else if (path.startsWith("/download/")) {
            type = "application/vnd.android.package-archive";
            reply = new byte[64 * 1024];
            byte[] name = path.getBytes(StandardCharsets.UTF_8);
            for (int i = 0; i < reply.length; i++) {
                reply[i] = name[i % name.length];
            }
        } else {
            JsonObject request = new Gson().fromJson(new InputStreamReader(exchange.getRequestBody(),
                    StandardCharsets.UTF_8), JsonObject.class);
            synchronized (AppServer.class) {
                reply = new GsonBuilder().serializeNulls().create().toJson(answer(path.substring(path.lastIndexOf('/') + 1),
                        request == null ? new JsonObject() : request)).getBytes(StandardCharsets.UTF_8);
            }
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, reply.length);
        OutputStream body = exchange.getResponseBody();
        body.write(reply);
        body.close();
    }

    private static Map<String, Object> answer(String action, JsonObject in) {
        User user = users.get(text(in, "ID"));
        switch (action) {
            case "UserReg":
                for (User other : users.values()) {
                    if (other.telephone.equals(text(in, "Telephone"))) {
                        return fail("该手机号已注册");
                    }
                }
                user = new User();
                user.id = String.valueOf(nextId++);
                user.telephone = text(in, "Telephone");
                user.name = text(in, "Name");
                user.password = text(in, "OrgPassword");
                users.put(user.id, user);
                return ok(userData(user));
            case "UserLogin":
                for (User other : users.values()) {
                    if (other.telephone.equals(text(in, "Telephone")) && other.password.equals(text(in, "OrgPassword"))) {
                        return ok(userData(other));
                    }
                }
                return fail("帐号或密码错误");
            case "GetUserInfo":
                return user == null ? fail("用户不存在") : ok(userData(user));
            case "UserEdit":
                if (user == null) {
                    return fail("用户不存在");
                }
                user.name = text(in, "Name");
                return ok(userData(user));
            case "GetQQGroup":
                return ok("726835104|standin-group-key");
            case "AddRecord":
                if (!users.containsKey(text(in, "UserID"))) {
                    return fail("用户不存在");
                }
                Record record = new Record();
                record.id = String.valueOf(nextId++);
                record.userId = text(in, "UserID");
                record.result = text(in, "Result");
                record.typeName = TYPE_NAMES.get(text(in, "Type"));
                records.add(0, record);
                return ok(recordData(record));
            case "GetAiResultList":
                List<Map<String, Object>> page = new ArrayList<>();
                int size = in.get("PageSize").getAsInt();
                int skip = (in.get("Index").getAsInt() - 1) * size;
                for (Record each : records) {
                    if (each.userId.equals(text(in, "UserID")) && skip-- <= 0 && page.size() < size) {
                        page.add(recordData(each));
                    }
                }
                return ok(page);
            case "GetAiResultInfo":
            case "EditRecord":
            case "DelRecord":
                for (Record each : records) {
                    if (each.id.equals(text(in, "ID"))) {
                        if (action.equals("DelRecord")) {
                            records.remove(each);
                        } else if (action.equals("EditRecord")) {
                            each.result = text(in, "Result");
                        }
                        return ok(recordData(each));
                    }
                }
                return fail("记录不存在");
            case "CheckVersion":
                Map<String, Object> version = new LinkedHashMap<>();
                version.put("NeedUpdate", newer(latestVersion, text(in, "Version")) ? "Y" : "N");
                version.put("Version", latestVersion);
                version.put("Content", "1.提升识别速度$2.修复已知问题");
                version.put("AppUrl", baseUrl + "download/master-" + latestVersion + ".apk");
                version.put("IsImportant", importantUpdate ? "Y" : "N");
                return ok(version);
            case "CreatePayOrder":
                if (!users.containsKey(text(in, "UserID"))) {
                    return fail("用户不存在");
                }
                String code = "SYB" + System.currentTimeMillis() + nextId++;
                orders.put(code, new String[]{text(in, "UserID"), text(in, "OrderMonth"), text(in, "OrderAmount"), "N"});
                Map<String, Object> order = new LinkedHashMap<>();
                order.put("OrderCode", code);
                return ok(order);
            case "GetEndTime":
                if (user == null) {
                    return fail("用户不存在");
                }
                return ok(DAY.format(startOfNewMonths(user).plusMonths(Integer.parseInt(text(in, "Month")))));
            default:
                return fail("未知接口:" + action);
        }
    }

    private static LocalDate startOfNewMonths(User user) {
        return user.vipEnd != null && user.vipEnd.isAfter(LocalDate.now()) ? user.vipEnd : LocalDate.now();
    }

    private static boolean newer(String latest, String current) {
        String[] a = latest.split("\\.");
        String[] b = current.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? Integer.parseInt(a[i]) : 0;
            int y = i < b.length ? Integer.parseInt(b[i]) : 0;
            if (x != y) {
                return x > y;
            }
        }
        return false;
    }

    private static Map<String, Object> userData(User user) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("ID", user.id);
        data.put("Name", user.name);
        data.put("Telephone", user.telephone);
        data.put("IsVip", user.vipEnd != null && !user.vipEnd.isBefore(LocalDate.now()) ? "Y" : "N");
        data.put("VipEndTimeStr", user.vipEnd == null ? "" : DAY.format(user.vipEnd));
        data.put("CreateTimeStr", TIME.format(user.created));
        return data;
    }

    private static Map<String, Object> recordData(Record record) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("ID", record.id);
        data.put("Result", record.result);
        data.put("CreateTimeStr", TIME.format(record.created));
        data.put("TypeName", record.typeName);
        return data;
    }

    private static String text(JsonObject in, String key) {
        return in.has(key) && !in.get(key).isJsonNull() ? in.get(key).getAsString() : "";
    }

    private static Map<String, Object> ok(Object data) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("Status", 200);
        reply.put("Data", data);
        reply.put("ErrorMessage", "");
        return reply;
    }

    private static Map<String, Object> fail(String message) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("Status", 400);
        reply.put("Data", null);
        reply.put("ErrorMessage", message);
        return reply;
    }
}
