package com.quaroria.jones.operation;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.model.Article;
import com.quaroria.jones.model.factory.EntityFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static org.junit.Assert.assertEquals;

/**
 * A purchase through the settings' store (GooglePlay), which the store refuses.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseOperationTest {

    @Test
    public void aPurchaseTheStoreRefusesFailsBeforeAnyReceipt() throws Exception {
        final Article article = MainApplication.getApplication().getApplicationGraph()
                .get(EntityFactory.class).getOrCreateArticle("paid-article");

        // Purchases start off the UI thread, as OfferItemView starts them. The store refuses before
        // the activity is needed.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        PurchaseOperation operation;
        try {
            operation = executor.submit(new Callable<PurchaseOperation>() {
                @Override
                public PurchaseOperation call() {
                    return article.purchase("com.quaroria.jones.issue1", null);
                }
            }).get();
        } finally {
            executor.shutdown();
        }
        operation.waitForCompletion();

        assertEquals(OperationState.FAILED, operation.getState());
        assertEquals("ITEM_UNAVAILABLE", operation.getThrowable().getMessage());
    }
}
