/*
 * Checked exception for parsing failures that writes its message or cause to the error log under
 * the parsing category as soon as it is constructed, whether or not it is thrown.
 */
package com.quaroria.jones.utils;

import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;

public class EntityDeliveryServiceParserException extends Exception {
    private static final long serialVersionUID = 1L;

    public EntityDeliveryServiceParserException(String detailMessage) {
        super(detailMessage);
        DpsLog.e(DpsLogCategory.PARSING, detailMessage);
    }

    public EntityDeliveryServiceParserException(Throwable throwable) {
        super(throwable);
        DpsLog.e(DpsLogCategory.PARSING, throwable);
    }
}
