/*
 * Drives GDGooglePay through purchases against the test's user-center server. Before each test,
 * inventory is queried with gem_small as consumable and gem_large as non-consumable. Each test
 * logs in, sets BillingClient.nextFlowBuys before paying, and then reads the verify requests the
 * server printed and the logs under the GDGooglePay tag. One test expects gem_small to be consumed
 * and gem_large acknowledged. The other expects a purchase left unverified while the server is
 * down to be verified at a later login, and not on a logged-out resume.
 */
package com.android.billingclient.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lanralor.GameTestBase;
import com.lanralor.plugin.GDGooglePay;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import usercenter.UserCenterServer;

/** Google Play billing, the paid path (only a test in the stand-in's package can buy). */
public class PaidPurchaseTest extends GameTestBase {

    @Before
    @Override
    public void startGame() throws Exception {
        super.startGame();
        // The assertions below depend on this split: they expect a consumption log for gem_small
        // and an acknowledge log for gem_large.
        GDGooglePay.queryInventory("{\"consumable\":[\"gem_small\"],\"nonConsumable\":[\"gem_large\"]}",
                new Recorder() { });
        settle();
    }

    @After
    public void buyNoMore() {
        // Reset after every test so that a flag left set cannot make another test's flow buy.
        BillingClient.nextFlowBuys = false;
    }

    private static String order(String productId) {
        return "{\"actorid\":\"10001\",\"actorlevel\":\"12\",\"areaid\":\"3\",\"edition\":\"2\",\"money\":\"0.99\","
                + "\"gameServerParame\":\"s3\",\"productId\":\"" + productId + "\"}";
    }

    /** Verify requests the server answered, as [request, answer]. */
    private List<JSONObject[]> verified() throws Exception {
        List<JSONObject[]> requests = new ArrayList<>();
        // Each matching line has the form "<request JSON> -> <answer JSON>", so splitting on " ->
        // " gives the pair in that order.
        for (String line : printed("server /usercenter/notify.do ")) {
            String[] parts = line.split(" -> ");
            requests.add(new JSONObject[] { new JSONObject(parts[0]), new JSONObject(parts[1]) });
        }
        return requests;
    }

    private static JSONObject signed(JSONObject[] verify) throws Exception {
        // The request's signdata field is itself JSON text, holding fields such as productId and
        // purchaseToken.
        return new JSONObject(verify[0].getString("signdata"));
    }

    private static List<String> billingLogs(String start) {
        List<String> found = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GDGooglePay")) {
            if (item.msg.startsWith(start)) {
                found.add(item.msg);
            }
        }
        return found;
    }

    @Test
    public void paidPurchaseIsVerifiedThenConsumedOrAcknowledged() throws Exception {
        GDGooglePay.onLogin("10001");
        for (String sku : new String[] { "gem_small", "gem_large" }) {
            BillingClient.nextFlowBuys = true;
            Recorder recorder = new Recorder() { };
            GDGooglePay.pay(order(sku), recorder);
            settle();
            assertEquals("0", recorder.last().getString("status"));
        }

        List<JSONObject[]> verified = verified();
        // One verify request per purchase, in the order paid, and the server answered each with
        // code 0.
        assertEquals(2, verified.size());
        assertEquals("gem_small", signed(verified.get(0)).getString("productId"));
        assertEquals(0, verified.get(0)[1].getInt("code"));
        assertEquals("gem_large", signed(verified.get(1)).getString("productId"));
        assertEquals(0, verified.get(1)[1].getInt("code"));
        // Only the consumable's token appears in a consumption log, and exactly one acknowledge
        // log appears, which is gem_large's.
        String consumable = signed(verified.get(0)).getString("purchaseToken");
        assertEquals(List.of("Consumption finished. Purchase: " + consumable + ", result: BillingResult{responseCode=0, "
                + "debugMessage=}"), billingLogs("Consumption finished"));
        assertEquals(1, billingLogs("onAcknowledgePurchaseResponse finished").size());
        assertTrue(billingLogs("onAcknowledgePurchaseResponse finished").get(0).contains("responseCode=0"));

        GDGooglePay.onLogin("10001"); // re-query: both purchases are finished, nothing to verify again
        settle();
        assertEquals(2, verified().size());
    }

    @Test
    public void unfinishedPurchaseIsRestoredOnLogin() throws Exception {
        GDGooglePay.onLogin("10001");
        BillingClient.nextFlowBuys = true;
        Recorder recorder = new Recorder() { };
        GDGooglePay.pay(order("gem_small"), recorder);
        long end = System.currentTimeMillis() + 5000; // the order's answer is back, its callback not yet run
        // Polls every 20 ms for at most 5 s, until the order request has been printed and the main
        // looper has queued work, so the server stops before the purchase can be verified.
        while ((printed("server /usercenter/chargeManager.do").isEmpty() || shadowOf(Looper.getMainLooper()).isIdle())
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        int port = server.port();
        server.stop(); // the purchase cannot be verified
        settle();
        assertEquals("0", recorder.last().getString("status"));
        // With the server gone, the pay callback still reports status 0, but no verify request
        // reached the server.
        assertTrue(verified().isEmpty());

        server = UserCenterServer.start(port);
        GDGooglePay.onLogout();
        game.pause().resume(); // resume re-queries purchases, but only for a logged-in user
        settle();
        assertTrue(verified().isEmpty());

        GDGooglePay.onLogin("10001");
        settle();
        List<JSONObject[]> verified = verified();
        assertEquals(1, verified.size());
        // The restored verify request carries the user id given at this login.
        assertEquals("10001", verified.get(0)[0].getString("userId"));
        assertEquals("gem_small", signed(verified.get(0)).getString("productId"));
        assertEquals(0, verified.get(0)[1].getInt("code"));
        GDGooglePay.onLogin("10001"); // consumed after the restore: nothing left to verify
        settle();
        assertEquals(1, verified().size());
    }
}
