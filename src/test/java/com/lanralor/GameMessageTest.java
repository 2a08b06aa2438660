/*
 * Sends JSON messages to the SDK addressed by the numeric ids that GDPluginService assigns to
 * GDPluginChannel's methods. The answers are read from the Unity messages printed for the game.
 * Replies are compared with values loaded straight from the channel.properties and
 * GoodParam.properties assets, so the tests follow whatever those files hold. The tests also cover
 * configSDK overrides and the notices the SDK sends unasked through GDPluginChannelBase.instance.
 */
package com.lanralor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanralor.base.utils.GDPluginService;
import com.lanralor.plugin.GDActivity;
import com.lanralor.plugin.GDPluginChannel;
import com.lanralor.server.GDPluginChannelBase;

import java.io.InputStream;
import java.net.ServerSocket;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.Test;

/** Game messages to plugins; SDK settings (configSDK) and notices to the game. */
public class GameMessageTest extends GameTestBase {

    /**
     * Resolves a GDPluginChannel method name to its message type id, so that no test hardcodes
     * ids.
     */
    private static String id(String method) {
        return GDPluginService.getPluginMethodID("GDPluginChannel", method);
    }

    private Properties asset(String name) throws Exception {
        Properties properties = new Properties();
        // Loads the asset as a Properties file; try-with-resources closes the stream once it has
        // been read.
        try (InputStream in = app.getAssets().open(name)) {
            properties.load(in);
        }
        return properties;
    }

    /**
     * Returns the last message the game received after settling, or null if no message arrived.
     */
    private JSONObject getUserInfo() throws Exception {
        GDActivity.GameSendMessageToSDK("{\"type\":\"" + id("handleUserInfo") + "\",\"action\":\"get\"}");
        settle();
        return lastGameMessage();
    }

    @Test
    public void handleUserInfoGetRepliesWithIdsFromAssets() throws Exception {
        Properties channel = asset("channel.properties");
        JSONObject reply = getUserInfo();

        assertEquals(id("handleUserInfo"), reply.getString("type"));
        assertEquals("get", reply.getString("action"));
        // platID from channel.properties comes back as platformId, and GameId from
        // GoodParam.properties as gameId.
        assertEquals(channel.getProperty("platID"), reply.getString("platformId"));
        assertEquals(asset("GoodParam.properties").getProperty("GameId"), reply.getString("gameId"));
        assertEquals(channel.getProperty("Channel"), reply.getString("channel"));
        assertEquals(channel.getProperty("childChannel"), reply.getString("childChannel"));
    }

    @Test
    public void getDeviceInfoRepliesWithType1007() throws Exception {
        Properties channel = asset("channel.properties");
        GDActivity.GameSendMessageToSDK("{\"type\":\"" + id("getDeviceInfo") + "\"}");
        settle();

        JSONObject reply = lastGameMessage();
        // The reply carries its own fixed type 1007, not getDeviceInfo's id, and gives the channel
        // numbers as ints.
        assertEquals(1007, reply.getInt("type"));
        assertEquals(Integer.parseInt(channel.getProperty("Channel")), reply.getInt("channel"));
        assertEquals(Integer.parseInt(channel.getProperty("childChannel")), reply.getInt("subchannel"));
        // The IP depends on the host, so the test checks only that it is present.
        assertTrue(reply.has("ip"));
        assertEquals(Locale.getDefault().getLanguage(), reply.getString("language"));
        assertEquals(app.getPackageName(), reply.getString("bundleId"));
    }

    @Test
    public void messagesWithoutAPluginMethodAreDropped() throws Exception {
        // Four ways a message can fail to reach a plugin method; none of them may send any reply
        // to the game.
        GDActivity.GameSendMessageToSDK("{\"type\":\"9999\",\"action\":\"get\"}"); // unknown id
        GDActivity.GameSendMessageToSDK("{\"type\":\"" + id("bindPhone") + "\"}"); // id, no such method
        // The closing brace is missing, so this string does not parse as JSON.
        GDActivity.GameSendMessageToSDK("{\"action\":\"get\""); // bad JSON
        GDActivity.GameSendMessageToSDK("{\"action\":\"get\"}"); // no type
        settle();

        assertTrue(gameMessages().isEmpty());
    }

    @Test
    public void configSdkOverridesServerAndGameIdAndKeepsThemOnBadJson() throws Exception {
        int closed;
        // Binding to port 0 picks a free port, and closing the socket leaves that port with
        // nothing listening.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        GDPluginChannel.configSDK("{\"serverIP\":\"http://127.0.0.1:" + closed + "\",\"gameId\":\"2042\"}");
        // Truncated JSON must leave the previous settings in place, so gameId stays 2042.
        GDPluginChannel.configSDK("{\"gameId\":");

        assertEquals("2042", getUserInfo().getString("gameId"));
        Recorder recorder = new Recorder();
        GDPluginChannel.postClientIsBindGuestWithCallback("term-1", recorder);
        settle();
        // Status 1 is the failure answer from the request sent to the closed port.
        assertEquals("1", recorder.last().getString("status")); // the request went to the closed port
        // The overridden serverIP took effect, so the server printed nothing after start.
        assertEquals(1, printed("server ").size()); // only the start's getParams reached the server
    }

    @Test
    public void sdkNoticesReachTheGameWithTheirMethodIds() throws Exception {
        // Each notice reaches the game with its method's id as the type and the given string as
        // its status.
        GDPluginChannelBase.instance.sdkLogout();
        GDPluginChannelBase.instance.sdkLoginSDKResult("0");
        GDPluginChannelBase.instance.sdkExit("1");

        List<JSONObject> messages = gameMessages();
        assertEquals(3, messages.size());
        assertEquals(id("logout"), messages.get(0).getString("type"));
        assertEquals("0", messages.get(0).getString("status"));
        assertEquals(id("loginSDKResult"), messages.get(1).getString("type"));
        assertEquals("0", messages.get(1).getString("status"));
        assertEquals(id("exit"), messages.get(2).getString("type"));
        assertEquals("1", messages.get(2).getString("status"));
    }
}
