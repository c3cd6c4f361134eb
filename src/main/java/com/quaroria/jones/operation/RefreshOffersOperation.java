/*
 * Refreshes the offers for one content element as an operation, writing performance log lines
 * before and after the call to the injected entitlement service.
 */
package com.quaroria.jones.operation;

import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.entitlement.EntitlementService;
import com.quaroria.jones.model.ContentElement;

import javax.inject.Inject;

public class RefreshOffersOperation extends Operation<OperationProgress> {
    @Inject
    EntitlementService _entitlementService;
    private final ContentElement<?> _element;

    public RefreshOffersOperation(ContentElement<?> element) {
        super(false);
        _element = element;
    }

    @Override
    protected void doWork() throws Throwable {
        DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh Offers: %s", DpsLog.getName(_element));

        // If the refresh throws, the exception leaves doWork here, so the "Done" line is logged
        // only when the refresh returns normally.
        _entitlementService.refreshOffers(_element);

        DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh Offers Done: %s", DpsLog.getName(_element));
    }
}
