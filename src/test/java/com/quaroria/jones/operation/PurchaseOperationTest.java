/*
 * Runs two purchases of an article and checks how each PurchaseOperation ends. The first purchase
 * runs on a worker thread with no activity and no local services, then blocks on
 * waitForCompletion. The second starts the local services and marks a product as owned in the
 * billing service. It then launches the collection screen, waits for the article to be stored,
 * purchases from a worker thread and polls until the operation is done. Both tests expect FAILED
 * and read the cause from getThrowable; the second also looks for the alert among the shown
 * dialogs and stops the services in finally.
 */
package com.quaroria.jones.operation;

import android.app.AlertDialog;
import android.content.Intent;

import com.android.vending.billing.InAppBillingService;
import com.quaroria.jones.MainApplication;
import com.quaroria.jones.R;
import com.quaroria.jones.collectionview.CollectionActivity;
import com.quaroria.jones.entitlement.EntitlementException;
import com.quaroria.jones.model.Article;
import com.quaroria.jones.model.factory.EntityFactory;
import com.quaroria.jones.utils.DatabaseUtils;
import com.quaroria.jones.utils.DpsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import localservices.LocalServices;

import static com.quaroria.jones.JobTestSupport.resetOncePerProcessFlags;
import static com.quaroria.jones.JobTestSupport.startLocalServices;
import static com.quaroria.jones.JobTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * A purchase through the settings' store (GooglePlay), which the store refuses, and the receipt of
 * an item the store says is owned, which the entitlement service refuses.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseOperationTest {

    @Test
    public void aPurchaseTheStoreRefusesFailsBeforeAnyReceipt() throws Exception {
        // The article is taken from the application graph's EntityFactory by name alone, with
        // nothing stored or started beforehand.
        final Article article = MainApplication.getApplication().getApplicationGraph()
                .get(EntityFactory.class).getOrCreateArticle("paid-article");

        // Purchases start off the UI thread, as OfferItemView starts them. The store refuses before
        // the activity is needed.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        PurchaseOperation operation;
        try {
            // get blocks the test thread until purchase has returned the operation, and rethrows
            // anything thrown in call wrapped in an ExecutionException; the operation itself may
            // still be running.
            operation = executor.submit(new Callable<PurchaseOperation>() {
                @Override
                public PurchaseOperation call() {
                    // Passing a null activity is what the comment above relies on: the store has
                    // to refuse before any activity is used.
                    return article.purchase("com.quaroria.jones.issue1", null);
                }
            }).get();
        } finally {
            // Shutting down in finally ends the worker thread even when get throws.
            executor.shutdown();
        }
        // Reading the state before completion could see a state that is not final yet.
        operation.waitForCompletion();

        assertEquals(OperationState.FAILED, operation.getState());
        // The store's error name has to arrive unchanged as the throwable's message, since the
        // comparison is exact.
        assertEquals("ITEM_UNAVAILABLE", operation.getThrowable().getMessage());
    }

    @Test
    public void theReceiptOfAnOwnedItemGoesToTheEntitlementServiceWhichRefusesIt() throws Exception {
        // Done before the services start and the activity is built, so this test's start runs its
        // per-process steps again.
        resetOncePerProcessFlags();
        LocalServices services = startLocalServices(new File("stubs/server/content"));
        try {
            // The product is marked owned before the activity starts, so both the restore at start
            // and the purchase below see it as owned.
            InAppBillingService.bind(RuntimeEnvironment.getApplication()).addOwnedItem("com.quaroria.local.protected1");
            // The start restores purchases with the same receipt, which the service refuses too.
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            // setup drives the activity through create, start and resume, which sets off the app's
            // start work.
            DpsActivity activity = Robolectric.buildActivity(CollectionActivity.class, launcher).setup().get();
            DatabaseUtils database = MainApplication.getApplication().getApplicationGraph().get(DatabaseUtils.class);
            // Loading the collection runs off the test thread, so the test polls; the article is
            // fetched again afterwards because the lambda only yields a boolean.
            waitFor(() -> database.getLatestArticleByName("protected1") != null);
            Article article = database.getLatestArticleByName("protected1");

            // The store answers ITEM_ALREADY_OWNED, so the operation sends the stored receipt.
            PurchaseOperation operation = Executors.newSingleThreadExecutor()
                    .submit(() -> article.purchase("com.quaroria.local.protected1", activity)).get();
            // The operation completes asynchronously, so its state is read only after isDone turns
            // true.
            waitFor(operation::isDone);

            assertEquals(OperationState.FAILED, operation.getState());
            // The cast requires the failure to be an EntitlementException; any other throwable
            // fails the test with a ClassCastException rather than a mismatch.
            assertEquals("INVALID_PURCHASE", ((EntitlementException) operation.getThrowable()).getErrorCode().name());
            // Among the dialogs shown (the first start also asks for the analytics opt-in).
            String invalidPurchase = activity.getString(R.string.alert_invalid_purchase);
            // Dialogs appear asynchronously and there is more than one, so the test polls until
            // some AlertDialog shows exactly the invalid-purchase message.
            waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof AlertDialog
                    && invalidPurchase.contentEquals(shadowOf((AlertDialog) dialog).getMessage())));
            // The refused receipt must leave the article without an entitlement.
            assertFalse(article.isEntitled());
        } finally {
            // Stopped in finally so a failed assertion doesn't leave the services running into the
            // next test.
            services.stop();
        }
    }
}
