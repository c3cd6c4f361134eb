/*
 * Pairs a product id with the store's purchase data and signature, and serializes the latter two
 * as a JSON object.
 */
package com.quaroria.jones.purchasing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Proof of a store purchase. {@link #toString()} is the form sent to the entitlement service:
 * a JSON object with the store's signed purchase data and its signature.
 */
public class Receipt {
    public final String productId;
    private final String _purchaseData;
    private final String _signature;

    public Receipt(String productId, String purchaseData, String signature) {
        this.productId = productId;
        _purchaseData = purchaseData;
        _signature = signature;
    }

    @Override
    public String toString() {
        try {
            // Gives an object with the keys purchaseData and signature, their values escaped as
            // JSON strings; the product id is left out.
            return new JSONObject().put("purchaseData", _purchaseData).put("signature", _signature).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
