/*
 * Resets a collection's pin state to NONE and saves it, as one operation run through the Operation
 * framework. The collection id is read once in the constructor and serves both the log line and
 * the thread description.
 */
package com.quaroria.jones.operation.pinning;

import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.model.FilteredCollection;
import com.quaroria.jones.operation.Operation;
import com.quaroria.jones.operation.OperationProgress;

public class ClearPinFlagsOperation extends Operation<OperationProgress>
{
	private final FilteredCollection _collection;
	private final String _collectionId;

	public ClearPinFlagsOperation(final FilteredCollection collection)
	{
		super(true);
		_collection = collection;
		_collectionId = collection.getId();
	}

	@Override
	protected void doWork() throws Throwable
	{
		DpsLog.v(DpsLogCategory.PINNING, "Clearing pin state on Collection %s", _collectionId);

		// The operation's _key and the operation itself are passed with the new state. The change
		// is stored only by the persist call that follows, so dropping that call would leave the
		// reset unsaved.
		_collection.setPinState(_key, this, FilteredCollection.PinState.NONE);
		_collection.persist();
	}

	@Override
	public String getThreadDescription()
	{
		return _collectionId;
	}
}
