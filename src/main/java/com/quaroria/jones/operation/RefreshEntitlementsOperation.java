/*
 * Refreshes entitlements for one content element's products unless the element already has an
 * entitlement, logging the start and finish. On any exception, it sets up a log builder on the
 * logging service with the element id and an entitlement error event, then rethrows so the
 * operation fails.
 */
package com.quaroria.jones.operation;

import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.entitlement.EntitlementService;
import com.quaroria.jones.logging.LoggingService;
import com.quaroria.jones.model.ContentElement;

import javax.inject.Inject;

public class RefreshEntitlementsOperation extends Operation<OperationProgress> {

    @Inject
    EntitlementService _entitlementService;
    @Inject
    LoggingService _loggingService;

    private final ContentElement<?> _element;

    public RefreshEntitlementsOperation(ContentElement<?> element) {
        super(true);
        _element = element;
    }

    @Override
    protected void doWork() throws Throwable {
        DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh Entitlements: %s", DpsLog.getName(_element));
        try {
            // An element that already has an entitlement skips the refresh, but the finish line is
            // still logged.
            if (!_element.hasEntitlement()) {
                _entitlementService.refreshEntitlements(_element.getProductIds());
            }
        } catch (Exception e) {
            _loggingService.createLogBuilder().setEntityId(_element.getId()).setClientEvent(LoggingService.ClientEvent.EntitlementUpdateError).setMessage(
                    "Error updating entitlements");
            // The original exception is rethrown, so the finish line is not logged on failure.
            throw e;
        }
        DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh Entitlements Done: %s", DpsLog.getName(_element));
    }
}
