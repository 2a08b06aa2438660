package com.lanralor;

import android.app.Application;

import com.lanralor.plugin.GDActivity;
import com.lanralor.plugin.GDGooglePay;
import com.lanralor.plugin.GDPayCallback;
import com.lanralor.plugin.GDQueryInventoryCallback;
import com.lanralor.server.GDServerInfo;
import com.lanralor.server.log.GDLog;
import com.lanralor.tool.OnGDToolCallback;
import com.lanralor.unity.GDBindCallback;
import com.lanralor.unity.GDLoginCallback;
import com.unity3d.player.UnityHost;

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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import usercenter.UserCenterServer;

/**
 * Starts the program as the Unity host does: the user-center stand-in on GoodParam's port, the
 * Application Robolectric creates from the manifest, GDSplash and the GDActivity it starts
 * (UnityHost.launch). What the game receives is read from UnityPlayer.UnitySendMessage's output.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {

    protected Application app;
    protected ActivityController<GDActivity> game;
    protected GDActivity activity;
    protected UserCenterServer server;

    /**
     * This holds everything the program prints to System.out; printed() rescans it on each call.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private PrintStream savedOut;

    @Before
    public void startGame() throws Exception {
        savedOut = System.out;
        // Autoflush makes each line visible to printed() as soon as it is written.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        // As in a new process, the singletons of the previous test (its activity, database and
        // billing client) are forgotten.
        ReflectionHelpers.setStaticField(GDGooglePay.class, "_instance", null);
        ReflectionHelpers.setStaticField(GDLog.class, "_Instance", null);
        app = RuntimeEnvironment.getApplication();
        // The port comes from GDServerInfo.serverIP, so that URL needs an explicit port;
        // URI.getPort gives -1 without one.
        server = UserCenterServer.start(URI.create(GDServerInfo.serverIP).getPort());
        // The server has to be up before launch, because start already calls getParams.
        game = UnityHost.launch(app);
        activity = game.get();
    }

    @After
    public void stopGame() {
        // A test may already have destroyed the activity, and it must not be destroyed twice.
        if (activity != null && !activity.isDestroyed()) {
            game.pause().stop().destroy();
        }
        if (server != null) {
            server.stop();
        }
        // System.out is restored first, so the captured text is written to the real output.
        System.setOut(savedOut);
        savedOut.print(printed.toString(StandardCharsets.UTF_8));
    }

    /** Lines printed so far that start with the prefix, the prefix cut off. */
    protected List<String> printed(String prefix) {
        List<String> lines = new ArrayList<>();
        // Lines are split on "\n" only, and the result covers everything printed since startGame.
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
        // Every line with this prefix must be a JSON object, or the JSONObject constructor throws.
        for (String line : printed("unity Main.GoodSDKtoGameMessage ")) {
            messages.add(new JSONObject(line));
        }
        return messages;
    }

    /** The last SDK message the game has received. */
    protected JSONObject lastGameMessage() throws Exception {
        List<JSONObject> messages = gameMessages();
        // This is null when the game has received nothing.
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

    /** Runs the main looper until the replies that background requests post to it are in. */
    protected static void settle() throws InterruptedException {
        UnityHost.settle();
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
                // A payload that is not JSON fails the test inside the callback instead of later
                // at an assertion.
                throw new AssertionError("callback got no JSON: " + data, e);
            }
        }

        public JSONObject last() {
            return results.isEmpty() ? null : results.get(results.size() - 1);
        }
    }
}
