package com.quaroria.jones.content.overlays.binding;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.R;
import com.quaroria.jones.analytics.AnalyticsTracker;
import com.quaroria.jones.articlemodel.BaseOverlayAction;
import com.quaroria.jones.articlemodel.OnEventOverlayBinding;
import com.quaroria.jones.articlemodel.OpenLinkAction;
import com.quaroria.jones.articlemodel.OverlayAction;
import com.quaroria.jones.articlemodel.OverlayActionGroup;
import com.quaroria.jones.articlemodel.SleepOverlayAction;
import com.quaroria.jones.collectionview.CollectionContext;
import com.quaroria.jones.collectionview.controller.NavigationController;
import com.quaroria.jones.content.overlays.ButtonOverlayView;
import com.quaroria.jones.content.overlays.IOverlayView;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.utils.FileUtils;
import com.quaroria.jones.utils.SharedResourceUtils;
import com.quaroria.jones.utils.UriUtils;
import com.quaroria.jones.utils.concurrent.BackgroundExecutor;
import com.quaroria.jones.utils.concurrent.ThreadUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Creates Runnable tasks for the various OverlayActions.
 */
public class OverlayActionTasks {

	// Action Task synchronization delegate
	private interface ActionTaskDelegate extends IOverlayActionTarget.ExecutionDelegate {
		/**
		 * Waits for the action to complete or be canceled.
		 */
		public void await();

		/**
		 * Checks if the action was canceled.
		 *
		 * @return True if the action was canceled, false otherwise.
		 */
		public boolean isCanceled();
	}

	// A delegate that does nothing
	private static final class NonBlockingDelegate implements ActionTaskDelegate {
		/**
		 * Do nothing.
		 */
		public void done() {

		}

		/**
		 * Do nothing.
		 */
		public void cancel() {

		}

		/**
		 * Do nothing.
		 */
		public void await() {

		}

		/**
		 * Do nothing.
		 *
		 * @return False.
		 */
		public boolean isCanceled() {
			// Never reports cancellation, so a task run outside a group cannot stop its caller.
			return false;
		}
	}

	// A delegate that blocks until done() is called or the action is canceled
	private static final class BlockingDelegate implements ActionTaskDelegate {
		/**
		 * Flag indicating if the action was canceled or not.
		 */
		private volatile boolean _canceled = false;

		/**
		 * The flag used for synchronizing.
		 */
		private final CountDownLatch _flag = new CountDownLatch(1);

		/**
		 * Releases the one thread waiting in await(); extra calls after the count reaches zero
		 * have no effect.
		 */
		public void done() {
			_flag.countDown();
		}

		/**
		 * Cancels method execution.
		 */
		public void cancel() {
			// Setting the flag before counting down, under the same lock isCanceled() takes, means
			// a thread woken by await() sees the cancel.
			synchronized (this) {
				_canceled = true;
				_flag.countDown();
			}

		}

		/**
		 * Waits for the action to complete.
		 */
		public void await() {
			try {
				// Blocks until done() or cancel() is called once; if the target calls neither, the
				// group thread waits for good.
				_flag.await();
			} catch (InterruptedException e) {
				// An interrupt is turned into cancellation so the enclosing group loop stops the
				// same way as an explicit cancel.
				throw new CancellationException();
			}
		}

		/**
		 * Checks if the action was canceled.
		 *
		 * @return True if the action was canceled, false otherwise.
		 */
		public synchronized boolean isCanceled() {
			return _canceled;
		}
	}

	// Task that runs an action
	private static class SimpleActionTask implements Runnable {
		// The service providing access to targets by id
		private final OverlayBindingActionService _bindingService;

		// The action to execute
		private final OverlayAction _action;

		// The view that initiated the event
		private final IOverlayView _sender;

		// Flag indicating if the task is being run as part of an ActionGroup or not
		private final boolean _forGroup;

		// The action type that initiated the task
		private final OnEventOverlayBinding.Type _event;

		/**
		 * @param action The action to execute.
		 * @param sender The view that initiated this action
		 * @param bindingService The service providing access to targets by id.
		 */
		SimpleActionTask(final OverlayAction action, final IOverlayView sender,
				final OnEventOverlayBinding.Type event,
				final OverlayBindingActionService bindingService, final boolean forGroup) {
			_bindingService = bindingService;
			_action = action;
			_sender = sender;
			_forGroup = forGroup;
			_event = event;
		}


