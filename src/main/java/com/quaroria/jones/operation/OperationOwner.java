/*
 * Contract for objects that are told when operations register and complete, expose the current
 * state-changing operation, and validate keys.
 */
package com.quaroria.jones.operation;

import com.quaroria.jones.utils.KeyValidator;

public interface OperationOwner extends KeyValidator {

    void registerOperation(Operation<?> operation);

    void operationComplete(Operation<?> operation);

    Operation<?> getCurrentStateChangingOperation();
}
