// Stand-in for Google Play Billing's Purchase: a bought product, kept as Play's original JSON
// and its signature.
package com.android.billingclient.api;

import java.util.ArrayList;

public class Purchase {

    public interface PurchaseState {
        int PURCHASED = 1;
        int PENDING = 2;
    }

    private final String originalJson;
    private final String signature;
    final String type;
    private final String sku;
    private final String purchaseToken;
    private final int purchaseState;

    Purchase(String originalJson, String signature, String type, String sku, String purchaseToken, int purchaseState) {
        this.originalJson = originalJson;
        this.signature = signature;
        this.type = type;
        this.sku = sku;
        this.purchaseToken = purchaseToken;
        this.purchaseState = purchaseState;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public ArrayList<String> getSkus() {
        ArrayList<String> skus = new ArrayList<String>();
        skus.add(sku);
        return skus;
    }

    @Override
    public String toString() {
        return "Purchase " + originalJson;
    }
}
