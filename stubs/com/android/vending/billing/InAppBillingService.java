// Stand-in for Google Play's in-app billing service (IInAppBillingService, billing API 3, which an
// app binds through the action com.android.vending.billing.InAppBillingService.BIND). Google Play
// is not served by any registry. This store sells nothing: every purchase is refused with
// ITEM_UNAVAILABLE, it has no products and no owned items. Only a test's own call to
// addOwnedItem changes that.
package com.android.vending.billing;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

public final class InAppBillingService {

    private static final int RESULT_OK = 0;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;
    private static final int RESULT_ITEM_ALREADY_OWNED = 7;

    /** One store per application, so state set by one test does not reach another. */
    private static final Map<Context, InAppBillingService> SERVICES = new WeakHashMap<Context, InAppBillingService>();

    private final ArrayList<String> _ownedItems = new ArrayList<String>();

    private InAppBillingService() {
    }

    /**
     * The billing service of the application that the context belongs to.
     */
    public static synchronized InAppBillingService bind(Context context) {
        Context application = context.getApplicationContext();
        InAppBillingService service = SERVICES.get(application);
        if (service == null) {
            service = new InAppBillingService();
            SERVICES.put(application, service);
        }
        return service;
    }

    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Answers OK for any API version and type, where Google Play answers BILLING_UNAVAILABLE
        // (3) for a version or type it does not support.
        return RESULT_OK;
    }

    /**
     * No product is for sale, so DETAILS_LIST is always empty.
     */
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
        return result;
    }

    /**
     * Never hands out a BUY_INTENT: an owned item answers ITEM_ALREADY_OWNED, anything else
     * ITEM_UNAVAILABLE.
     */
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", _ownedItems.contains(sku) ? RESULT_ITEM_ALREADY_OWNED : RESULT_ITEM_UNAVAILABLE);
        return result;
    }

    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (String sku : _ownedItems) {
            data.add("{\"packageName\":\"" + packageName + "\",\"productId\":\"" + sku
                    + "\",\"purchaseState\":0,\"purchaseToken\":\"stand-in-" + sku + "\"}");
            signatures.add("");
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_OK);
        // The type and continuation token are ignored, so subscriptions and in-app items share one
        // list and no INAPP_CONTINUATION_TOKEN is ever returned, unlike Google Play.
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(_ownedItems));
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }

    /**
     * For tests only: makes the store report the item as owned (unsigned).
     */
    public synchronized void addOwnedItem(String sku) {
        _ownedItems.add(sku);
    }
}
