/*
 * Base for operations that free a Purgeable's storage and report the bytes they removed; each one
 * is made cancelable after the base constructor runs.
 */
package com.quaroria.jones.operation.purge;

import com.quaroria.jones.model.Purgeable;
import com.quaroria.jones.operation.Operation;
import com.quaroria.jones.operation.OperationProgress;

public abstract class AbstractPurgeOperation extends Operation<OperationProgress> {

    protected AbstractPurgeOperation(boolean isStateChanging) {
        super(isStateChanging);
    	_isCancelable = true;
    }

    abstract long getBytesPurged();

    abstract Purgeable getPurgeable();
}
