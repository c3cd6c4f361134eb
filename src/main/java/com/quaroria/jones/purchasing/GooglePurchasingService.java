/*
 * Wraps Google Play in-app billing behind blocking calls. purchase checks billing support, asks
 * for a buy intent, starts it from the activity on the UI thread, then waits on a latch until the
 * activity result, a cancel or a launch failure completes it. The waiting flow sits in a volatile
 * field shared between the purchasing thread and the UI thread, and finishPurchase completes it
 * only once. Receipts and product details come from direct queries that throw IOException on any
 * answer but OK.
 */
package com.quaroria.jones.purchasing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.android.vending.billing.InAppBillingService;
import com.quaroria.jones.MainApplication;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.utils.DpsActivity;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Purchasing through Google Play's in-app billing (API 3, one-time "inapp" products). Receipts are
 * checked by the entitlement service, not here.
 */
public class GooglePurchasingService implements PurchasingService {

    private static final int BILLING_API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    /**
     * Activity results with any other request code are ignored by handleActivityResult.
     */
    private static final int PURCHASE_REQUEST_CODE = 10001;

    /**
     * Keys of the bundles the billing service sends and receives.
     */
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String ITEM_ID_LIST = "ITEM_ID_LIST";
    private static final String DETAILS_LIST = "DETAILS_LIST";
    private static final String BUY_INTENT = "BUY_INTENT";
    private static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String INAPP_PURCHASE_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    private static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

    private final String _packageName;
    private final InAppBillingService _billingService;

    /** The purchase flow waiting for its activity result; one at a time. */
    private final Object _purchaseLock = new Object();
    /**
     * Written by the purchasing thread and read on the UI thread in handleActivityResult, hence
     * volatile.
     */
    private volatile PendingPurchase _pendingPurchase = null;

    /**
     * One purchase flow, whose latch opens once, after its response is set.
     */
    private static class PendingPurchase {
        final String productId;
        final CountDownLatch done = new CountDownLatch(1);
        volatile PurchaseResponse response;

        PendingPurchase(String productId) {
            this.productId = productId;
        }

        void complete(PurchaseResponse purchaseResponse) {
            // The response is set before the latch opens, so a thread returning from await reads
            // it.
            response = purchaseResponse;
            done.countDown();
        }
    }

    public GooglePurchasingService() {
        Context context = MainApplication.getAppContext();
        _packageName = context.getPackageName();
        _billingService = InAppBillingService.bind(context);
    }

