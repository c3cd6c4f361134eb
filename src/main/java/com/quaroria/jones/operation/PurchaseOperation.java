/*
 * Carries out one store purchase for a product on the operation's thread and turns the result into
 * an entitlement. Only OK and ITEM_ALREADY_OWNED responses continue. For an already-owned item, a
 * receipt is looked up among the stored receipts. The receipt is then passed to the entitlement
 * service, after which non-entitlements are cleared and entitlements for the product are
 * refreshed. Every failure throws, so the operation ends failed, and several failure paths first
 * show an alert on the activity's UI thread.
 */
package com.quaroria.jones.operation;

import android.app.AlertDialog;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.R;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.entitlement.EntitlementException;
import com.quaroria.jones.entitlement.EntitlementService;
import com.quaroria.jones.model.ContentElement;
import com.quaroria.jones.purchasing.PurchasingService;
import com.quaroria.jones.purchasing.Receipt;
import com.quaroria.jones.utils.DpsActivity;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.inject.Inject;

/**
 * The PurchaseOperation kicks off the purchase flow and verifies the purchase.
 * If the purchase is successful, the receipt is added to the entitlement
 * service and the entitlements for the product are refreshed.
 */
public class PurchaseOperation extends Operation<Void> {
    @Inject
    EntitlementService _entitlementService;
    @Inject
    PurchasingService _purchasingService;

    private final ContentElement<?> _element;
    private final String _productId;

    private final DpsActivity _activity;

    protected PurchaseOperation(ContentElement element, String productId, DpsActivity activity) {
        super(true);
        _element = element;
        _productId = productId;
        _activity = activity;
    }

    @Override
    protected void doWork() throws Throwable {
        PurchasingService.PurchaseResponse response;
        // The service is set only by member injection, so an operation that was never injected
        // stops here.
        if (_purchasingService == null) {
            throw new IllegalStateException("Attempting to purchase without a purchasing service");
        } else {
            // The purchase call is synchronous on this operation's thread, and its response is
            // inspected directly.
            response = _purchasingService.purchase(_activity, _productId);
            if (response == null) {
                throw new IOException("Null purchase response");
            } else if ((response.response != PurchasingService.Response.ITEM_ALREADY_OWNED)
                    && (response.response != PurchasingService.Response.OK)) {
                // Any other response fails with its name as the message, and only
                // BILLING_UNAVAILABLE shows an alert first.
                if (response.response == PurchasingService.Response.BILLING_UNAVAILABLE) {
                    alert(MainApplication.getResourceString(R.string.alert_billing_unavailable));
                }
                throw new IOException(response.response.toString());
            }

            // An ITEM_ALREADY_OWNED response may come without a store receipt,
            // so look for the product among the stored receipts.
            if (response.response == PurchasingService.Response.ITEM_ALREADY_OWNED) {
                DpsLog.w(DpsLogCategory.PURCHASING,
                        "Item already owned but no store receipt yet. Calling getReceipts()...");

                // The first stored receipt whose productId matches wins. A null list counts as no
                // match, and without a match any receipt already on the response is kept.
                List<Receipt> receipts = _purchasingService.getReceipts();
                if (receipts != null) {
                    for (Receipt r : receipts) {
                        if (_productId.equals(r.productId)) {
                            response.receipt = r;
                            DpsLog.d(DpsLogCategory.PURCHASING, "Found receipt for %s after ITEM_ALREADY_OWNED response",
                                    _productId);
                            break;
                        }
                    }
                }

                if (response.receipt == null) {
                    DpsLog.e(DpsLogCategory.ENTITLEMENT, "No receipt found for %s", _productId);
                    alert(MainApplication.getResourceString(R.string.alert_no_receipt));
                    throw new IOException(response.response.toString());
                }
            }

            try {
                _entitlementService.addReceipt(response.receipt);
            } catch (EntitlementException e) {
                // INVALID_PURCHASE and PROJECT_CONFIGURATION show the exception's own user-facing
                // text, and other codes show a generic message. The exception is rethrown so the
                // operation still fails.
                switch (e.getErrorCode()) {
                case INVALID_PURCHASE:
                case PROJECT_CONFIGURATION:
                    alert(e.getUserFacingErrorMessage());
                    break;
                default:
                    alert(MainApplication.getResourceString(R.string.alert_invalid_purchase));
                    break;
                }
                throw e;

            } catch (IOException e) {
                alert(MainApplication.getResourceString(R.string.alert_invalid_purchase));
                throw e;
            }
        }

        // Reached only after addReceipt succeeded. The refresh covers just this one product.
        _entitlementService.clearNonEntitlements();

        _entitlementService.refreshEntitlements(Arrays.asList(_productId));
    }

    @Override
    protected String getThreadDescription() {
        // Example: element id "a1" and product "p9" give "a1 - product#p9".
        return _element.getId() + " - product#" + _productId;
    }

    /**
     * A null message shows nothing. The dialog is posted to the activity's UI thread because
     * doWork runs off it, and the caller goes on to throw without waiting for the dialog.
     */
    private void alert(final String message) {
        if (message != null) {

            _activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    new AlertDialog.Builder(_activity).setMessage(message).setPositiveButton(R.string.alert_ok, null).show();
                }
            });
        }
    }
}
