/*
 * Declares the blocking in-app purchase calls, the store's answer codes, and the result of a
 * purchase, which pairs a code with the receipt of a purchase just made.
 */
package com.quaroria.jones.purchasing;

import android.content.Intent;

import com.quaroria.jones.utils.DpsActivity;

import java.io.IOException;
import java.util.List;

/**
 * The app store's in-app purchasing. The calls block, so they run off the UI thread.
 */
public interface PurchasingService {

    /**
     * The store's answers, in the order of its response codes.
     */
    enum Response {
        /**
         * The order is the store's code order: GooglePurchasingService maps a code to the constant
         * at that ordinal, so 0 is OK and 7 ITEM_ALREADY_OWNED; reordering or inserting constants
         * changes every mapping.
         */
        OK,
        USER_CANCELED,
        SERVICE_UNAVAILABLE,
        BILLING_UNAVAILABLE,
        ITEM_UNAVAILABLE,
        DEVELOPER_ERROR,
        ERROR,
        ITEM_ALREADY_OWNED,
        ITEM_NOT_OWNED
    }

    /**
     * The store's answer to a purchase; the receipt is set only for a purchase just made.
     */
    class PurchaseResponse {
        public final Response response;
        public Receipt receipt;

        /**
         * Both arguments are stored as given; GooglePurchasingService passes a null receipt for
         * every answer but a completed purchase.
         */
        public PurchaseResponse(Response response, Receipt receipt) {
            this.response = response;
            this.receipt = receipt;
        }
    }

    /**
     * Runs the store's purchase flow from the activity and waits for its end.
     */
    PurchaseResponse purchase(DpsActivity activity, String productId) throws IOException;

    /**
     * The receipts of everything the store's user owns.
     */
    List<Receipt> getReceipts() throws IOException;

    /**
     * The products the store sells among the given ids.
     */
    List<Product> getProducts(List<String> productIds) throws IOException;

    /**
     * Passes on an activity result; results of other requests are ignored.
     */
    void handleActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * Ends a purchase flow still waiting for its result as cancelled.
     */
    void cancelPurchases();
}
