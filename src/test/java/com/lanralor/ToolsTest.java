/*
 * Exercises GDToolUtils and neighbouring plugin entry points against the running GDActivity under
 * Robolectric: each test calls a tool, then checks what Android recorded, such as dialogs shown,
 * intents started, broadcasts sent, files written or callback replies. The tests use activity,
 * app, settle(), printed() and Recorder from GameTestBase. settle() follows each asynchronous step
 * so that posted work and HTTP replies are handled before the assertions run. The HTTP test
 * changes GDHttpClient's static loading flag and dialog, and restores both in a finally block so
 * that later tests see the defaults.
 */
package com.lanralor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.lanralor.core.http.GDHttpCallBack;
import com.lanralor.core.http.GDHttpClient;
import com.lanralor.googlepay.GDGooglePayTools;
import com.lanralor.plugin.IActivityControlListener;
import com.lanralor.server.GDServerInfo;
import com.lanralor.tool.GDGetDeviceInfo;
import com.lanralor.tool.GDToolUtils;
import com.ralledor.countrycode.AcquireCountryCode;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Loading dialogs, device info, apps and links, clipboard, files, emulator check, input. */
public class ToolsTest extends GameTestBase {

    /**
     * Base64 image bytes that serve as valid input for the gallery save; the test turns them into
     * raw bytes with Android's Base64 before saving.
     */
    private static final String PNG_1X1 =
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";

    /**
     * True only when the dialog is on screen and the first child of its content view is a
     * ProgressBar, so a plain dialog showing other content fails the check.
     */
    private static boolean showsProgressBar(Dialog dialog) {
        ViewGroup content = dialog.findViewById(android.R.id.content);
        return dialog.isShowing() && content.getChildAt(0) instanceof ProgressBar;
    }

    @Test
    public void loadingDialogShowsAndHides() throws Exception {
        // With argument 0 the dialog stays up until hideLoading is called, as the next assertions
        // check.
        GDToolUtils.showLoading(0);
        settle();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(showsProgressBar(loading));
        GDToolUtils.hideLoading();
        settle();
        assertFalse(loading.isShowing());

        // With argument 1 the dialog closes by itself: after a 1.3 s sleep and a settle it is
        // gone, so the value acts as a timeout in seconds, with 0.3 s of margin.
        GDToolUtils.showLoading(1);
        settle();
        Dialog timed = ShadowDialog.getLatestDialog();
        // Each call builds a new Dialog rather than reshowing the one that was hidden.
        assertTrue(timed != loading && timed.isShowing());
        Thread.sleep(1300);
        settle();
        assertFalse(timed.isShowing());
    }

    /** Records what a request's callback is told, as "success <json>" or "failure <message>". */
    private static class HttpReplies implements GDHttpCallBack {
        /**
         * Kept in arrival order, so a test can check both how many replies came and what they
         * said.
         */
        final List<String> replies = new ArrayList<>();

        @Override
        public void onSuccess(JSONObject content) {
            replies.add("success " + content);
        }

        @Override
        public void onFailure(String message) {
            replies.add("failure " + message);
        }
    }

    @Test
    public void requestShowsProgressDialogUntilTheReply() throws Exception {
        // GDHttpClient reads this static switch on every request, which is why it is reset in
        // finally even when an assertion fails.
        GDHttpClient.isLoadingIconEnabled = true;
        try {
            // A second round checks that the progress dialog appears again after the first reply
            // has closed it.
            for (int request = 0; request < 2; request++) {
                HttpReplies replies = new HttpReplies();
                GDGooglePayTools.getCallBackParams(activity, replies);
                // Read right after the call and before settle(), while the request is still
                // pending and the dialog should be visible.
                Dialog progress = GDHttpClient.progressDialog;
                assertTrue(showsProgressBar(progress));
                settle();
                assertEquals(1, replies.replies.size());
                assertFalse(progress.isShowing());
            }

            HttpReplies noUrl = new HttpReplies();
            // An empty URL fails with a single callback and no network round trip, yet the loading
            // dialog must still end up hidden.
            new GDHttpClient().Ok("data={}", "", activity, noUrl);
            settle();
            assertEquals(Arrays.asList("failure 网址为空"), noUrl.replies);
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            GDHttpClient.isLoadingIconEnabled = false;
            GDHttpClient.progressDialog = null;
        }
    }

