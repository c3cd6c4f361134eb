/*
 * Records a given last-accessed time on any Purgeable and saves it, as a state-changing operation
 * that produces no result value.
 */
package com.quaroria.jones.operation.purge;

import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.model.Purgeable;
import com.quaroria.jones.operation.Operation;

public class UpdateAccessedTimeOperation extends Operation<Void> {

    private final Purgeable _purgeable;
    private final long _lastAccessedTime;

    public UpdateAccessedTimeOperation(Purgeable purgeable, long lastAccessedTime) {
        super(true /* isStateChanging */);
        _purgeable = purgeable;
        _lastAccessedTime = lastAccessedTime;
    }

    @Override
    public void doWork() throws Throwable {
        DpsLog.d(DpsLogCategory.FILE_PURGE, "Updating last accessed time of %s to time %d, %s",
                _purgeable.getClass().getSimpleName(), _lastAccessedTime, _purgeable.getId());
        // The time is stored exactly as passed in, with no comparison to the current value and no
        // interruption check, and persist follows to save it.
        _purgeable.setLastAccessedTime(_key, _lastAccessedTime);
        _purgeable.persist();
    }

    @Override
    public String getThreadDescription() {
        return _purgeable.getId();
    }

}
