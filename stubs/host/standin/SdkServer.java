/*
 * Stand-in for the SDK's sign-in, billing and report server, which can't be had: a small HTTP
 * server on loopback with its accounts in memory. Each call takes a JSON object and answers
 * {"code", "msg", "data"}. Billing answers unpaid; only a test's own setBillingPaid(true) makes
 * it pay.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

public class SdkServer {
    /** What the server has received, call name first: role reports, contacts, ad reports, orders. */
    public final List<String> received = new CopyOnWriteArrayList<>();
    public final String vkAppId = "vk-51234";

    private final HttpServer http;
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, String> deviceAccounts = new HashMap<>();
    private final Map<String, Account> sessions = new HashMap<>();
    private volatile boolean billingPaid;
    private int nextUserId = 10001;

    private static class Account {
        String name, password, email = "";
        int userId;
    }

    public SdkServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void setBillingPaid(boolean paid) {
        billingPaid = paid;
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String call = exchange.getRequestURI().getPath().substring(1);
        byte[] out;
        String type = "application/json; charset=utf-8";
        try {
            if (call.equals("ad.png")) {
                out = adImage();
                type = "image/png";
            } else {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                JSONObject answer;
                synchronized (this) {
                    answer = answer(call, new JSONObject(body.isEmpty() ? "{}" : body));
                }
                out = answer.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            out = ("{\"code\":500,\"msg\":\"" + e.getClass().getSimpleName() + "\"}").getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private JSONObject answer(String call, JSONObject in) throws Exception {
        JSONObject data = new JSONObject();
        switch (call) {
            case "init":
                data.put("l", new JSONObject().put("a", vkAppId));
                data.put("adUrl", url() + "/ad.png").put("adKey", "ad-1");
                return ok(data);
            case "guest": {
                String device = in.optString("deviceId", "");
                Account account = device.isEmpty() ? null : accounts.get(deviceAccounts.get(device));
                if (account == null) {
                    account = new Account();
                    account.userId = nextUserId++;
                    account.name = "guest" + account.userId;
                    account.password = UUID.randomUUID().toString().substring(0, 8);
                    accounts.put(account.name, account);
                    if (!device.isEmpty()) {
                        deviceAccounts.put(device, account.name);
                    }
                }
                return ok(data.put("account", account.name).put("password", account.password));
            }
            case "login": {
                Account account = accounts.get(in.optString("account"));
                if (account == null) {
                    return error(1001, "Account does not exist");
                }
                if (!account.password.equals(in.optString("password"))) {
                    return error(1002, "Wrong password");
                }
                String token = UUID.randomUUID().toString().replace("-", "");
                sessions.put(token, account);
                return ok(data.put("userId", String.valueOf(account.userId)).put("token", token)
                        .put("timestamp", String.valueOf(System.currentTimeMillis() / 1000)).put("email", account.email));
            }
            case "bindEmail": {
                Account account = sessions.get(in.optString("token"));
                if (account == null || !account.name.equals(in.optString("account"))) {
                    return error(1003, "Not logged in");
                }
                String email = in.optString("email");
                for (Account other : accounts.values()) {
                    if (other != account && email.equalsIgnoreCase(other.email)) {
                        return error(1004, "Email already bound to another account");
                    }
                }
                account.email = email;
                return ok(data);
            }
            case "modifyPassword": {
                Account account = null;
                String name = in.optString("account");
                for (Account a : accounts.values()) {
                    if (in.optBoolean("byEmail") ? name.equalsIgnoreCase(a.email) && !a.email.isEmpty() : name.equals(a.name)) {
                        account = a;
                    }
                }
                if (account == null) {
                    return error(1001, "Account does not exist");
                }
                if (!account.password.equals(in.optString("oldPassword"))) {
                    return error(1002, "Wrong password");
                }
                account.password = in.optString("newPassword");
                return ok(data);
            }
            case "role":
            case "pay":
                if (!sessions.containsKey(in.optString("token"))) {
                    return error(1003, "Not logged in");
                }
                received.add(call + " " + in);
                if (call.equals("pay") && !billingPaid) {
                    return error(2001, "Payment not completed");
                }
                return ok(data);
            case "contact":
                if (in.optString("contactType").isEmpty() || in.optString("conId").isEmpty()) {
                    return error(1005, "Contact type and contact are required");
                }
                received.add(call + " " + in);
                return ok(data);
            case "adReport":
            case "preload":
                received.add(call + " " + in);
                return ok(data);
            default:
                return error(404, "Unknown call " + call);
        }
    }

    private static JSONObject ok(JSONObject data) throws Exception {
        return new JSONObject().put("code", 0).put("msg", "OK").put("data", data);
    }

    private static JSONObject error(int code, String msg) throws Exception {
        return new JSONObject().put("code", code).put("msg", msg);
    }

    /** The ad: one solid blue square. */
    private static byte[] adImage() throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                image.setRGB(x, y, 0x2060c0);
            }
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bos);
        return bos.toByteArray();
    }
}
