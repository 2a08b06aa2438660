/*
 * Drives the analytics plugin through the game's message entry point, with type 2001 for the user
 * id and type 2002 for events. Results are read back from AppLog's headers, from the activity's
 * permission requests and from Robolectric's captured log. settle() follows each send so that work
 * posted to the main looper has run before the assertions. The last test sends nothing: it only
 * reads the settings that startup already took from the manifest meta-data.
 */
package com.lanralor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.bytedance.applog.AppLog;
import com.lanralor.plugin.GDActivity;
import com.lanralor.plugin.GDPluginAnalysis;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/** Analytics (GDPluginAnalysis setUserId / trackEvent and its manifest settings). */
public class AnalyticsTest extends GameTestBase {

    @Test
    public void setUserIdReachesAppLogAndRequestsMissingAdPermissions() throws Exception {
        // Type 2001 carries user_id, and the id must end up in AppLog's user_unique_id header.
        GDActivity.GameSendMessageToSDK("{\"type\":\"2001\",\"user_id\":\"player-42\"}");
        settle();

        assertEquals("player-42", AppLog.getHeaderValue("user_unique_id", "", String.class));
        // In a fresh Robolectric app neither ad permission is granted, so setting the user id also
        // asks for both at once, with request code 10001.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(10001, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);

        // Once both are granted, nothing more is asked.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        GDActivity.GameSendMessageToSDK("{\"type\":\"2001\",\"user_id\":\"player-43\"}");
        settle();
        assertEquals("player-43", AppLog.getHeaderValue("user_unique_id", "", String.class));
        // This compares identity, not equality: the last request is still the object captured
        // earlier, so the second user id triggered no new request.
        assertTrue(request == shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void trackEventLogsEventsWithAndWithoutParams() throws Exception {
        // Without event_json, the event is logged by its name alone, as "event level_up".
        GDActivity.GameSendMessageToSDK("{\"type\":\"2002\",\"event_name\":\"level_up\"}");
        // event_json is a JSON string nested inside the message, hence the double escaping; its
        // parsed object follows the event name in the log.
        GDActivity.GameSendMessageToSDK("{\"type\":\"2002\",\"event_name\":\"purchase\",\"event_json\":\"{\\\"level\\\":3}\"}");
        // Without an event name, or with params that are no JSON, the event is dropped.
        GDActivity.GameSendMessageToSDK("{\"type\":\"2002\",\"event_json\":\"{}\"}");
        GDActivity.GameSendMessageToSDK("{\"type\":\"2002\",\"event_name\":\"broken\",\"event_json\":\"not json\"}");
        settle();

        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            int at = item.msg.indexOf("event ");
            // A line counts when AppLog is its tag or appears in its text, and only the part from
            // "event " onward is kept.
            if (item.msg.contains("AppLog") || "AppLog".equals(item.tag)) {
                if (at >= 0) {
                    events.add(item.msg.substring(at));
                }
            }
        }
        // Log order is send order, so the two valid events appear in the order they were sent.
        assertEquals(List.of("event level_up", "event purchase {\"level\":3}"), events);
    }

    @Test
    public void applogSettingsComeFromManifestMetaData() {
        assertEquals("171011", GDPluginAnalysis.getApplogAppid());
        assertEquals("google_play", GDPluginAnalysis.getApplogChannel());
        assertEquals("171011", AppLog.getHeaderValue("aid", "", String.class));
        assertEquals("google_play", AppLog.getHeaderValue("channel", "", String.class));
        // No Google advertising id is set, so the header is absent while the getter answers an
        // empty string.
        assertNull(AppLog.getHeaderValue("google_aid", null, String.class));
        assertEquals("", GDPluginAnalysis.getGoogleaid());
    }
}
