/*
 * Exercises GDPluginChannel's static and instance entry points against the test server, against a
 * closed port and against a hand-made HTTP server. Each helper sends one request and calls
 * settle() before reading the recorder's last result. Results are compared with the messages sent
 * to the game. Successes report status "0" with the method's type id. Rejected, unreachable and
 * unreadable answers report status "1", and toast counts are checked for the rejected and
 * unreadable cases.
 */
package com.lanralor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanralor.base.utils.GDPluginService;
import com.lanralor.plugin.GDPluginChannel;
import com.lanralor.server.GDPluginChannelBase;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Third-party login; account bind and guest-bind query. */
public class AccountTest extends GameTestBase {

    /**
     * Fetches the type id the registry gives GDPluginChannel's method, so the assertions do not
     * depend on the configured id values.
     */
    private static String id(String method) {
        return GDPluginService.getPluginMethodID("GDPluginChannel", method);
    }

    private JSONObject login(String thirdId, String terminalId) throws Exception {
        Recorder recorder = new Recorder();
        GDPluginChannel.postClientLoginParameWithCallback("{\"thirdId\":\"" + thirdId + "\",\"nickName\":\"Ann\","
                + "\"terminalId\":\"" + terminalId + "\"}", recorder);
        settle();
        return recorder.last();
    }

    private JSONObject isBindGuest(String terminalId) throws Exception {
        Recorder recorder = new Recorder();
        GDPluginChannel.postClientIsBindGuestWithCallback(terminalId, recorder);
        settle();
        return recorder.last();
    }

    private JSONObject bind(String userId) throws Exception {
        Recorder recorder = new Recorder();
        GDPluginChannel.postClientBindParameWithCallback("{\"userId\":\"" + userId + "\",\"bindAccountType\":2}",
                recorder);
        settle();
        return recorder.last();
    }

    /**
     * Points the channel's later requests at a local port by setting only serverIP through
     * configSDK.
     */
    private static void pointServerAt(int port) {
        GDPluginChannel.configSDK("{\"serverIP\":\"http://127.0.0.1:" + port + "\"}");
    }

    @Test
    public void staticLoginReportsTheServerUserToCallbackAndGame() throws Exception {
        JSONObject result = login("google-1", "term-1");

        assertEquals("0", result.getString("status"));
        assertEquals(id("login"), result.getString("type"));
        assertEquals(32, result.getString("token").length());
        assertFalse(result.getString("userId").isEmpty());
        assertEquals("Ann", result.getString("username"));
        assertTrue(result.has("macAddress"));
        assertEquals(0, result.getInt("isBindAccount"));
        assertEquals(0, result.getInt("bindAccountType"));
        // The callback result and the game message must be the same JSON text.
        assertEquals(result.toString(), lastGameMessage().toString());
    }

    @Test
    public void instanceLoginFormsReportToGameAndCallback() throws Exception {
        GDPluginChannelBase.instance.postClientLoginParame(new JSONObject("{\"thirdId\":\"fb-1\",\"nickName\":\"Bo\"}"));
        settle();
        JSONObject game = lastGameMessage();
        assertEquals("0", game.getString("status"));
        assertEquals(id("login"), game.getString("type"));
        assertEquals("Bo", game.getString("username"));
        assertTrue(game.has("token") && game.has("userId") && game.has("macAddress"));

        Recorder recorder = new Recorder();
        GDPluginChannelBase.instance.postClientLoginParameWithCallback(new JSONObject("{\"thirdId\":\"fb-1\"}"), recorder);
        settle();
        assertEquals("0", recorder.last().getString("status"));
        assertEquals(game.getString("userId"), recorder.last().getString("userId")); // same third account
        assertEquals(recorder.last().toString(), lastGameMessage().toString());
    }

