/*
 * Runs an overlay view through the content lifecycle and adds optional auto-start on top of the
 * base delegate. Entering view or focus, or removing a visibility blocker, may schedule a
 * DelayedStarter. This happens only while the delegate is in view, focused and unblocked. The
 * starter runs on the executor or inline, waits out the delay, then checks again and calls
 * onAutoStart. Leaving view, pausing the fragment, manual starts and losing focus cancel or reset
 * the starter. When a binding service is given, the overlay is registered with it on near, far and
 * in view, and unregistered on exit far.
 */
package com.quaroria.jones.content.overlays;

import com.quaroria.jones.articlemodel.Overlay;
import com.quaroria.jones.collectionview.CollectionContext;
import com.quaroria.jones.collectionview.controller.WindowLocation;
import com.quaroria.jones.content.LoadPriority;
import com.quaroria.jones.content.delegates.ContentLifecycleDelegate;
import com.quaroria.jones.content.delegates.IContentLifecycle;
import com.quaroria.jones.content.overlays.binding.OverlayBindingActionService;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.model.Article;
import com.quaroria.jones.signal.Signal;
import com.quaroria.jones.signal.SignalFactory;

import java.util.concurrent.Executor;

/**
 * Helper class to handle the lifecycle of an overlay. 
 */
public class OverlayLifecycleDelegate extends ContentLifecycleDelegate {
	/**
	 * Listens for the fragment pause signal. It is null when no context was given, and removed
	 * again in onExitFar.
	 */
	private final Signal.Handler<Void> _fragmentPausedHandler;

	/**
	 * Constructor
	 * @param content This is the overlay content.
	 * @param bindingService The binding action service.
	 * @param shouldAutoStart Set to true if the overlay should be auto-started when focused.
	 * @param autoStartDelay If set to a value > 0, autoStart will be delayed by that many milli-seconds.
	 * @param context The framework context.
	 * @param executor An Executor used to launch the autostart task; required if autoStartDelay is > 0.
	 */
	public OverlayLifecycleDelegate(IOverlayView content, OverlayBindingActionService bindingService,
									boolean shouldAutoStart, int autoStartDelay,
									CollectionContext context, Executor executor,
									SignalFactory signalFactory) {
		super(content, LoadPriority.ContentType.OVERLAY, signalFactory);
		_bindingService = bindingService;
		_autoStart = shouldAutoStart;
		_autoStartDelay = autoStartDelay;
		_executor = executor;
		
		_context = context;
		// A pause cancels any pending auto-start, except while the activity is being recreated for
		// a configuration change. The handler is added only here, so once onExitFar removes it,
		// pauses are no longer seen.
		if (_context != null) {
			_fragmentPausedHandler = new Signal.Handler<Void>() {
				@Override
				public void onDispatch(Void data) {
					if (!_context.getActivity().isChangingConfigurations()) {
						cancelAutoStart();
					}
				}
			};
			_context.getFragment().getPausedSignal().add(_fragmentPausedHandler);
		}
		else {
			_fragmentPausedHandler = null;
		}
	}

	public OverlayLifecycleDelegate(IOverlayView content, boolean shouldAutoStart, int autoStartDelay,
									CollectionContext context, Executor executor,
									SignalFactory signalFactory) {
		this(content, null, shouldAutoStart, autoStartDelay, context, executor, signalFactory);
	}

	public OverlayLifecycleDelegate(IOverlayView content, OverlayBindingActionService bindingService, SignalFactory signalFactory) {
		// No auto-start, no context and no executor, so only binding registration and the base
		// lifecycle apply.
		this(content, bindingService, false, 0, null, null, signalFactory);
	}

	@Override
	public void onInView() {
		// Registration comes before the base call, and autoStart after it, so canAutoStart sees
		// the state the base call leaves.
		registerWithBindingService();
		super.onInView();
		autoStart();
	}
	
	/**
	 * Called when an overlay has autostarted.
	 */
	public void onAutoStart() { }

	/*
	 * The overlay was manually started: reset autostart state.
	 */
	public void manuallyStart() {
		// A manual start outside IN_VIEW only logs an error. Otherwise it drops any auto-start
		// that has not fired yet.
		if (_state != IContentLifecycle.LifecycleState.IN_VIEW) {
			DpsLog.e(DpsLogCategory.OVERLAYS, "OverlayLifecycleDelegate.manuallyStart(%s) _state(%s) != LifecycleState.IN_VIEW",
				_content.getClass().getSimpleName(), _state);
		}
		else {
			cancelAutoStart();			
		}
	}
	