    @Override
    public PurchaseResponse purchase(final DpsActivity activity, String productId) throws IOException {
        // Held for the whole flow, so a second purchase call waits until the first has ended.
        synchronized (_purchaseLock) {
            Response supported = toResponse(_billingService.isBillingSupported(BILLING_API_VERSION, _packageName, ITEM_TYPE_INAPP));
            if (supported != Response.OK) {
                DpsLog.w(DpsLogCategory.PURCHASING, "Billing not supported: %s", supported);
                return new PurchaseResponse(Response.BILLING_UNAVAILABLE, null);
            }

            Bundle buyIntentBundle = _billingService.getBuyIntent(BILLING_API_VERSION, _packageName, productId, ITEM_TYPE_INAPP, null);
            Response response = toResponse(buyIntentBundle.getInt(RESPONSE_CODE));
            if (response != Response.OK) {
                DpsLog.d(DpsLogCategory.PURCHASING, "Purchase of %s answered %s", productId, response);
                return new PurchaseResponse(response, null);
            }

            final PendingIntent buyIntent = buyIntentBundle.getParcelable(BUY_INTENT);
            // The flow is published before the buy screen starts, so a quick result still finds
            // it.
            final PendingPurchase pending = new PendingPurchase(productId);
            _pendingPurchase = pending;
            // The activity must be started on the UI thread; this thread stays behind to wait, and
            // it must not be the UI thread, which would then never get to deliver the result.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        activity.startIntentSenderForResult(buyIntent.getIntentSender(), PURCHASE_REQUEST_CODE, new Intent(), 0, 0, 0);
                    } catch (IntentSender.SendIntentException e) {
                        DpsLog.e(DpsLogCategory.PURCHASING, e, "Could not start the purchase flow");
                        // A flow that never started ends at once with ERROR, so the waiting thread
                        // is released.
                        finishPurchase(pending, new PurchaseResponse(Response.ERROR, null));
                    }
                }
            });

            try {
                pending.done.await();
            } catch (InterruptedException e) {
                // An interrupt ends the flow as cancelled, and the interrupt flag is set again for
                // the caller.
                finishPurchase(pending, new PurchaseResponse(Response.USER_CANCELED, null));
                Thread.currentThread().interrupt();
            }
            return pending.response;
        }
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != PURCHASE_REQUEST_CODE) {
            return;
        }
        // Read once, since a cancel on another thread may clear the field meanwhile.
        PendingPurchase pending = _pendingPurchase;
        if (pending == null) {
            DpsLog.w(DpsLogCategory.PURCHASING, "Purchase result with no purchase waiting");
            return;
        }

        // No data means ERROR; a missing code reads as 0, which toResponse maps to OK.
        Response response = data == null ? Response.ERROR : toResponse(data.getIntExtra(RESPONSE_CODE, 0));
        Receipt receipt = null;
        // A code of OK with a result other than RESULT_OK, as when the user backs out, counts as
        // cancelled.
        if (response == Response.OK && resultCode != Activity.RESULT_OK) {
            response = Response.USER_CANCELED;
        } else if (response == Response.OK) {
            String purchaseData = data.getStringExtra(INAPP_PURCHASE_DATA);
            String signature = data.getStringExtra(INAPP_DATA_SIGNATURE);
            if (purchaseData == null || signature == null) {
                response = Response.ERROR;
            } else {
                // The product id comes from the flow, not from the purchase data.
                receipt = new Receipt(pending.productId, purchaseData, signature);
            }
        }
        DpsLog.d(DpsLogCategory.PURCHASING, "Purchase of %s ended with %s", pending.productId, response);
        finishPurchase(pending, new PurchaseResponse(response, receipt));
    }

    @Override
    public void cancelPurchases() {
        // Releases a waiting purchase with USER_CANCELED; a result arriving later finds no flow
        // waiting and is only logged.
        PendingPurchase pending = _pendingPurchase;
        if (pending != null) {
            finishPurchase(pending, new PurchaseResponse(Response.USER_CANCELED, null));
        }
    }

    @Override
    public List<Receipt> getReceipts() throws IOException {
        List<Receipt> receipts = new ArrayList<Receipt>();
        String continuationToken = null;
        // Pages through owned items: the first query sends a null token, and each answer's token
        // asks for the next page until none is given.
        do {
            Bundle owned = _billingService.getPurchases(BILLING_API_VERSION, _packageName, ITEM_TYPE_INAPP, continuationToken);
            Response response = toResponse(owned.getInt(RESPONSE_CODE));
            // A failed page throws, dropping the receipts of earlier pages.
            if (response != Response.OK) {
                throw new IOException("Owned items query failed: " + response);
            }
            List<String> productIds = owned.getStringArrayList(INAPP_PURCHASE_ITEM_LIST);
            List<String> purchaseData = owned.getStringArrayList(INAPP_PURCHASE_DATA_LIST);
            List<String> signatures = owned.getStringArrayList(INAPP_DATA_SIGNATURE_LIST);
            // The three lists are parallel: index i of each belongs to the same purchase.
            for (int i = 0; i < productIds.size(); i++) {
                receipts.add(new Receipt(productIds.get(i), purchaseData.get(i), signatures.get(i)));
            }
            continuationToken = owned.getString(INAPP_CONTINUATION_TOKEN);
        } while (continuationToken != null);
        return receipts;
    }

    @Override
    public List<Product> getProducts(List<String> productIds) throws IOException {
        Bundle query = new Bundle();
        query.putStringArrayList(ITEM_ID_LIST, new ArrayList<String>(productIds));
        Bundle details = _billingService.getSkuDetails(BILLING_API_VERSION, _packageName, ITEM_TYPE_INAPP, query);
        Response response = toResponse(details.getInt(RESPONSE_CODE));
        if (response != Response.OK) {
            throw new IOException("Product details query failed: " + response);
        }

        List<Product> products = new ArrayList<Product>();
        for (String json : details.getStringArrayList(DETAILS_LIST)) {
            try {
                JSONObject detail = new JSONObject(json);
                // Only productId and price are kept from each detail object; a missing key or bad
                // JSON becomes an IOException.
                products.add(new Product(detail.getString("productId"), detail.getString("price")));
            } catch (JSONException e) {
                throw new IOException("Malformed product details: " + json, e);
            }
        }
        return products;
    }

    private void finishPurchase(PendingPurchase pending, PurchaseResponse response) {
        // Locking on the flow makes its completion atomic: of a result, a cancel and an interrupt,
        // the first to arrive sets the response and the rest change nothing.
        synchronized (pending) {
            // Clears the field only if it still names this flow, so a late finish never clears a
            // newer purchase.
            if (_pendingPurchase == pending) {
                _pendingPurchase = null;
            }
            if (pending.done.getCount() > 0) {
                pending.complete(response);
            }
        }
    }

    /**
     * Store codes map to Response by ordinal: 0 is OK, 1 USER_CANCELED, 7 ITEM_ALREADY_OWNED; a
     * code outside 0 to 8, such as -1 or 12, becomes ERROR.
     */
    private static Response toResponse(int code) {
        Response[] responses = Response.values();
        return (code >= 0 && code < responses.length) ? responses[code] : Response.ERROR;
    }
}
