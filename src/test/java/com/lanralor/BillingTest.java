/*
 * Exercises Google Play billing through GDGooglePay's static entry points. A Recorder stands in
 * for the game's callback, and the server's printed chargeManager.do lines serve as the record of
 * order requests. order() builds a complete order and pay() runs one payment and returns its last
 * answer, so each test can vary a single field. A product must be queried before it is paid for,
 * and a purchase that gets through ends with status 1, the cancel code.
 */
package com.lanralor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanralor.googlepay.GooglePayService;
import com.lanralor.plugin.GDGooglePay;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Google Play billing through GDGooglePay's statics, up to the unpaid flow. */
public class BillingTest extends GameTestBase {

    /**
     * These are the keys whose absence makes pay answer -99; roleName is set by order() but is not
     * among them.
     */
    static final String[] REQUIRED = { "actorid", "actorlevel", "areaid", "edition", "money", "gameServerParame",
            "productId" };

    /**
     * Every required field plus roleName is filled, so removing one key tests that key alone.
     */
    static JSONObject order(String productId) throws Exception {
        return new JSONObject().put("actorid", "10001").put("actorlevel", "12").put("areaid", "3")
                .put("edition", "2").put("money", "0.99").put("gameServerParame", "s3").put("productId", productId)
                .put("roleName", "Ann");
    }

    /**
     * Each call gets a fresh Recorder so that answers don't mix, and settle() lets the background
     * order reply arrive before the last answer is read.
     */
    private JSONObject pay(JSONObject order) throws Exception {
        Recorder recorder = new Recorder();
        GDGooglePay.pay(order.toString(), recorder);
        settle();
        return recorder.last();
    }

    @Test
    public void inventoryListsKnownProductsFromTheStore() throws Exception {
        Recorder recorder = new Recorder();
        // no_such_gem is unknown to the store, so only gem_small and gem_large come back as in-app
        // items.
        GDGooglePay.queryInventory("{\"consumable\":[\"gem_small\",\"no_such_gem\"],\"nonConsumable\":[\"gem_large\"],"
                + "\"subs\":[\"vip_month\"]}", recorder);
        settle();

        // Consumable and non-consumable ids are answered together as in-app products, while
        // subscriptions are answered separately.
        assertEquals(2, recorder.results.size()); // one answer for in-app, one for subscriptions
        JSONObject inapp = recorder.results.get(0);
        assertEquals("0", inapp.getString("status"));
        JSONArray info = inapp.getJSONArray("info");
        assertEquals(2, info.length());
        JSONObject small = info.getJSONObject(0);
        assertEquals("gem_small", small.getString("sku"));
        assertEquals("Small Gem Pack", small.getString("title"));
        assertEquals("60 gems", small.getString("desc"));
        assertEquals("$0.99", small.getString("price"));
        // priceNumber is the price without its currency sign, so "$0.99" becomes "0.99".
        assertEquals("0.99", small.getString("priceNumber"));
        assertEquals("USD", small.getString("storeCountry"));
        assertEquals("gem_large", info.getJSONObject(1).getString("sku"));
        JSONObject subs = recorder.results.get(1);
        assertEquals("0", subs.getString("status"));
        assertEquals("4.99", subs.getJSONArray("info").getJSONObject(0).getString("priceNumber"));
    }

    @Test
    public void inventoryBeforeBillingConnectsAnswersMinus2001() throws Exception {
        Recorder recorder = new Recorder();
        // A new GooglePayService has no connected billing client, so it answers -2001 at once,
        // with no settle() needed.
        new GooglePayService().queryInventory("{\"consumable\":[\"gem_small\"]}", recorder);

        assertEquals("-2001", recorder.last().getString("status"));
    }

    @Test
    public void payWithoutARequiredFieldAnswersMinus99() throws Exception {
        for (String field : REQUIRED) {
            JSONObject order = order("gem_small");
            order.remove(field);
            // The field name serves as the assertion message, so a failure names the missing key.
            assertEquals(field, "-99", pay(order).getString("status"));
        }
        // Validation comes before any order request, so no order reaches the server.
        assertTrue(printed("server /usercenter/chargeManager.do").isEmpty());
    }

    @Test
    public void fullPayOrdersForTheLoggedInUserThenTheFlowEndsUnpaid() throws Exception {
        // The query makes gem_small known, and onLogin sets the account id that the order carries.
        GDGooglePay.queryInventory("{\"consumable\":[\"gem_small\"]}", new Recorder());
        settle();
        GDGooglePay.onLogin("10001");

        JSONObject result = pay(order("gem_small"));
        GDGooglePay.onLogout();
        pay(order("gem_small"));

        List<String> orders = printed("server /usercenter/chargeManager.do ");
        assertEquals(2, orders.size());
        // Each printed order line holds the request JSON and the reply JSON, separated by " -> ".
        String[] first = orders.get(0).split(" -> ");
        assertEquals("10001", new JSONObject(first[0]).getString("accountId"));
        assertEquals(0, new JSONObject(first[1]).getInt("result"));
        // After onLogout the order is still sent, but with an empty accountId.
        assertEquals("", new JSONObject(orders.get(1).split(" -> ")[0]).getString("accountId"));
        assertEquals("1", result.getString("status")); // USER_CANCELED
    }

    @Test
    public void payStopsOnARefusedOrderOrAProductNotQueried() throws Exception {
        // An empty money value makes the server return result 1, and pay then answers -100.
        assertEquals("-100", pay(order("gem_small").put("money", "")).getString("status")); // server result 1
        // gem_large is ordered from the server but was never queried, so the flow stops there with
        // -99; that is why two orders are counted below.
        assertEquals("-99", pay(order("gem_large")).getString("status")); // ordered, but never queried
        assertEquals(2, printed("server /usercenter/chargeManager.do").size());
    }
}