    @Test
    public void requestBodiesAreFormEncodedWhateverTheParameters() throws Exception {
        String url = GDServerInfo.serverIP + "/usercenter/comm/getParams.do";
        HashMap<String, Object> params = new HashMap<>();
        // The ampersand, space and accented letter test the form encoding: the server must decode
        // the exact JSON, where a raw & would split the value.
        params.put("data", "{\"gameId\":\"10&21 é\"}");
        HttpReplies encoded = new HttpReplies();
        new GDHttpClient().Ok(params, url, activity, encoded);
        settle();
        assertEquals(0, new JSONObject(encoded.replies.get(0).substring("success ".length())).getInt("result"));
        // The second printed server line must show the path and then the decoded data, proving
        // that the encoding round-tripped.
        assertTrue(printed("server ").get(1).startsWith("/usercenter/comm/getParams.do {\"gameId\":\"10&21 é\"}"));

        // With no body to send, the server's answer (gameId missing) still comes back.
        params.put("data", null);
        // A map whose only value is null and a null string body both send no data, so the server
        // gives result 1 in both cases and the two reply lists must be equal.
        HttpReplies onlyNulls = new HttpReplies();
        new GDHttpClient().Ok(params, url, activity, onlyNulls);
        HttpReplies noBody = new HttpReplies();
        new GDHttpClient().Ok((String) null, url, activity, noBody);
        settle();
        assertEquals(1, new JSONObject(onlyNulls.replies.get(0).substring("success ".length())).getInt("result"));
        assertEquals(onlyNulls.replies, noBody.replies);

        // Binding port 0 and then closing the socket leaves a local port with nothing listening,
        // so the request below fails to connect.
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        // A failure with no callback: settle() rethrows whatever the reply throws on the main looper.
        new GDHttpClient().Ok("data={}", "http://127.0.0.1:" + closed + "/", activity, null);
        settle();
    }

