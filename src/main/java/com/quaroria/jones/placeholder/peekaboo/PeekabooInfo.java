/*
 * Holds the mutable per-pane state that PeekabooView draws from: the entity controller shown, its
 * download flag and operation, timing values, window location and lifecycle state.
 */
package com.quaroria.jones.placeholder.peekaboo;

import com.quaroria.jones.collectionview.controller.AbstractEntityViewController;
import com.quaroria.jones.collectionview.controller.WindowLocation;
import com.quaroria.jones.content.delegates.IContentLifecycle;
import com.quaroria.jones.operation.Operation;
import com.quaroria.jones.operation.OperationProgress;

public class PeekabooInfo
{
	public int currentCollectionSize;
	public AbstractEntityViewController viewController;
	public boolean downloaded;
	public Operation<OperationProgress> operation;
	public WindowLocation location;
	public IContentLifecycle.LifecycleState state;
	public Long downloadStartTime;
	public Long downloadDuration;
	
	public PeekabooInfo()
	{
		viewController = null;
		currentCollectionSize = 0;
		downloaded = false;
		// The timing fields start at 0 rather than null, and PeekabooView prints a zero duration
		// as N/A.
		downloadStartTime = 0L;
		downloadDuration =  0L;
		operation = null;
		location = null;
		state = null;
	}
}
