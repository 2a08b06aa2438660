/*
 * Wraps Google Play Billing for one host activity and reports each outcome to the game as a JSON
 * string with a "status" field. On activity creation it asks the server for a notify URL, builds a
 * BillingClient and connects it. The game calls queryInventory to cache product details, then pay,
 * which places a server order through GDGooglePayTools.doPay and, if the product is cached, opens
 * Play's purchase screen. Purchases from onPurchasesUpdated, or from queries run on setup, resume
 * and login, go through processPurchases: each purchased one is sent to the server with the user
 * id and callback URL, and it is consumed or acknowledged only after the server answers with code
 * 0. The shared fields mUserId and mCallbackURL must both be non-empty before purchase queries
 * run.
 */
package com.lanralor.googlepay;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.lanralor.base.lib.IGDComponentLifeCircle;
import com.lanralor.core.GDToolService;
import com.lanralor.core.http.GDHttpCallBack;
import com.lanralor.plugin.GDPayCallback;
import com.lanralor.plugin.GDQueryInventoryCallback;
import com.lanralor.server.GDPluginChannelBase;
import com.lanralor.server.GDServerInfo;
import com.lanralor.server.log.GDLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance is the connection, purchase-update and purchase-query listener for the single
 * BillingClient it builds, so every Play callback lands here and shares this instance's fields.
 */
public class GooglePayService implements IGDComponentLifeCircle, BillingClientStateListener, PurchasesUpdatedListener, PurchasesResponseListener {
    public static String LOG_TAG = "GDGooglePay";

    /**
     * Set from activity_onCreate. Every other method uses it to build the client, to post to the
     * UI thread, or to pass to server calls, so that method must run first.
     */
    private Activity mActivity;
    private BillingClient mBillingClient;
    /**
     * Cache of SKU id to details, filled by querySkuDetailsAsync. pay can only launch a product
     * found here, so the product must be queried first. Entries are overwritten on re-query and
     * never removed.
     */
    private HashMap<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
    /**
     * SKU ids listed under "consumable" in queryInventory calls, kept without duplicates and never
     * cleared. After server verification, a purchase with a SKU in this list is consumed; any
     * other purchase is acknowledged.
     */
    private List<String> mConsumableInAppSkuList = new ArrayList<String>();

    /**
     * Empty until a server reply sets it, either the "notifyurl" from activity_onCreate or the
     * "callBack" from a doPay reply, and the later write wins. purchase queries stay blocked while
     * it is empty.
     */
    private String mCallbackURL = "";
    /**
     * Set by onLogin, cleared by onLogout, sent with every verification and order.
     */
    private String mUserId = "";

    /**
     * Replaced on every pay call. handlePayResult always reports to the latest one, including
     * results that arrive later through onPurchasesUpdated.
     */
    private GDPayCallback _payCallback;
    /**
     * Stored only after the readiness check in queryInventory. Both INAPP and SUBS queries report
     * here, so a request with both kinds gets two callbacks.
     */
    private GDQueryInventoryCallback _queryInventoryCallback;