    @Test
    public void rejectedLoginReportsStatusOneAndATip() throws Exception {
        Recorder viaStatic = new Recorder();
        GDPluginChannel.postClientLoginParameWithCallback("{\"nickName\":\"Ann\"}", viaStatic); // no thirdId: HTTP 400
        settle();
        Recorder viaInstance = new Recorder();
        GDPluginChannelBase.instance.postClientLoginParameWithCallback(new JSONObject(), viaInstance);
        settle();

        assertEquals("1", viaStatic.last().getString("status"));
        assertEquals(id("login"), viaStatic.last().getString("type"));
        assertEquals("1", viaInstance.last().getString("status"));
        List<JSONObject> game = gameMessages();
        // The static and instance rejections each send exactly one status-1 message to the game
        // and show one toast.
        assertEquals(2, game.size());
        assertEquals("1", game.get(0).getString("status"));
        assertEquals("1", game.get(1).getString("status"));
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void bindAfterLoginReportsServerResultAndFlipsGuestQuery() throws Exception {
        // Before any bind, the guest query for this terminal answers isBind 0.
        JSONObject before = isBindGuest("term-7");
        assertEquals("0", before.getString("status"));
        assertEquals(0, before.getJSONObject("response").getInt("isBind"));

        String userId = login("google-7", "term-7").getString("userId");
        JSONObject bound = bind(userId);
        assertEquals("0", bound.getString("status"));
        // A bind result carries the bindPhone type id, not the login id, and echoes the requested
        // bindAccountType.
        assertEquals(id("bindPhone"), bound.getString("type"));
        assertEquals("bind success", bound.getString("message"));
        assertEquals(2, bound.getInt("bindAccountType"));
        assertEquals(bound.toString(), lastGameMessage().toString());

        JSONObject after = isBindGuest("term-7");
        assertEquals("0", after.getString("status"));
        assertEquals("term-7", after.getJSONObject("response").getString("terminalId"));
        assertEquals(1, after.getJSONObject("response").getInt("isBind"));
        // Logging in again with the same third id now reports the account as bound.
        assertEquals(1, login("google-7", "term-7").getInt("isBindAccount"));

        Recorder viaInstance = new Recorder();
        GDPluginChannelBase.instance.postClientBindParameWithCallback(
                new JSONObject("{\"userId\":\"" + userId + "\",\"bindAccountType\":3}"), viaInstance);
        settle();
        // Status is read with getInt here, which accepts either a number or a numeric string.
        assertEquals(0, viaInstance.last().getInt("status"));
        assertEquals("bind success", viaInstance.last().getString("message"));
        assertEquals(viaInstance.last().toString(), lastGameMessage().toString());
    }

    @Test
    public void bindOfUnknownUserCarriesTheServerResult() throws Exception {
        JSONObject result = bind("99999");

        assertEquals("1", result.getString("status"));
        assertEquals("unknown user", result.getString("message"));
        // A failed bind carries the server's message but no bindAccountType.
        assertFalse(result.has("bindAccountType"));
    }

    @Test
    public void unreachableServerReportsStatusOneForBindAndQuery() throws Exception {
        int closed;
        // Opening and closing a socket on port 0 yields a local port with nothing listening, so
        // requests to it fail to connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        pointServerAt(closed);

        JSONObject bound = bind("10001");
        assertEquals("1", bound.getString("status"));
        assertEquals(id("bindPhone"), bound.getString("type"));
        assertEquals("1", lastGameMessage().getString("status"));
        JSONObject query = isBindGuest("term-1");
        assertEquals("1", query.getString("status"));
        // The failed query also carries a non-empty errorMsg.
        assertFalse(query.getString("errorMsg").isEmpty());
    }

    @Test
    public void unreadableAnswersReportStatusOne() throws Exception {
        // A one-element array lets the handler lambda read an answer that the test changes later.
        // Every path gets a 200 with this body.
        String[] answer = {"oops"};
        HttpServer odd = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        odd.createContext("/", exchange -> {
            byte[] body = answer[0].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        odd.start();
        try {
            pointServerAt(odd.getAddress().getPort());
            Recorder query = new Recorder();
            GDPluginChannel.postClientIsBindGuestWithCallback("term-1", query);
            settle();
            // A 200 answer that is not JSON still yields status 1 and one toast.
            assertEquals("1", query.last().getString("status"));
            assertEquals(1, ShadowToast.shownToastCount());

            answer[0] = "{\"result\":0,\"token\":\"t-1\",\"message\":\"{}\"}"; // a success without the user
            Recorder viaStatic = new Recorder();
            GDPluginChannel.postClientLoginParameWithCallback("{\"thirdId\":\"g-1\"}", viaStatic);
            settle();
            Recorder viaInstance = new Recorder();
            GDPluginChannelBase.instance.postClientLoginParameWithCallback(new JSONObject("{\"thirdId\":\"g-1\"}"),
                    viaInstance);
            settle();
            assertEquals("1", viaStatic.last().getString("status"));
            assertEquals("1", viaInstance.last().getString("status"));
            assertEquals(2, gameMessages().size());
        } finally {
            // The hand-made server is stopped even when an assertion fails.
            odd.stop(0);
        }
    }
}
