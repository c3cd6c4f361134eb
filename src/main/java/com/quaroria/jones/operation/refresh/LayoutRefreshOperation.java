/*
 * Refreshes a layout and, before the layout itself is updated, makes sure each card template
 * listed in its descriptor exists locally. processDependencies loads or creates and persists every
 * template. It starts a background refresh for each template that is still a shell, then blocks on
 * a latch until every one reports back. A failure recorded by any worker is rethrown, so the
 * layout refresh fails too.
 */
package com.quaroria.jones.operation.refresh;

import com.quaroria.jones.model.CardTemplate;
import com.quaroria.jones.model.Layout;
import com.quaroria.jones.model.factory.EntityFactory;
import com.quaroria.jones.model.vo.CardTemplateDescriptor;
import com.quaroria.jones.model.vo.EntityDescriptor;
import com.quaroria.jones.model.vo.LayoutDescriptor;
import com.quaroria.jones.model.vo.LinkDescriptor;
import com.quaroria.jones.operation.OperationState;
import com.quaroria.jones.operation.exceptions.OperationException;
import com.quaroria.jones.utils.concurrent.BackgroundExecutor;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.inject.Inject;

public class LayoutRefreshOperation extends EntityRefreshOperation {

    // --------------------------------------------------------------------------------------------
    // Member Variables
    // --------------------------------------------------------------------------------------------
    @Inject EntityFactory _entityFactory;
    @Inject BackgroundExecutor _executor;
    /**
     * Holds the last failure written by a card template worker; processDependencies reads it only
     * after the latch has opened.
     */
    private Exception _exception;

    private final Layout _layout;

    // --------------------------------------------------------------------------------------------
    // Constructor
    // --------------------------------------------------------------------------------------------

    public LayoutRefreshOperation(Layout layout) {
        super(layout);

        _layout = layout;
    }

    @Override
    protected void processDependencies(EntityDescriptor newDesc) throws Throwable {
        LayoutDescriptor ld = (LayoutDescriptor) newDesc;
        // Templates come embedded in the descriptor's cardTemplates link; without that link there
        // is nothing to do.
        LinkDescriptor link = ld.links.get("cardTemplates");

        if (link != null) {
            List<CardTemplateDescriptor> cardTemplateDescriptors = (List<CardTemplateDescriptor>) link.otherData.get("cardTemplates");
            // The latch starts at the template count, and each template counts down once: right
            // away when it is not a shell, or in its worker's finally block. With three templates
            // of which one is a shell, two count down in the loop and await waits for the worker.
            // An empty list gives a zero latch, so await returns at once.
            CountDownLatch latch = new CountDownLatch(cardTemplateDescriptors.size());
            for (CardTemplateDescriptor cardTemplateDescriptor : cardTemplateDescriptors) {
                CardTemplate cardTemplate = _entityFactory.getOrCreateCardTemplate(cardTemplateDescriptor);
                cardTemplate.persist();

                if (cardTemplate.isShell()) {
                    _executor.execute(refreshCardTemplate(cardTemplate, latch));
                } else {
                    latch.countDown();
                }
            }

            latch.await();
            // If several workers fail, only the value written last is thrown.
            if (_exception != null)
                throw _exception;
        }
    }

    private Runnable refreshCardTemplate(final CardTemplate cardTemplate, final CountDownLatch latch) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    // Gets the template's refresh operation and waits for it to finish; any final
                    // state other than COMPLETED counts as failure.
                    EntityRefreshOperation refresh = cardTemplate.refresh();
                    refresh.waitForCompletion();

                    if (!refresh.getState().equals(OperationState.COMPLETED)) {
                        _exception = new Exception("Failed to refresh CardTemplate");
                    }
                } catch (InterruptedException e) {
                    _exception = new Exception("CardTemplate update was interrupted", e);
                } catch (OperationException e) {
                    _exception = new Exception("CardTemplate update didn't start correctly", e);
                } finally {
                    // Counting down in finally keeps the layout's await from blocking forever when
                    // the template refresh throws.
                    latch.countDown();
                }
            }
        };
    }

    @Override
    public String getThreadDescription() {
        return _layout.toString();
    }

}
