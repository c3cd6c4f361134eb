/*
 * Lifecycle states; OperationList runs its failure handling only for FAILED.
 */
package com.quaroria.jones.operation;

public enum OperationState {
    INITIALIZED,
    PAUSED,
    ACTIVE,
    COMPLETED,
    FAILED,
    CANCELLED
}
