/*
 * Keeps at most one prefetch operation per card and schedules each through a TaskScheduler that is
 * given this object as its TaskQueue. requestPrefetch asks the factory for a card prefetch
 * operation for Article or Collection cards and records it in _pendingOperations keyed by card. It
 * then schedules the operation. The operation's removed signal drops the card from that map so the
 * card can be requested again. Registered blockers keep the scheduler paused from the first
 * registration until the last removal. Map and queue changes lock on this instance, while blockers
 * lock on their own set.
 */
package com.quaroria.jones.operation.prefetch;

import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.model.Article;
import com.quaroria.jones.model.Card;
import com.quaroria.jones.model.Collection;
import com.quaroria.jones.model.ContentElement;
import com.quaroria.jones.operation.Operation;
import com.quaroria.jones.operation.OperationFactory;
import com.quaroria.jones.signal.Signal;
import com.quaroria.jones.utils.PreferencesService;
import com.quaroria.jones.utils.concurrent.BackgroundExecutor;
import com.quaroria.jones.utils.concurrent.TaskQueue;
import com.quaroria.jones.utils.concurrent.TaskScheduler;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * This Manager receives prefetch requests for cards. It determines whether the content of a Card
 * (Articles or Collections) should be prefetched.
 *
 * It manages a queue of operations and runs them one at a time.
 * Additionally, the queue can be paused while there are prefetch blockers registered.
 */
@Singleton
public class PrefetchManager implements TaskQueue<Operation> {

	/**
	 * Holds cards whose operation has been requested and not yet removed. Because the card is the
	 * key, a second request for an equal card schedules nothing.
	 */
	private final Map<Object, OperationData> _pendingOperations = new HashMap<Object, OperationData>();
	/**
	 * FIFO store behind the TaskQueue methods: add appends to the tail and poll takes the head.
	 */
	private final LinkedList<Operation> _inactiveOperationQueue = new LinkedList<Operation>();
	/**
	 * Objects currently holding the scheduler paused. This set is guarded by its own monitor
	 * rather than by this instance.
	 */
	private final Set<Object> _prefetchBlockers = new HashSet<Object>();
	private final OperationFactory _operationFactory;
	private final PreferencesService _preferencesService;
	private final TaskScheduler<Operation> _scheduler;


	@Inject
	public PrefetchManager(final OperationFactory operationFactory, final BackgroundExecutor executor, final PreferencesService preferencesService) {
		_operationFactory = operationFactory;
		_preferencesService = preferencesService;
		_scheduler = new TaskScheduler<Operation>(executor, this, 1);
	}

	public void requestPrefetch(final Card card) {
		Operation op = null;

		synchronized (this) {
			if (!_pendingOperations.containsKey(card)) {
				// The preference is read only for cards not already pending. When it is true, the
				// request is dropped without logging.
				if (_preferencesService.getBoolean("DisableCardPrefetch", false)) {
					return;
				}

				final ContentElement contentElement = card.getContentElement();

				// Any other element type is logged and skipped, which leaves op null so nothing is
				// scheduled.
				if (contentElement instanceof Article ||
						contentElement instanceof Collection) {

					DpsLog.d(
							DpsLogCategory.PREFETCH,
							"Requested prefetch for card \"%s\"",
							contentElement.getName()
					);

					op = _operationFactory.createPrefetchCardOperationsList(card);

					final OperationData data = new OperationData(op, new Signal.Handler() {
						@Override
						public void onDispatch(final Object data) {
							// Locks the manager rather than the handler because it edits the same
							// map as requestPrefetch and cancelPrefetch.
							synchronized (PrefetchManager.this) {
								_pendingOperations.remove(card);

								DpsLog.v(
										DpsLogCategory.PREFETCH,
										"Completed prefetch operation for \"%s\"",
										card.getContentElement().getName()
								);
							}
						}
					});

					// The handler is attached before the map entry is stored, both under the
					// manager's lock. Because the handler also takes that lock, a removal signal
					// fired in between waits until the entry is in place.
					op.getRemovedSignal().add(data.removedHandler);
					_pendingOperations.put(card, data);
				} else {
					DpsLog.v(
							DpsLogCategory.PREFETCH,
							"Not prefetching content for %s card \"%s\"",
							contentElement.getClass().getSimpleName(),
							contentElement.getName()
					);
				}
			}
		}

		// Schedule this task
		if (op != null) {
			// Called after the monitor is released, so scheduling happens without holding this
			// object's lock.
			_scheduler.schedule(op);
		}
	}

	public synchronized void cancelPrefetch(final Card card) {
		if (_pendingOperations.containsKey(card)) {

			DpsLog.d(
					DpsLogCategory.PREFETCH,
					"Unregistering prefetch request for card \"%s\"",
					card.getContentElement().getName()
			);

			// Only forgets the card; the scheduled operation is left as is. A later request for
			// the same card will now create and schedule a new one.
			_pendingOperations.remove(card);
		}
	}

	public void registerPrefetchBlocker(final Object blocker) {
		synchronized (_prefetchBlockers) {
			// Set.add returns false for a blocker that is already registered, so a duplicate
			// neither counts twice nor pauses again; only the first blocker pauses the scheduler.
			if (_prefetchBlockers.add(blocker)) {
				if (_prefetchBlockers.size() == 1) {

					DpsLog.d(
							DpsLogCategory.PREFETCH,
							"We have a prefetch blocker. Preventing new prefetch operations from being started."
					);

					_scheduler.pause();
				}
			}
		}
	}

	public void unregisterPrefetchBlocker(final Object blocker) {
		synchronized (_prefetchBlockers) {
			// Removing an unknown blocker does nothing, and the scheduler resumes only when the
			// set becomes empty.
			if (_prefetchBlockers.remove(blocker)) {
				if (_prefetchBlockers.isEmpty()) {

					DpsLog.d(
							DpsLogCategory.PREFETCH,
							"All prefetch blockers have been removed. No longer preventing prefetch operations."
					);

					_scheduler.resume();
				}
			}
		}
	}

	@Override
	public synchronized boolean add(final Operation runnable) {
		return _inactiveOperationQueue.add(runnable);
	}

	@Override
	public synchronized void clear() {
		// Clears the pending entries as well as the queued operations, so every card can be
		// requested again.
		_pendingOperations.clear();
		_inactiveOperationQueue.clear();
	}

	@Override
	public synchronized boolean remove(final Object runnable) {
		return _inactiveOperationQueue.remove(runnable);
	}

	@Override
	public synchronized Operation poll() {
		Operation op = null;

		// Returns null on an empty queue instead of letting LinkedList.removeFirst throw.
		if (!_inactiveOperationQueue.isEmpty())
		{
			op = _inactiveOperationQueue.removeFirst();
		}

		return op;
	}

	/**
	 * Pairs an operation with the removed-signal handler registered on it.
	 */
	private class OperationData {
		public final Operation operation;
		public final Signal.Handler removedHandler;

		public OperationData(final Operation operation, final Signal.Handler removedHandler) {
			this.operation = operation;
			this.removedHandler = removedHandler;
		}

	}
}
