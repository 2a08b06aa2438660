// Stand-in for the game's user-center server: answers the plugin's POSTs on 127.0.0.1 from the
// posted JSON and its in-memory users, binds, orders and logs, and prints each request.
package usercenter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class UserCenterServer {

    private static final String BASE = "/usercenter";

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final SecureRandom random = new SecureRandom();

    private final Map<String, String> thirdIdToUser = new HashMap<>();
    private final Map<String, String> usernames = new HashMap<>();
    private final Map<String, String> terminalToUser = new HashMap<>();
    private final Map<String, Integer> binds = new HashMap<>();
    private final Map<String, JSONObject> orders = new HashMap<>();
    private final List<JSONObject> logs = new ArrayList<>();
    private int nextUserId = 10001;
    private int nextOrderNo = 1;

    /** An answer the client cannot read as JSON: it then reports a connection failure. */
    private static class HttpError extends Exception {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private UserCenterServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
    }

    /** Starts the server; port 0 takes any free port. */
    public static UserCenterServer start(int port) {
        try {
            UserCenterServer s = new UserCenterServer(port);
            s.server.start();
            return s;
        } catch (IOException e) {
            throw new RuntimeException("user center cannot listen on port " + port, e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String request = "";
        String answer;
        int status = 200;
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                throw new HttpError(405, "POST only");
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> form = parseForm(body);
            String notifyPath = BASE + "/notify.do";
            request = form.getOrDefault(notifyPath.equals(path) ? "notifyData" : "data", "");
            JSONObject req;
            try {
                req = new JSONObject(request);
            } catch (JSONException e) {
                req = new JSONObject();
            }
            if (request.isEmpty()) {
                request = "{}";
            }
            answer = answer(path, parseForm(exchange.getRequestURI().getRawQuery()), req);
        } catch (HttpError e) {
            status = e.status;
            answer = e.getMessage();
        }

        System.out.println("server " + path + " " + request + " -> "
                + (status == 200 ? answer : "HTTP " + status + " " + answer));
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type",
                status == 200 ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parseForm(String text) throws HttpError {
        Map<String, String> form = new HashMap<>();
        if (text == null || text.isEmpty()) {
            return form;
        }
        try {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                form.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                        URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        } catch (IllegalArgumentException e) {
            throw new HttpError(400, "bad form body");
        }
        return form;
    }

    private synchronized String answer(String path, Map<String, String> query, JSONObject req)
            throws HttpError {
        try {
            switch (path) {
                case BASE + "/comm/getParams.do":
                    return getParams(req);
                case BASE + "/chargeManager.do":
                    return charge(req);
                case BASE + "/notify.do":
                    return notify(query.get("orderNo"), req);
                case BASE + "/login.do":
                    return login(req);
                case BASE + "/logger.do":
                    return logger(req);
                case BASE + "/cpAddIdfa.do":
                    return addIdfa(req);
                default:
                    throw new HttpError(404, "no such path");
            }
        } catch (JSONException e) {
            throw new HttpError(400, e.getMessage());
        }
    }

    private String getParams(JSONObject req) throws JSONException {
        String missing = missing(req, "gameId");
        if (missing != null) {
            return fail("result", missing);
        }
        JSONObject data = new JSONObject().put("notifyurl", notifyUrl());
        return json(new JSONObject().put("result", 0).put("data", json(data)));
    }

    private String charge(JSONObject req) throws JSONException {
        String missing = missing(req, "act", "actorid", "money", "param");
        if (missing != null) {
            return fail("result", missing);
        }
        if (!"1002".equals(req.getString("act"))) {
            return fail("result", "unknown act " + req.getString("act"));
        }
        // param is the product id itself or JSON text holding it.
        String param = req.getString("param");
        String productId = param;
        try {
            productId = new JSONObject(param).optString("productId", param);
        } catch (JSONException e) {
            // plain product id
        }
        String orderNo = String.valueOf(nextOrderNo++);
        orders.put(orderNo, new JSONObject()
                .put("orderNo", orderNo)
                .put("actorid", req.getString("actorid"))
                .put("money", req.getString("money"))
                .put("productId", productId)
                .put("paid", false));
        JSONObject callBack = new JSONObject().put("callBack", notifyUrl() + "?orderNo=" + orderNo);
        return json(new JSONObject().put("result", 0).put("orderNo", orderNo)
                .put("param", json(callBack)));
    }

    private String notify(String orderNo, JSONObject req) throws JSONException {
        String missing = missing(req, "signdata", "signature");
        if (missing != null) {
            return fail("code", missing);
        }
        JSONObject purchase;
        try {
            purchase = new JSONObject(req.getString("signdata"));
        } catch (JSONException e) {
            return json(new JSONObject().put("code", 1).put("message", "signdata is not JSON"));
        }
        if (purchase.optString("purchaseToken").isEmpty()) {
            return fail("code", "purchaseToken");
        }
        JSONObject order = orderNo == null ? null : orders.get(orderNo);
        if (order != null) {
            order.put("paid", true).put("purchaseToken", purchase.getString("purchaseToken"));
        }
        return json(new JSONObject().put("code", 0));
    }

    private String login(JSONObject req) throws JSONException, HttpError {
        String act = req.optString("act");
        switch (act) {
            case "1012": {
                String terminalId = require(req, "terminalId");
                String userId = terminalToUser.get(terminalId);
                int isBind = userId != null && binds.containsKey(userId) ? 1 : 0;
                return json(new JSONObject().put("result", 0).put("terminalId", terminalId)
                        .put("isBind", isBind));
            }
            case "1000": {
                String missing = missing(req, "gameId");
                return missing != null ? fail("result", missing) : json(new JSONObject().put("result", 0));
            }
            case "1010": {
                String thirdId = require(req, "thirdId");
                String userId = thirdIdToUser.get(thirdId);
                if (userId == null) {
                    userId = String.valueOf(nextUserId++);
                    thirdIdToUser.put(thirdId, userId);
                    String nickName = req.optString("nickName");
                    usernames.put(userId, nickName.isEmpty() ? "user" + userId : nickName);
                }
                String terminalId = req.optString("terminalId");
                if (!terminalId.isEmpty()) {
                    terminalToUser.put(terminalId, userId);
                }
                Integer bindType = binds.get(userId);
                JSONObject message = new JSONObject()
                        .put("userId", userId)
                        .put("username", usernames.get(userId))
                        .put("isBindAccount", bindType != null ? 1 : 0)
                        .put("bindAccountType", bindType != null ? bindType : 0);
                return json(new JSONObject().put("result", 0).put("token", token())
                        .put("message", json(message)));
            }
            case "1011": {
                String missing = missing(req, "userId", "bindAccountType");
                if (missing != null) {
                    return fail("result", missing);
                }
                String userId = req.getString("userId");
                if (!usernames.containsKey(userId)) {
                    return json(new JSONObject().put("result", 1).put("message", "unknown user"));
                }
                int bindType = req.optInt("bindAccountType", -1);
                if (bindType < 0) {
                    return json(new JSONObject().put("result", 1).put("message", "bad bindAccountType"));
                }
                binds.put(userId, bindType);
                JSONObject data = new JSONObject().put("bindAccountType", bindType);
                return json(new JSONObject().put("result", 0).put("message", "bind success")
                        .put("data", json(data)));
            }
            default:
                throw new HttpError(400, "unknown act " + act);
        }
    }

    private String logger(JSONObject req) throws JSONException {
        if (missing(req, "guid") != null) {
            return json(new JSONObject().put("code", 1));
        }
        logs.add(new JSONObject().put("guid", req.getString("guid"))
                .put("gameLog", req.optString("gameLog")));
        return json(new JSONObject().put("code", 0).put("guid", req.getString("guid")));
    }

    private String addIdfa(JSONObject req) throws JSONException {
        String missing = missing(req, "idfaInfor");
        if (missing != null) {
            return fail("result", missing);
        }
        logs.add(new JSONObject().put("idfaInfor", req.getString("idfaInfor")));
        return json(new JSONObject().put("result", 0));
    }

    private String notifyUrl() {
        return "http://127.0.0.1:" + port() + BASE + "/notify.do";
    }

    private String token() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /** The first of the fields that is absent or empty, or null when all are there. */
    private static String missing(JSONObject req, String... fields) {
        for (String field : fields) {
            if (req.optString(field).isEmpty()) {
                return field;
            }
        }
        return null;
    }

    private static String require(JSONObject req, String field) throws HttpError {
        if (missing(req, field) != null) {
            throw new HttpError(400, "missing " + field);
        }
        return req.optString(field);
    }

    private static String fail(String key, String missingField) throws JSONException {
        return json(new JSONObject().put(key, 1).put("message", "missing " + missingField));
    }

    /** org.json escapes every '/'; unescaping keeps URLs readable and the JSON the same. */
    private static String json(JSONObject o) {
        return o.toString().replace("\\/", "/");
    }
}
