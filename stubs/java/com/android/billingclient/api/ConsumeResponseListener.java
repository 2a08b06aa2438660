// Stand-in for Google Play Billing's ConsumeResponseListener: receives the result of a consume
// and the purchase token it was for.
package com.android.billingclient.api;

public interface ConsumeResponseListener {

    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