		public void run() {
			final IOverlayActionTarget target = resolveTarget();

			if (target != null) {
				invokeActionOnTarget(target);
			}
		}

		/**
		 * Executes the action on the target, blocking until it finishes when run as part of a group.
		 *
		 * @param target The target for the action.
		 */
		private void invokeActionOnTarget(final IOverlayActionTarget target) {
			// Only group members block, so each step of a sequence finishes before the next
			// starts; a standalone action returns at once.
			ActionTaskDelegate delegate;
			if (_forGroup) {
				delegate = new BlockingDelegate();
			} else {
				delegate = new NonBlockingDelegate();
			}

			target.executeAction(_action, delegate, _event);
			// For the non-blocking delegate this returns at once, and isCanceled() below is then
			// always false.
			delegate.await();
			if (delegate.isCanceled()) {
				// Propagates up through nested tasks to the nearest group run(), which catches it
				// and ends that group.
				throw new CancellationException();
			}
		}

		/**
		 * Attempts to find the target of the action.
		 *
		 * @return The target of the action.
		 */
		private IOverlayActionTarget resolveTarget() {
			// With a target id the action goes only to that overlay; a missing or non-target
			// overlay yields null and the action is skipped.
			if (_sender.getArticle() != null && _action.target != null) {
				final View target = _bindingService.getOverlayById(_sender.getArticle(), _action.target);
				// Ensure it is a valid target.
				if (target instanceof IOverlayActionTarget) {
					return (IOverlayActionTarget)target;
				}
			} else if (_sender instanceof IOverlayActionTarget) {
				return (IOverlayActionTarget)_sender;
			}

			return null;
		}
	}

	// Task that opens a link.
	public static class OpenLinkActionTask implements Runnable {
		// The url/uri to use
		private final Uri _uri;

		// Flag indicating if the link should be opened in the app
		private final boolean _openInApp;

		// Used to call the app's navigation controller
		private final NavigationController _navController;

		// Flag indicating if the user must confirm before the link is opened
		private final boolean _requestConfirmation;

		// The view that initiated the event
		private final IOverlayView _sender;

		// The id of the overlay that triggered the action
		private final String _overlayId;

		@Inject
		FileUtils _fileUtils;
		@Inject
		ThreadUtils	_threadUtils;
		@Inject
		SharedResourceUtils _sharedResourceUtils;

		OpenLinkActionTask(final OpenLinkAction action, final IOverlayView sender, final String overlayId,
				final NavigationController navController) {

			// Injection must happen before the uri block below, which uses _fileUtils and
			// _sharedResourceUtils.
			MainApplication.getApplication().getApplicationGraph().inject(this);
			// A uri without a scheme is resolved against the article's HTMLResources folder
			if (action.uri != null && action.uri.getScheme() == null) {
				final File htmlResRoot = _fileUtils.appendPathToFile(sender.getArticle().getRoot().getParentFile(), "HTMLResources");
				// Only the first "HTMLResources" in the path is replaced with a file uri of the
				// HTMLResources folder beside the article root.
				final String origHtmlResourcePath = action.uri.getPath()
						.replaceFirst("HTMLResources", "file://" + htmlResRoot.getAbsolutePath());
				_uri = _sharedResourceUtils.convertArticleSharedResourceUri(sender.getArticle(), Uri.parse(origHtmlResourcePath));
			} else {
				_uri = action.uri;
			}
			_sender = sender;
			_navController = navController;
			_openInApp = action.openInApp;
			_requestConfirmation  = action.requestConfirmation;
			_overlayId = overlayId;
		}

