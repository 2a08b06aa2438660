package com.lanralor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.lanralor.plugin.GDActivity;
import com.lanralor.plugin.GDPayCallback;
import com.lanralor.plugin.GDQueryInventoryCallback;
import com.lanralor.plugin.GDSplash;
import com.lanralor.server.GDServerInfo;
import com.lanralor.tool.OnGDToolCallback;
import com.lanralor.unity.GDBindCallback;
import com.lanralor.unity.GDLoginCallback;
import com.snail.antifake.jni.EmulatorCheckService;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import usercenter.UserCenterServer;

/**
 * Starts the program as the Unity host does: the user-center stand-in on GoodParam's port, the
 * Application Robolectric creates from the manifest, GDSplash and the GDActivity it starts. What
 * the game receives is read from UnityPlayer.UnitySendMessage's output.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {

    protected Application app;
    protected ActivityController<GDActivity> game;
    protected GDActivity activity;
    protected UserCenterServer server;

    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private PrintStream savedOut;

    @Before
    public void startGame() throws Exception {
        savedOut = System.out;
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        app = RuntimeEnvironment.getApplication();
        server = UserCenterServer.start(URI.create(GDServerInfo.serverIP).getPort());
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, EmulatorCheckService.class),
                Robolectric.setupService(EmulatorCheckService.class).onBind(new Intent()));
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, GDSplash.class.getName());
        GDSplash splash = Robolectric.buildActivity(GDSplash.class, launch).setup().get();
        game = Robolectric.buildActivity(GDActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
        activity = game.get();
        settle();
    }

    @After
    public void stopGame() {
        if (activity != null && !activity.isDestroyed()) {
            game.pause().stop().destroy();
        }
        if (server != null) {
            server.stop();
        }
        System.setOut(savedOut);
        savedOut.print(printed.toString(StandardCharsets.UTF_8));
    }

    /** Lines printed so far that start with the prefix, the prefix cut off. */
    protected List<String> printed(String prefix) {
        List<String> lines = new ArrayList<>();
        for (String line : printed.toString(StandardCharsets.UTF_8).split("\n")) {
            if (line.startsWith(prefix)) {
                lines.add(line.substring(prefix.length()));
            }
        }
        return lines;
    }

    /** The SDK messages the game has received. */
    protected List<JSONObject> gameMessages() throws Exception {
        List<JSONObject> messages = new ArrayList<>();
        for (String line : printed("unity Main.GoodSDKtoGameMessage ")) {
            messages.add(new JSONObject(line));
        }
        return messages;
    }

    /** The last SDK message the game has received. */
    protected JSONObject lastGameMessage() throws Exception {
        List<JSONObject> messages = gameMessages();
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    /** The tool messages ("function"/"status") the game has received. */
    protected List<JSONObject> toolMessages() throws Exception {
        List<JSONObject> messages = new ArrayList<>();
        for (String line : printed("unity Main.UnityTooltoGameMessage ")) {
            messages.add(new JSONObject(line));
        }
        return messages;
    }

    /**
     * Runs the main looper until nothing has arrived on it for a while: background requests
     * post their results there. At most ten seconds.
     */
    protected static void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        int quiet = 0;
        while (quiet < 6 && System.currentTimeMillis() < end) {
            boolean idle = shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            quiet = idle ? quiet + 1 : 0;
            Thread.sleep(40);
        }
    }

    /** Every callback type the game hands in, recording what it receives. */
    protected static class Recorder implements OnGDToolCallback, GDLoginCallback, GDBindCallback, GDPayCallback,
            GDQueryInventoryCallback {
        public final List<JSONObject> results = new ArrayList<>();

        @Override
        public void onCallback(String data) {
            try {
                results.add(new JSONObject(data));
            } catch (Exception e) {
                throw new AssertionError("callback got no JSON: " + data, e);
            }
        }

        public JSONObject last() {
            return results.isEmpty() ? null : results.get(results.size() - 1);
        }
    }
}
