/*
 * Checks what application start leaves behind, and how the splash activity routes launches.
 * GameTestBase has already started the server and GDActivity before each test. The first test
 * therefore only inspects the plugin registry, the channel singleton, GDServerInfo's fields and
 * the server lines printed so far. The second test builds GDSplash on its own, once with a data
 * intent and once with an intent brought to front.
 */
package com.lanralor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.lanralor.base.utils.GDPluginService;
import com.lanralor.plugin.GDApplication;
import com.lanralor.plugin.GDGooglePay;
import com.lanralor.plugin.GDPluginAnalysis;
import com.lanralor.plugin.GDPluginChannel;
import com.lanralor.server.GDPluginChannelBase;
import com.lanralor.server.GDServerInfo;

import android.content.Intent;
import android.net.Uri;

import com.lanralor.plugin.GDActivity;
import com.lanralor.plugin.GDSplash;

import org.junit.Test;
import org.robolectric.Robolectric;

/** App start and lifecycle. */
public class AppStartTest extends GameTestBase {

    @Test
    public void startLoadsSettingsRegistryAndReachesTheServer() throws Exception {
        assertTrue(app instanceof GDApplication);
        // Three plugins are registered; only the first two are checked by type here.
        assertEquals(3, GDPluginService.getPlugins().size());
        assertTrue(GDPluginService.getPlugins().get(0) instanceof GDPluginAnalysis);
        assertTrue(GDPluginService.getPlugins().get(1) instanceof GDGooglePay);
        assertTrue(GDPluginChannelBase.instance instanceof GDPluginChannel);
        assertEquals("1021", GDServerInfo.gameId);
        assertEquals("101", GDServerInfo.channel);
        assertEquals("8f3a1c5e9b7d4f20", GDServerInfo.publicKey);
        assertEquals("171011", GDPluginAnalysis.getApplogAppid());
        // The prefix ends with a space, so only the getParams.do path matches; exactly one such
        // call was made during start.
        assertEquals(1, printed("server /usercenter/comm/getParams.do ").size());
    }

    /** GDSplash: a launch carrying data hands it to GDActivity; one brought to front only finishes. */
    @Test
    public void splashForwardsDataAndIgnoresBroughtToFront() {
        Intent withData = new Intent(Intent.ACTION_VIEW, Uri.parse("gdgame://open?id=3"));
        // setup() runs the activity from create to resume, and the splash starts GDActivity and
        // finishes within that.
        GDSplash splash = Robolectric.buildActivity(GDSplash.class, withData).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(GDActivity.class.getName(), next.getComponent().getClassName());
        // The launch URI is passed on unchanged as the data of the started intent.
        assertEquals("gdgame://open?id=3", next.getDataString());
        assertTrue(splash.isFinishing());

        // With FLAG_ACTIVITY_BROUGHT_TO_FRONT set, the splash must start nothing and only finish.
        Intent front = new Intent(Intent.ACTION_MAIN).addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        GDSplash again = Robolectric.buildActivity(GDSplash.class, front).setup().get();
        assertNull(shadowOf(again).getNextStartedActivity());
        assertTrue(again.isFinishing());
    }
}