    @Test
    public void networkStateIsMappedFromTheActiveNetwork() {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Each row holds the ConnectivityManager type, the TelephonyManager subtype (0 for Wi-Fi)
        // and the code getNetworkState must return; names holds the matching getNetworkStateName
        // at the same index.
        int[][] cases = {
                {ConnectivityManager.TYPE_WIFI, 0, 1},
                {ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, 4},
                {ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_GPRS, 1001},
        };
        String[] names = {"WIFI", "4G", "2G"};
        for (int i = 0; i < cases.length; i++) {
            shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    cases[i][0], cases[i][1], true, NetworkInfo.State.CONNECTED));
            assertEquals(cases[i][2], GDToolUtils.getNetworkState());
            assertEquals(names[i], GDToolUtils.getNetworkStateName());
        }
        // Without an active network, the state is 0 and the name is NotReachable.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertEquals(0, GDToolUtils.getNetworkState());
        assertEquals("NotReachable", GDToolUtils.getNetworkStateName());
    }

    @Test
    public void deviceInfoIsReadFromTheDevice() {
        // Before any battery broadcast the level reads 0 rather than failing.
        assertEquals(0, GDToolUtils.getBatteryLevel());
        // A sticky broadcast with level 57 on scale 100 must read back as 57.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 57).putExtra(BatteryManager.EXTRA_SCALE, 100));
        assertEquals(57, GDToolUtils.getBatteryLevel());

        ShadowBuild.setModel("Pixel 8");
        ShadowBuild.setVersionRelease("15");
        assertEquals("Pixel 8", GDToolUtils.getMobileModel());
        assertEquals("15", GDToolUtils.getSystemVersion());
        assertEquals(Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID),
                GDToolUtils.getDeviceID());

        DisplayMetrics metrics = app.getResources().getDisplayMetrics();
        // The expected rate is height divided by width as a float, for example 1920/1080 ≈ 1.7778,
        // compared within 0.0001.
        assertEquals((float) metrics.heightPixels / metrics.widthPixels, GDToolUtils.getRate(), 0.0001f);
        // The country code comes from the first locale of the configuration, and this test setup
        // gives US.
        assertEquals(activity.getResources().getConfiguration().getLocales().get(0).getCountry(),
                new AcquireCountryCode().getCountryCode());
        assertEquals("US", new AcquireCountryCode().getCountryCode());
        // pocl's CPU device stands in for the GPU: its compute units are the cores it uses.
        assertTrue(GDGetDeviceInfo.GDGetGpuCoreNum() > 0);
    }

    @Test
    public void appsLinksSharingAndReviewStartTheRightIntents() {
        // Installed packages report 1 and absent ones -1; the failed launches must start no
        // activity at all.
        assertEquals(1, GDToolUtils.isAppInstalled("com.lanralor.gdtool"));
        assertEquals(-1, GDToolUtils.isAppInstalled("com.example.missing"));
        assertEquals(-1, GDToolUtils.launchApp("com.example.missing"));
        assertEquals(-1, GDToolUtils.launchAppWithURL("com.example.missing", "https://example.com/a"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        assertEquals(1, GDToolUtils.launchApp("com.lanralor.gdtool"));
        // launchApp starts the package's launch activity, which here is GDSplash.
        assertEquals("com.lanralor.plugin.GDSplash", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, GDToolUtils.launchAppWithURL("com.lanralor.gdtool", "gdgame://open?x=1"));
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("gdgame://open?x=1", link.getDataString());

        GDToolUtils.openUrl("https://example.com/news");
        assertEquals("https://example.com/news", shadowOf(activity).getNextStartedActivity().getDataString());
        GDToolUtils.openSettings();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        GDToolUtils.shareText("Title", "Body");
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("Title", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Body", share.getStringExtra(Intent.EXTRA_TEXT));

        // The store review opens a market details link for the app's own package id.
        GDToolUtils.ReviewOnGooglePlay();
        assertEquals("market://details?id=com.lanralor.gdtool", shadowOf(activity).getNextStartedActivity().getDataString());
        // Review starts no activity; its only trace is the ReviewManager log line checked below.
        GDToolUtils.Review();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("review flow shown for com.lanralor.gdtool", ShadowLog.getLogsForTag("ReviewManager").get(0).msg);

        // The home intent needs NEW_TASK along with the HOME category so that the launcher comes
        // to the front.
        activity.CallHomeKey();
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void clipboardRoundTrips() {
        // An empty clipboard reads as the empty string, not null.
        assertEquals("", GDToolUtils.getTextFromClipboard());
        GDToolUtils.setTextToClipboard("invite code 7Q2");
        assertEquals("invite code 7Q2", GDToolUtils.getTextFromClipboard());
    }

    @Test
    public void assetsAreReadListedAndCopied() throws Exception {
        byte[] asset;
        try (InputStream in = app.getAssets().open("channel.properties")) {
            asset = in.readAllBytes();
        }
        assertArrayEquals(asset, GDToolUtils.LoadFromAssets("channel.properties"));
        // A missing asset returns null instead of throwing.
        assertNull(GDToolUtils.LoadFromAssets("missing.txt"));
        // An empty path lists the root of the assets folder.
        assertTrue(Arrays.asList(GDToolUtils.GetFileList("")).contains("channel.properties"));
        assertTrue(GDToolUtils.FileExists("", "channel.properties"));
        assertFalse(GDToolUtils.FileExists("", "missing.txt"));

        // The destination is passed with a trailing slash; the copy must create the folder under
        // the cache directory before writing into it.
        File dest = new File(app.getCacheDir(), "copied/");
        GDToolUtils.CopyAssetFilesToSDCard(dest.getPath() + "/", "channel.properties");
        assertArrayEquals(asset, Files.readAllBytes(new File(dest, "channel.properties").toPath()));
        assertEquals(1, GDToolUtils.checkStoragePermission());
    }

    @Test
    public void imagesAreSavedUnderDcimInTheNamedFormat() throws Exception {
        byte[] png = Base64.decode(PNG_1X1, Base64.DEFAULT);
        // Saved images go to a folder named good under the public DCIM directory.
        File good = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "good");

        assertEquals(1, GDToolUtils.saveImageToGallery(png, "shot.png"));
        byte[] saved = Files.readAllBytes(new File(good, "shot.png").toPath());
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(saved, 4));

        // The stored format is not taken from the extension alone: a .webp name still produces
        // bytes that start FF D8, the JPEG start marker.
        assertEquals(1, GDToolUtils.saveImageToGallery(png, "shot.webp"));
        saved = Files.readAllBytes(new File(good, "shot.webp").toPath());
        assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xD8}, Arrays.copyOf(saved, 2));

        // The gallery learns of each saved file once, by its media scan, and gets no copy of it.
        assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().isEmpty());
        // Counts only media-scan broadcasts, one for each successful save.
        int scans = 0;
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            scans += Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(broadcast.getAction()) ? 1 : 0;
        }
        assertEquals(2, scans);

        // Bytes that do not decode as an image return -1 and leave no file behind.
        assertEquals(-1, GDToolUtils.saveImageToGallery(new byte[] {1, 2, 3}, "bad.png"));
        assertFalse(new File(good, "bad.png").exists());
    }

    @Test
    public void emulatorCheckAnswersFromTheBoundService() throws Exception {
        Recorder recorder = new Recorder();
        // The answer arrives asynchronously through the bound emulator service, so settle() must
        // run before Recorder holds it; the default Robolectric build yields status 1.
        GDToolUtils.isEmulator(recorder);
        settle();
        assertEquals("{\"function\":\"isEmulator\",\"status\":\"1\"}", recorder.last().toString());

        // Build fields set to a real-device profile make the service answer 0.
        ShadowBuild.setFingerprint("google/shiba/shiba:15/AP3A/123:user/release-keys");
        ShadowBuild.setHardware("shiba");
        ShadowBuild.setProduct("shiba");
        ShadowBuild.setModel("Pixel 8");
        GDToolUtils.isEmulator(recorder);
        settle();
        // Each check adds exactly one result, so a second answer for the first call would break
        // this count.
        assertEquals(2, recorder.results.size());
        assertEquals("0", recorder.last().getString("status"));
    }

    @Test
    public void controlListenerConsumesKeyAndMotionEvents() {
        // The one-element array lets the anonymous listener read a flag that the test changes
        // later.
        final boolean[] consume = {true};
        final List<Object> seen = new ArrayList<>();
        activity.setControlListener(new IActivityControlListener() {
            @Override
            public boolean dispatchGenericMotionEvent(MotionEvent event) {
                seen.add(event);
                return consume[0];
            }

            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                seen.add(event);
                return consume[0];
            }
        });
        // While the listener consumes events, the back down and up and one scroll all reach it (3
        // events), and the activity does not finish.
        assertTrue(pressBack());
        assertTrue(activity.dispatchGenericMotionEvent(scroll()));
        assertFalse(activity.isFinishing());
        assertEquals(3, seen.size());

        // Once the listener stops consuming, the same three events still reach it (6 in total) but
        // fall through to the activity, whose back handling finishes it.
        consume[0] = false;
        assertFalse(activity.dispatchGenericMotionEvent(scroll()));
        pressBack();
        assertEquals(6, seen.size());
        assertTrue(activity.isFinishing());
    }

    /**
     * Both events are sent even if the first is not consumed; the result is true only when both
     * were consumed.
     */
    private boolean pressBack() {
        long now = SystemClock.uptimeMillis();
        boolean down = activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
        boolean up = activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
        return down && up;
    }

    private static MotionEvent scroll() {
        MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_SCROLL, 0, 0, 0);
        // Scroll events come from pointer devices, so the source is set to match, which lets
        // dispatchGenericMotionEvent treat it as a pointer scroll.
        event.setSource(InputDevice.SOURCE_CLASS_POINTER);
        return event;
    }
}