	@Override
	public void onNear(int subPriority, WindowLocation within)  {
		// Moving to near or far re-registers the overlay and stops a pending auto-start.
		registerWithBindingService();
		super.onNear(subPriority, within);
		cancelAutoStart();
	}

	@Override
	public void onFar(int subPriority, WindowLocation within) {
		registerWithBindingService();
		super.onFar(subPriority, within);
		cancelAutoStart();
	}
	
	@Override
	public void onExitFar() {
		// Cancels the auto-start, unregisters from the binding service and detaches the pause
		// handler.
		super.onExitFar();
		cancelAutoStart();
		unregisterWithBindingService();
		if (_context != null) {
			_context.getFragment().getPausedSignal().remove(_fragmentPausedHandler);
		}
	}
	
	@Override
	public void onFocus() {
		super.onFocus();
		autoStart();
	}
	
	@Override
	public void onUnfocus() {
		super.onUnfocus();
		// Unlike cancelAutoStart, this clears _starter even when it has already fired.
		// cancelAutoStart keeps a fired starter, which blocks autoStart until the next unfocus, so
		// each focus can auto-start at most once.
		resetAutoStart();
	}

	@Override
	public boolean removeVisibilityBlocker(Object blocker) {
		// Removing a blocker may be what makes canAutoStart true, so auto-start is attempted here
		// too.
		boolean setVisible = super.removeVisibilityBlocker(blocker);
		autoStart();
		return setVisible;
	}

	protected boolean canAutoStart() {
		return _state == IContentLifecycle.LifecycleState.IN_VIEW && _isFocused && _visibilityBlockers.isEmpty();
	}

	private void autoStart() {
		// With a delay of zero or less, the starter runs on the executor if there is one,
		// otherwise inline on the calling thread. A positive delay always needs the executor. For
		// example, a delay of 500 makes the starter wait 500 ms on an executor thread before its
		// checks.
		if (_autoStart && _starter == null && canAutoStart()) {
			if (_autoStartDelay <= 0) {
				_starter = new DelayedStarter(0);
				if (_executor != null) {
					_executor.execute(_starter);
				}
				else {
					_starter.run();
				}
			}
			else {
				_starter = new DelayedStarter(_autoStartDelay);
				_executor.execute(_starter);
			}
		}
	}

	protected void resetAutoStart() {
		if (_starter != null) {
			_starter.cancel();
			_starter = null;
		}
	}

	private void cancelAutoStart() {
		if (_starter != null && _starter.cancel()) {
			_starter = null;
		}
	}

	private void registerWithBindingService() {
		if (_bindingService != null) {
			Article article = ((IOverlayView) _content).getArticle();
			Overlay overlay = ((IOverlayView) _content).getData();
			_bindingService.registerOverlay(article, overlay, _content.getView());
		}
	}

	private void unregisterWithBindingService() {
		if (_bindingService != null) {
			Article article = ((IOverlayView) _content).getArticle();
			Overlay overlay = ((IOverlayView) _content).getData();
			_bindingService.unregisterOverlay(article, overlay);
		}
	}

	private class DelayedStarter implements Runnable {
		public DelayedStarter(int delay) { _delay = delay; }

		@Override
		public synchronized void run() {
			if (_delay > 0) {
				// wait releases this object's monitor, so cancel can enter, set _canceled and call
				// notifyAll to end the wait early. An interrupt also ends the wait, and the checks
				// below still run.
				try { wait(_delay); } catch (InterruptedException e) { /* ignored */}
			}
			// Checks state, focus and cancellation again after the delay. Visibility blockers are
			// not checked here.
			if (! _canceled && _state == IContentLifecycle.LifecycleState.IN_VIEW && _isFocused) {
				_hasStarted = true;
				onAutoStart();
			}
		}

		/**
		 * Returns true only if onAutoStart has not run yet, which lets cancelAutoStart tell a
		 * pending starter from one that already fired.
		 */
		public synchronized boolean cancel() {
			_canceled = true;
			notifyAll();
			return !_hasStarted;
		}

		private int _delay;
		private boolean _canceled = false;
		private boolean _hasStarted = false;
	}

	private OverlayBindingActionService _bindingService;
	private final CollectionContext _context;
	private DelayedStarter _starter;
	private boolean _autoStart;
	private int _autoStartDelay;
	private Executor _executor;
}
