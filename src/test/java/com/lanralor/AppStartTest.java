package com.lanralor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanralor.base.utils.GDPluginService;
import com.lanralor.plugin.GDApplication;
import com.lanralor.plugin.GDGooglePay;
import com.lanralor.plugin.GDPluginAnalysis;
import com.lanralor.plugin.GDPluginChannel;
import com.lanralor.server.GDPluginChannelBase;
import com.lanralor.server.GDServerInfo;

import org.junit.Test;

/** Job 1: app start and lifecycle. */
public class AppStartTest extends GameTestBase {

    @Test
    public void startLoadsSettingsRegistryAndReachesTheServer() throws Exception {
        assertTrue(app instanceof GDApplication);
        assertEquals(3, GDPluginService.getPlugins().size());
        assertTrue(GDPluginService.getPlugins().get(0) instanceof GDPluginAnalysis);
        assertTrue(GDPluginService.getPlugins().get(1) instanceof GDGooglePay);
        assertTrue(GDPluginChannelBase.instance instanceof GDPluginChannel);
        assertEquals("1021", GDServerInfo.gameId);
        assertEquals("101", GDServerInfo.channel);
        assertEquals("8f3a1c5e9b7d4f20", GDServerInfo.publicKey);
        assertEquals("171011", GDPluginAnalysis.getApplogAppid());
        assertEquals(1, printed("server /usercenter/comm/getParams.do ").size());
    }
}