		@Override
		public void run() {
			// execute the link action on the ui thread
			_threadUtils.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					final String scheme = _uri != null ? _uri.getScheme() : null;

					// Also reached when a relative uri could not be given a scheme by the
					// conversion above.
					if (scheme == null) {
						DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot activate link because uri scheme is null.");
					} else if (scheme.equalsIgnoreCase("navto")) {
						((ButtonOverlayView)_sender).getTracker().trackUrlClick(
								_uri.toString(),
								AnalyticsTracker.UrlDestination.IN_APP_VIEWER);
						_navController.handleNavToUri(_uri);
					} else if (scheme.equalsIgnoreCase("goto")) {
						((ButtonOverlayView)_sender).getTracker().trackUrlClick(
								_uri.toString(),
								AnalyticsTracker.UrlDestination.IN_APP_VIEWER);
						_navController.handleGoToUri(_uri);
					} else {
						// Only http links are tracked here; other external schemes open without a
						// tracking call.
						if (UriUtils.isHttpUri(_uri)) {
							((ButtonOverlayView)_sender).getTracker().trackUrlClick(
									_uri.toString(),
									AnalyticsTracker.UrlDestination.IN_DEVICE_BROWSER);
						}
						// Ask the user before opening an external link if confirmation is requested
						if (!_openInApp && _requestConfirmation) {

							final Activity currentActivity = MainApplication.getCurrentActivity();
							// With no current activity there is nothing to host the dialog, so the
							// link is not opened at all.
							if (currentActivity != null) {
								AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);

								builder.setTitle(R.string.openExternalLinkDialogTitle);
								builder.setMessage(R.string.openExternalLinkDialogBody);

								builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									openUri();
								}
								});

								// A null listener makes "no" simply dismiss the dialog without
								// opening the link.
								builder.setNegativeButton(R.string.no, null);