    @Override
    public void activity_onCreate(Object[] params)
    {
        // params[0] must be an Activity; anything else makes the cast throw.
        mActivity = (Activity)params[0];
        GDPluginChannelBase.initSdkClient(mActivity);
        // The request is asynchronous and init runs right after it without waiting. The client may
        // finish setup before the URL arrives, in which case that first purchase query returns
        // early and the query waits for resume or login.
        GDGooglePayTools.getCallBackParams(mActivity,new GDHttpCallBack() {
            @Override
            public void onSuccess(JSONObject json)
            {
                try
                {
                    // Only result 0 is read further. "data" holds a JSON object as text, so it is
                    // parsed a second time to reach "notifyurl". A missing key throws, is caught,
                    // and leaves the URL unchanged.
                    int result = json.getInt("result");
                    if(result == 0)
                    {
                        String data = json.getString("data");
                        JSONObject jsonObject = new JSONObject(data);
                        mCallbackURL = jsonObject.getString("notifyurl");
                        Log.d(LOG_TAG, "收到服务器地址 " + mCallbackURL );
                    }
                    else
                    {
                        Log.d(LOG_TAG, "onSuccess: ");
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }

            // A failed request leaves mCallbackURL empty until a doPay reply supplies one.
            @Override
            public void onFailure(String error)
            {

            }
        });
        init();
    }

    @Override
    public void activity_onStart() {

    }

    @Override
    public void activity_onStop() {

    }

    @Override
    public void activity_onRestart() {

    }

    @Override
    public void activity_onResume()
    {
        // Re-checks for purchases finished while the activity was away. It still does nothing
        // until login and the URL are both known.
        queryPurchasesAsync();
    }

    @Override
    public void activity_onPause() {

    }

    @Override
    public void activity_onDestroy() {

    }

    @Override
    public void activity_onNewIntent(Intent intent)
    {

    }

    @Override
    public void activity_onActivityResult(Object[] params)
    {

    }

    @Override
    public void activity_onRequestPermissionsResult(Object[] params)
    {

    }

    @Override
    public void activity_onTrimMemory(int level)
    {

    }

    @Override
    public void activity_onLowMemory()
    {

    }

    @Override
    public void activity_onBackPressed()
    {

    }

    @Override
    public void application_onCreate(Object[] params)
    {

    }

    private void init()
    {
        Log.d(LOG_TAG,"StartInit");
        // enablePendingPurchases lets Play deliver purchases in the PENDING state.
        // setListener(this) routes purchase results to onPurchasesUpdated.
        mBillingClient = BillingClient.newBuilder(mActivity).enablePendingPurchases().setListener(this).build();
        connectToPlayBillingService();
    }

    private void connectToPlayBillingService()
    {
        // Skips startConnection when already connected. This lets the method be called again from
        // onBillingServiceDisconnected and from the SERVICE_DISCONNECTED branch of
        // onPurchasesUpdated.
        if(!mBillingClient.isReady())
        {
            mBillingClient.startConnection(this);
        }
    }

    private void launchBillingFlow(final SkuDetails skuDetails)
    {
        Log.d(LOG_TAG,"launchBillingFlow = " + skuDetails.toString());
        // Posted to the UI thread because pay reaches this from the doPay server callback. The
        // returned code is only logged; the actual purchase outcome arrives later in
        // onPurchasesUpdated.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
                BillingResult billingResult = mBillingClient.launchBillingFlow(mActivity, billingFlowParams);
                int responseCode = billingResult.getResponseCode();
                Log.d(LOG_TAG,"launchBillingFlow responseCode= " + responseCode);
            }
        });
    }

    private SkuDetails getSkuDetail(String productId)
    {
        // Returns null when no earlier query returned this product; pay turns that null into
        // status -99.
        if(!mSkuMap.containsKey(productId))
        {
            Log.d(LOG_TAG,"当前skuDetails不包含sku为$sku的商品");
            return null;
        }
        return mSkuMap.get(productId);
    }

    /**
     * Asks Play for details of the given ids of one product type, caches every returned SKU and
     * reports them as a JSON array to the stored inventory callback.
     */
    private void querySkuDetailsAsync(String billingType, List<String> skuList) {
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(billingType);
        mBillingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list)
            {
                Log.d(LOG_TAG,"onSkuDetailsResponse getResponseCode = " + billingResult.getResponseCode());
                // list is only read on OK; an id Play does not know is simply absent from the
                // result.
                if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                {
                    Log.d(LOG_TAG,"onSkuDetailsResponse skuDetailsList = " + list.toString());
                    JSONArray jsonArray = new JSONArray();
                    try
                    {
                        for(SkuDetails skuDetails : list)
                        {
                            String sku = skuDetails.getSku();
                            JSONObject skuDetailObj = new JSONObject();
                            skuDetailObj.put("sku", sku);
                            skuDetailObj.put("desc", skuDetails.getDescription());
                            skuDetailObj.put("title", skuDetails.getTitle());
                            skuDetailObj.put("price", skuDetails.getPrice());
                            // Micros are divided by one million, so 4990000 micros gives "4.99".
                            skuDetailObj.put("priceNumber", String.valueOf(((float)skuDetails.getPriceAmountMicros())/1000000));
                            // The key says country, but it holds the currency code returned by
                            // Play.
                            skuDetailObj.put("storeCountry", skuDetails.getPriceCurrencyCode());
                            jsonArray.put(skuDetailObj);
                            mSkuMap.put(sku,skuDetails);
                        }
                        // An OK reply with no products still reports status "0", with an empty
                        // "info" array.
                        handleQueryInventoryResult("0", "",  jsonArray);
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
                else
                {
                    // On failure the Play response code becomes the status, the debug message
                    // becomes "message", and "info" is left out.
                    handleQueryInventoryResult( String.valueOf(billingResult.getResponseCode()), billingResult.getDebugMessage(),  null);
                }
            }
        });

    }

    private void queryPurchasesAsync()
    {
        //防止在未登陆的情况下进行支付信息的查询和补单
        if(mUserId == null || mUserId.length() == 0 || mCallbackURL == null || mCallbackURL.length() == 0)
        {
            return;
        }
        if (mBillingClient == null)
        {
            return;
        }
        Log.d(LOG_TAG,"queryPurchasesAsync called");
        // INAPP is always queried; SUBS is queried only where the device supports it. Each reply
        // reaches onQueryPurchasesResponse separately.
        mBillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP,this);
        if (isSubscriptionSupported())
        {
            mBillingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS,this);
        }
    }

    private  void processPurchases(HashSet<Purchase> purchasesResult)
    {
        Log.d(LOG_TAG,"processPurchases called");
        Log.d(LOG_TAG,"processPurchases newBatch content $purchasesResult");
        // Only PURCHASED entries go to the server. PENDING ones are only logged, and any other
        // state is ignored, so they are left for a later query.
        for(Purchase purchase : purchasesResult)
        {
            if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
            {
                sendPurchaseDataToServer(purchase);
            }
            else if(purchase.getPurchaseState() == Purchase.PurchaseState.PENDING)
            {
                Log.d(LOG_TAG,"Received a pending purchase of SKU: ${purchase.sku}");
            }
        }
    }

    private void handleConsumablePurchasesAsync(Purchase purchase)
    {
        Log.d(LOG_TAG,"handleConsumablePurchasesAsync called");
        // The token identifies the purchase to Play. The result is only logged by
        // consumeResponseListener.
        ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
        mBillingClient.consumeAsync(consumeParams, consumeResponseListener);
    }

    private void acknowledgeNonConsumablePurchasesAsync(Purchase purchase)
    {
        // Used for every verified purchase with no consumable SKU, subscriptions included. The
        // result is only logged by acknowledgePurchaseResponseListener.
        AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
        mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
    }

    private void sendPurchaseDataToServer(final Purchase purchase)
    {
        Log.d(LOG_TAG,"Received a pending purchase of SKU: ${purchase.sku}");
        // Sends the purchase's original JSON and signature, together with the current URL and user
        // id, for server-side checking.
        GDGooglePayTools.doVerify(mActivity,purchase.getOriginalJson(),purchase.getSignature(),mCallbackURL,mUserId,new GDHttpCallBack() {
            @Override
            public void onSuccess(JSONObject jsonObject)
            {
                Log.d(LOG_TAG,"doVerify success");
                try
                {
                    int code = jsonObject.getInt("code");
                    // Only code 0 leads to consume or acknowledge. Any other code, or a failed
                    // request, leaves the purchase unfinished, so a later purchase query returns
                    // it and it is sent again.
                    if(code == 0)
                    {
                        // One consumable SKU is enough for the whole purchase to be consumed.
                        if(isConsumableInAppBySkus(purchase.getSkus()))
                        {
                            handleConsumablePurchasesAsync(purchase);
                        }
                        else
                        {
                            acknowledgeNonConsumablePurchasesAsync(purchase);
                        }
                    }
                    else
                    {
                        String msg = jsonObject.getString("message");
                        Log.d(LOG_TAG, "doVerify fail:" + msg);
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(String error)
            {
                Log.d(LOG_TAG, "doVerify fail:" + error);
            }
        });
    }

    private boolean isConsumableInAppBySkus(ArrayList<String> skuList)
    {
        // A null SKU list counts as non-consumable, so the purchase is acknowledged.
        if(skuList != null)
        {
            for (String s : skuList)
            {
                if(mConsumableInAppSkuList.contains(s))
                {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isSubscriptionSupported()
    {
        BillingResult billingResult = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        int responseCode = billingResult.getResponseCode();
        if(responseCode == BillingClient.BillingResponseCode.OK)
        {
            return true;
        }
        else
        {
            Log.w(LOG_TAG, "isSubscriptionSupported() error: ${billingResult.debugMessage}");
        }
        return false;
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult)
    {
        Log.d(LOG_TAG,"onBillingSetupFinished");
        // Runs the purchase query without checking the setup response code; only the guards in
        // queryPurchasesAsync apply.
        queryPurchasesAsync();
    }

    @Override
    public void onBillingServiceDisconnected()
    {
        Log.d(LOG_TAG,"onBillingServiceDisconnected");
        // Reconnects at once, and connectToPlayBillingService skips this if the client already
        // reports ready.
        connectToPlayBillingService();
    }

    // Google play初始化阶段，需要在该方法内获取之前所有的没有消耗或者没有确认的支付结果来进行自动补单；
    // 所以，该方法的调用时必须要发生在登陆成功后，因为需要使用 UserId 向服务器校验支付结果
    @Override
    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list)
    {
        // processPurchases takes a HashSet, so the returned list is copied into one.
        HashSet<Purchase> newBatch = new HashSet<Purchase>();
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null)
        {
            if (!list.isEmpty())
            {
                newBatch.addAll(list);
                processPurchases(newBatch);
                Log.d(LOG_TAG, "onQueryPurchasesResponse results.toString(): " + billingResult.toString());
                Log.d(LOG_TAG, "onQueryPurchasesResponse list.toString(): " + list.toString());
            }
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list)
    {
        Log.i(LOG_TAG, "onPurchasesUpdated :" + billingResult.getResponseCode());
        // On OK the purchases are handed to server verification and the game is told "0" at once,
        // before verification or consumption completes.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null)
        {
            if(list.size() != 0)
            {
                processPurchases(new HashSet<Purchase>(list));
            }
            handlePayResult("0", "购买成功");
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED)
        {
            Log.d(LOG_TAG, "pay fail by User canceled pay");
            handlePayResult(String.valueOf(BillingClient.BillingResponseCode.USER_CANCELED), "玩家取消");

        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED)
        {
            Log.d(LOG_TAG, "pay fail by:" + billingResult.getDebugMessage());
            // The owned item is likely an unfinished earlier purchase, so purchases are queried
            // again to verify and finish it, if login and the URL are present.
            this.queryPurchasesAsync();
            handlePayResult(String.valueOf(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED), "该商品已拥有或上一个订单未确定，请重新登录游戏，进行自动补单");
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED)
        {
            Log.d(LOG_TAG, "pay fail by SERVICE_DISCONNECTED");
            // Starts a reconnect while the failure is reported; the player has to retry the
            // purchase.
            connectToPlayBillingService();
            handlePayResult(String.valueOf(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED), "和google商店断开网络，请确定网络情况");

        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.DEVELOPER_ERROR)
        {
            Log.e(LOG_TAG, "onPurchasesUpdated: " +
                    "Developer error means that Google Play " +
                    "does not recognize the configuration. " +
                    "If you are just getting started, make sure you have configured the application correctly in the " +
                    "Google Play Console. The SKU product ID must match and the APK you " +
                    "are using must be signed with release keys."
            );
            Log.e(LOG_TAG, billingResult.getDebugMessage());
            handlePayResult(String.valueOf(billingResult.getResponseCode()), billingResult.getDebugMessage());
        } else
        {
            Log.i(LOG_TAG, "pay fail by:" + billingResult.getDebugMessage());
            handlePayResult(String.valueOf(billingResult.getResponseCode()), billingResult.getDebugMessage());
        }
    }

    /**
     * Stores the id and queries purchases right away, so purchases left unfinished earlier are
     * verified under this user.
     */
    public void onLogin(String userId)
    {
        Log.d(LOG_TAG,"onLogin");
        mUserId = userId;
        queryPurchasesAsync();
    }

    public void onLogout()
    {
        Log.d(LOG_TAG,"onLogout");
        // Clearing the id blocks purchase queries until the next login.
        mUserId = "";
    }

    public void queryInventory(String productIdJson, GDQueryInventoryCallback callback)
    {
        // When the client is not ready, status "-2001" goes straight to this call's callback,
        // which is not stored.
        if(mBillingClient == null || !mBillingClient.isReady())
        {
            try
            {
                JSONObject info = new JSONObject();
                info.putOpt("status", "-2001");
                callback.onCallback(info.toString());
                return;
            } catch (JSONException e)
            {
                e.printStackTrace();
                return;
            }
        }

        _queryInventoryCallback = callback;
        List<String> inappSkuList_consume = new ArrayList<String>();
        List<String> inappSkuList_nconsume = new ArrayList<String>();
        List<String> subsSkuList = new ArrayList<String>();
        if (productIdJson != null)
        {
            try
            {
                JSONObject jsonObject = new JSONObject(productIdJson);
                String tag_consume = "consumable";
                String tag_nonconsume = "nonConsumable";
                String tag_subs = "subs";

                // The input is expected to look like
                // {"consumable":["a"],"nonConsumable":["b"],"subs":["c"]}. getString returns the
                // array as JSON text, which is then parsed again. Missing keys just leave that
                // list empty.
                if (jsonObject.has(tag_consume))
                {
                    String productIds = jsonObject.getString(tag_consume);
                    JSONArray productIdArray = new JSONArray(productIds);
                    for (int index = 0; index < productIdArray.length(); index++)
                    {
                        // A non-string element makes the cast throw. The outer catch swallows it,
                        // and ids collected before that point are still queried.
                        String productId = (String) productIdArray.get(index);
                        if (!mConsumableInAppSkuList.contains(productId))
                        {
                            mConsumableInAppSkuList.add(productId);
                        }
                        inappSkuList_consume.add(productId);
                    }
                }

                if (jsonObject.has(tag_nonconsume))
                {
                    String productIds = jsonObject.getString(tag_nonconsume);
                    JSONArray productIdArray = new JSONArray(productIds);
                    for (int index = 0; index < productIdArray.length(); index++)
                    {
                        String productId = (String) productIdArray.get(index);
                        inappSkuList_nconsume.add(productId);
                    }
                }

                if (jsonObject.has(tag_subs))
                {
                    String productIds = jsonObject.getString(tag_subs);
                    JSONArray productIdArray = new JSONArray(productIds);
                    for (int index = 0; index < productIdArray.length(); index++)
                    {
                        String productId = (String) productIdArray.get(index);
                        subsSkuList.add(productId);
                    }
                }

            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        // Consumable and non-consumable ids share one INAPP query; mConsumableInAppSkuList is what
        // later tells them apart.
        List<String> tempInappList = new ArrayList<>();
        tempInappList.addAll(inappSkuList_consume);
        tempInappList.addAll(inappSkuList_nconsume);

        // With no ids at all, no query runs and the callback is never called.
        if(tempInappList.size() != 0)
        {
            querySkuDetailsAsync(BillingClient.SkuType.INAPP,tempInappList);
        }

        if(subsSkuList.size() != 0)
        {
            querySkuDetailsAsync(BillingClient.SkuType.SUBS,subsSkuList);
        }

    }

    /**
     * Builds a reply such as {"status":"0","info":[...]}, adding "message" only when it is
     * non-empty, and sends it to the stored inventory callback.
     */
    private void handleQueryInventoryResult(String status, String message, JSONArray skuArray)
    {
        try
        {
            JSONObject jsonObject = new JSONObject();
            jsonObject.putOpt("status", status);
            if (skuArray != null)
            {
                jsonObject.putOpt("info", skuArray);
            }

            if (message != null && message.length() != 0)
            {
                jsonObject.putOpt("message", message);
            }
            _queryInventoryCallback.onCallback(jsonObject.toString());
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Validates the game's order JSON, places the order on the server, then launches Play billing
     * for the cached product. Every result, and every failure that calls handlePayResult, goes to
     * the callback stored here.
     */
    public void pay(final String payInfo, final GDPayCallback callback)
    {
        _payCallback = callback;
        final String actorid;
        final String actorlevel;
        final String areaid;
        final String roleName;
        final String gameName;
        final String edition;

        final String money;
        final String gameServerParame;

        final String productId;

        try
        {
            JSONObject payinfoJsonObject = new JSONObject(payInfo);
            JSONObject payQueryParams = new JSONObject();

            // Required keys are checked in order: actorid, actorlevel, areaid, edition, money,
            // gameServerParame, productId. The first missing one stops the call with status -99.
            if (payinfoJsonObject.has("actorid"))
            {
                actorid = payinfoJsonObject.getString("actorid");
                payQueryParams.put("actorid", actorid);
            } else
            {
                Log.i(LOG_TAG,"sdk调试日志，actorid找不到，不可以进行充值");
                handlePayResult("-99","缺少参数actorid");
                return;
            }

            if (payinfoJsonObject.has("actorlevel"))
            {
                actorlevel = payinfoJsonObject.getString("actorlevel");
                payQueryParams.put("actorlevel", actorlevel);
            } else
            {
                Log.i(LOG_TAG,"sdk调试日志，actorlevel找不到，不可以进行充值");
                handlePayResult("-99","actorlevel");
                return;
            }

            if (payinfoJsonObject.has("areaid"))
            {
                areaid = payinfoJsonObject.getString("areaid");
                payQueryParams.put("areaid", areaid);
            } else
            {
                Log.i(LOG_TAG,"sdk调试日志，areaid找不到，不可以进行充值");
                handlePayResult("-99","areaid");
                return;
            }
            // Fixed and device fields are added here, whatever the game sent.
            payQueryParams.put("opersys", "1");

            payQueryParams.put("adchannel", GDServerInfo.adchannel);
            payQueryParams.put("adsubchannel",GDServerInfo.adsubchannel);

            payQueryParams.put("logGameId",GDServerInfo.gamelogid);
            payQueryParams.put("language", GDToolService.getMobileLanguage());
            String bundleId = GDToolService.getPkName(mActivity);
            payQueryParams.put("bundleId",bundleId);

            String imei = GDToolService.getIMEI(mActivity);
            // A null IMEI is sent as an empty device id.
            if (imei != null)
            {
                payQueryParams.put("deviceid", imei);
            } else
            {
                payQueryParams.put("deviceid", "");
            }

            if (payinfoJsonObject.has("edition"))
            {
                edition = payinfoJsonObject.getString("edition");
                payQueryParams.put("edition", edition);
            } else
            {
                Log.i(LOG_TAG,"sdk调试日志，edition找不到，不可以进行充值");
                handlePayResult("-99","edition");
                return;
            }
            // Taken from the login state and empty if onLogin has not run.
            String roleuid = mUserId;

            // roleName and gameName are optional and default to empty strings.
            if (payinfoJsonObject.has("roleName"))
            {
                roleName = payinfoJsonObject.getString("roleName");
            } else
            {
                roleName = "";

            }
            if (payinfoJsonObject.has("gameName"))
            {
                gameName = payinfoJsonObject.getString("gameName");
            } else
            {
                gameName = "";
            }




            if (payinfoJsonObject.has("money"))
            {
                money = payinfoJsonObject.getString("money");
            } else
            {
                GDLog.log("sdk调试日志，money找不到，不可以进行充值"+payinfoJsonObject.toString());
                handlePayResult("-99","缺少参数money");
                return;
            }

            if (payinfoJsonObject.has("gameServerParame"))
            {
                gameServerParame = payinfoJsonObject.getString("gameServerParame");
            } else
            {
                GDLog.log("sdk调试日志，gameServerParam找不到，不可以进行充值"+payinfoJsonObject.toString());
                handlePayResult("-99","缺少参数gameServerParame");
                return;
            }

            if (payinfoJsonObject.has("productId"))
            {
                productId = payinfoJsonObject.getString("productId");
            } else
            {
                GDLog.log("sdk调试日志，productId，不可以进行充值"+payinfoJsonObject.toString());
                handlePayResult("-99","缺少参数productId");
                return;
            }


            GDGooglePayTools.doPay(mActivity,payQueryParams,roleName,gameName,roleuid,money,productId,gameServerParame,new GDHttpCallBack() {
                @Override
                public void onSuccess(JSONObject json)
                {
                    try
                    {
                        // On result 0, "param" is JSON text whose "callBack" replaces
                        // mCallbackURL. That URL is then used when this purchase is verified.
                        int result = json.getInt("result");
                        if (result == 0)
                        {
                            String param = json.getString("param");
                            JSONObject jsonParam = new JSONObject(param);
                            mCallbackURL  = jsonParam.getString("callBack");
                            SkuDetails skuDetails = getSkuDetail(productId);
                            if( skuDetails == null)
                            {
                                handlePayResult("-99","找不到该productId的商品信息，或支付前没有调用查询接口");
                                return;
                            }
                            launchBillingFlow(skuDetails);
                        }
                        else
                        {
                            String msg = json.getString("message");
                            // Server order errors become status -100, with the server's result
                            // code and message appended to the text.
                            handlePayResult("-100","服务器下单错误，错误代码：" + String.valueOf(result)+msg);
                        }
                    } catch (Exception e)
                    {
                        // Any exception here, such as a missing "param", "callBack" or "message",
                        // is reported as -101.
                        e.printStackTrace();
                        handlePayResult("-101","下单网络错误");
                    }
                }

                @Override
                public void onFailure(String error)
                {
                    // A failed order request is only logged; no result reaches the pay callback.
                    Log.i(LOG_TAG,"SDK服务器下单失败" );
                }
            });
        } catch (Exception e)
        {
            // If payInfo is not valid JSON, the error is only printed and the callback is not
            // called.
            e.printStackTrace();
        }
    }

    /**
     * Sends {"status":...} to the latest pay callback, adding "message" only when it is non-empty.
     */
    private void handlePayResult(String status, String message)
    {
        try
        {
            JSONObject jsonObject = new JSONObject();
            jsonObject.putOpt("status", status);
            if (message != null && message.length() != 0)
            {
                jsonObject.putOpt("message", message);
            }
            _payCallback.onCallback(jsonObject.toString());
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Only logs the acknowledgement result. If it fails, the purchase stays unacknowledged and a
     * later purchase query sends it for verification again.
     */
    AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener()
    {
        @Override
        public void onAcknowledgePurchaseResponse(BillingResult response) {
            Log.d(LOG_TAG, "onAcknowledgePurchaseResponse finished. Purchase: " + ", result: " + response);
            if (response.getResponseCode() == BillingClient.BillingResponseCode.OK)
            {
                Log.i(LOG_TAG, "消耗商品已消耗");
            } else
            {
                Log.i(LOG_TAG, "消耗商品消耗失败");
            }
        }
    };

    /**
     * msg is the purchase token. A failed consume is only logged, so the purchase returns in a
     * later query and is retried.
     */
    ConsumeResponseListener consumeResponseListener = new ConsumeResponseListener()
    {
        @Override
        public void onConsumeResponse(BillingResult result, String msg)
        {
            Log.d(LOG_TAG, "Consumption finished. Purchase: " + msg + ", result: " + result);
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK)
            {
                Log.i(LOG_TAG, "消耗商品已消耗");
            } else
            {
                Log.i(LOG_TAG, "消耗商品消耗失败");
            }
        }
    };
}
