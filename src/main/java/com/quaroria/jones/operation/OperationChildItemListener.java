package com.quaroria.jones.operation;

/**
 * Called with the child's state read at dispatch, which may already be out of date when it
 * arrives.
 */
public interface OperationChildItemListener {
    /**
     * This will be called when a child operation changes state.
     *
     * Listeners will probably be called on background threads so you'll need
     * to dispatch the results to the main thread.
     *
     * @param operationChild
     *            Operation object that has changed state.
     * @param operationChildState
     *            OperationState of operationChild
     */
    public void onOperationChildItemStateChange(final Operation<OperationProgress> operationChild, OperationState operationChildState);
}