								AlertDialog dialog = builder.create();
								dialog.show();

							} else {
								DpsLog.e(DpsLogCategory.ACTIVITY,
									"Cannot show external link dialog because the currentActivity is null");
							}
						} else {
							openUri();
						}
					}
				}
			});
		}

		private void openUri() {
			_navController.handleUri(_sender.getArticle(), _uri, _openInApp);
		}
	}


	// An action task that cycles through a list of other tasks
	private static class SequenceActionTask implements Runnable {
		// The tasks to execute
		private final List<Runnable> _tasks = new ArrayList<Runnable>();

		// The action group
		private final OverlayActionGroup _group;


		SequenceActionTask(final CollectionContext collectionContext, final OverlayActionGroup group,
				final IOverlayView sender, final String overlayId,
				final OnEventOverlayBinding.Type type) {
			_group = group;
			final List<BaseOverlayAction> actions = _group.actions;
			for (final BaseOverlayAction action : actions) {
				// Children are created in blocking mode, so each one finishes before the next
				// runs.
				final Runnable task = internalCreateTaskForAction(collectionContext, action, sender, overlayId, type, true);
				if (task != null) {
					_tasks.add(task);
				}
			}
		}


		public void run() {
			// Run through all of the tasks in order, looping for the group count
			if (!_tasks.isEmpty()) {
				try {
					// A negative loopCount repeats until a child throws CancellationException;
					// zero runs nothing.
					if (_group.loopCount < 0) {
						while (true) {
							runActions();
						}
					} else {
						// Example: loopCount 3 runs the whole child list three times in a row.
						for (int counter = _group.loopCount; counter > 0; counter--) {
							runActions();
						}
					}
				} catch (CancellationException e) {
					// Nothing to do here
				}
			}

			// Logged whether the sequence finished, was cancelled, or had no tasks.
			DpsLog.d(DpsLogCategory.OVERLAYS, "Finished with sequence action %s", _group.toString());
		}

		/**
		 * Executes all of the actions on this thread, in order.
		 */
		private void runActions() throws CancellationException {
			for (Runnable task : _tasks) {
				task.run();
			}
		}
	}

	// An action task that runs a group of tasks in parallel
	public static class ParallelActionTask implements Runnable {
		// The tasks to run
		private final List<Runnable> _tasks = new ArrayList<Runnable>();

		// The group of tasks
		private final OverlayActionGroup _group;

		@Inject
		BackgroundExecutor _backgroundExecutor;

		ParallelActionTask(final CollectionContext collectionContext, final OverlayActionGroup group,
				final IOverlayView sender, final String overlayId,
				final OnEventOverlayBinding.Type event) {
			MainApplication.getApplication().getApplicationGraph().inject(this);

			_group = group;
			final List<BaseOverlayAction> actions = _group.actions;
			for (final BaseOverlayAction action : actions) {
				final Runnable task = internalCreateTaskForAction(collectionContext, action, sender, overlayId, event, true);
				if (task != null) {
					_tasks.add(task);
				}
			}
		}


		public void run() {
			// Hand each task to the background executor, looping for the group count
			if (!_tasks.isEmpty()) {
				try {
					// A negative loopCount keeps rerunning the children, and only a
					// CancellationException from one of them ends the loop.
					if (_group.loopCount < 0) {
						while (true) {
							runActions();
						}
					} else {
						for (int counter = _group.loopCount; counter > 0; counter--) {
							// Each pass waits for all of its tasks, so passes do not overlap.
							runActions();
						}
					}
				} catch (CancellationException e) {
					// Nothing else to do here
				}
			}

			DpsLog.d(DpsLogCategory.OVERLAYS, "Finished with parallel action %s", _group.toString());
		}

		/**
		 * Executes all of the actions on the background executor and waits for them to finish.
		 */
		private void runActions() throws CancellationException {
			final CountDownLatch finished = new CountDownLatch(_tasks.size());
			final AtomicBoolean canceled = new AtomicBoolean(false);
			for (final Runnable task : _tasks) {
				// Run the task on the background executor
				_backgroundExecutor.execute(new Runnable() {
					@Override
					public void run() {
						try {
							task.run();
						} catch (CancellationException e) {
							canceled.set(true);
						} finally {
							finished.countDown();
						}
					}
				});
			}
			try {
				finished.await();
			} catch (InterruptedException e) {
				throw new CancellationException();
			}
			if (canceled.get()) {
				throw new CancellationException();
			}
		}
	}

	// A task that sleeps for a given time
	private static class SleepActionTask implements Runnable {
		// The number of milliseconds to sleep for
		private int _timeInMs;

		SleepActionTask(final int timeInMs) {
			_timeInMs = timeInMs;
		}

		public void run() {
			try {
				// Interruption ends the sleep early and becomes cancellation for the enclosing
				// group.
				Thread.sleep(_timeInMs);
			} catch (InterruptedException e) {
				throw new CancellationException();
			}
		}
	}


	// Internal method that creates a task for the action, or null if no task could be created
	private static Runnable internalCreateTaskForAction(
			final CollectionContext collectionContext, final BaseOverlayAction action,
			final IOverlayView sender, final String overlayId,
			final OnEventOverlayBinding.Type type, final boolean forGroup) {
		Runnable newTask = null;
		if (action instanceof OverlayActionGroup) {
			final OverlayActionGroup group = (OverlayActionGroup)action;
			// For groups, create a group task with all of the individual task objects as children
			if (group.type == OverlayActionGroup.Type.PARALLEL) {
				// A parallel group with one child is replaced by that child's own task, so no
				// executor hop happens.
				if (group.actions != null && group.actions.size() == 1) {
					final BaseOverlayAction innerAction = group.actions.get(0);
					return internalCreateTaskForAction(collectionContext, innerAction, sender, overlayId, type, forGroup);
				} else {
					newTask = new ParallelActionTask(collectionContext, group, sender, overlayId, type);
				}
			} else if (group.type == OverlayActionGroup.Type.SEQUENCE) {
				// A group of any other type yields no task and is logged below as unsupported.
				newTask = new SequenceActionTask(collectionContext, group, sender, overlayId, type);
			}
		} else if (action instanceof SleepOverlayAction) {
			final SleepOverlayAction sleepAction = (SleepOverlayAction)action;
			// A loopCount of zero or less counts as one, so the sleep lasts at least timeInMs.
			final int loopCount = sleepAction.loopCount > 0 ? sleepAction.loopCount : 1;
			// Example: timeInMs 500 with loopCount 4 gives one sleep of 2000 ms; a large product
			// can overflow int.
			newTask = new SleepActionTask(sleepAction.timeInMs * loopCount);
		} else if (action instanceof OpenLinkAction) {
			newTask = new OpenLinkActionTask((OpenLinkAction)action, sender, overlayId, collectionContext.getNavigationController());
		} else if (action instanceof OverlayAction) {
			newTask = new SimpleActionTask((OverlayAction)action, sender, type, collectionContext.getOverlayBindingActionService(), forGroup);
		}

		if (newTask == null) {
			DpsLog.d(DpsLogCategory.OVERLAYS, "Asked to create unsupported action %s",
					action != null ? action.getClass().getName() : "null");
		}

		return newTask;
	}

	// Returns a Runnable task for the action, or null if no task could be created
	public static Runnable createTaskForAction(
		final CollectionContext collectionContext, final BaseOverlayAction action,
		final IOverlayView sender, final String overlayId,
		final OnEventOverlayBinding.Type type) {
		// Top-level tasks are created non-blocking, so the caller never waits on the target's
		// done() call.
		return internalCreateTaskForAction(collectionContext, action, sender, overlayId, type, false);
	}
}
