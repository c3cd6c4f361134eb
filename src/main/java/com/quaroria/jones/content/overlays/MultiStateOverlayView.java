/*
 * Holds one StateView per state, each filling this frame, and shows at most one by lifting this
 * view's visibility blocker from it. setCurrentState is the only path for a change: it ends any
 * running cross-fade, tells the outgoing and incoming StateViews, swaps visibility at once or
 * through a SlideshowAnimator, and announces the new id. Changes come from taps and swipes, from
 * the overlay's events heard on source overlays' event signals, from the slideshow task, and from
 * start, pause and stop actions. On exit-far the shown id goes into the data store, and the next
 * view starts from it.
 */
package com.quaroria.jones.content.overlays;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.articlemodel.IOverlayBinding;
import com.quaroria.jones.articlemodel.MatchOverlayBinding;
import com.quaroria.jones.articlemodel.MultiStateOverlay;
import com.quaroria.jones.articlemodel.OnEventOverlayBinding;
import com.quaroria.jones.articlemodel.OverlayAction;
import com.quaroria.jones.articlemodel.OverlayEvent;
import com.quaroria.jones.articlemodel.PauseOverlayAction;
import com.quaroria.jones.articlemodel.StartOverlayAction;
import com.quaroria.jones.articlemodel.StopOverlayAction;
import com.quaroria.jones.collectionview.CollectionContext;
import com.quaroria.jones.collectionview.controller.WindowLocation;
import com.quaroria.jones.collectionview.gesture.HasOnDoubleTapListener;
import com.quaroria.jones.collectionview.gesture.HasOnGestureListener;
import com.quaroria.jones.collectionview.gesture.OnGestureListener;
import com.quaroria.jones.content.delegates.IContentLifecycle;
import com.quaroria.jones.content.overlays.binding.IBindableOverlayView;
import com.quaroria.jones.content.overlays.binding.IOverlayActionTarget;
import com.quaroria.jones.content.overlays.binding.OverlayBindingActionService;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.model.Article;
import com.quaroria.jones.model.joins.CollectionElement;
import com.quaroria.jones.signal.Signal;
import com.quaroria.jones.signal.SignalFactory;
import com.quaroria.jones.utils.concurrent.BackgroundExecutor;
import com.quaroria.jones.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * Shows one state of a multi-state overlay at a time (a slideshow). Every state has a StateView;
 * the states not shown are held invisible with this view as their visibility blocker. The state
 * changes through taps and swipes, through the overlay's events (a source overlay fires an event
 * type and a state is shown), through start/pause/stop actions that step through the states, and
 * through autostart. Each change is announced as the "state" property, which buttons match to
 * show themselves selected.
 */
public class MultiStateOverlayView extends FrameLayout implements IBindableOverlayView, IOverlayActionTarget,
        HasOnGestureListener, HasOnDoubleTapListener {

    /** The name of the property that carries the id of the shown state. */
    public static final String STATE_PROPERTY = "state";

    /**
     * Makes the task that steps a playing slideshow on to its next state.
     */
    public static class PlaySlideshowTaskFactory {
        /**
         * The returned task keeps the view and calls onSlideshowStep, which does nothing once
         * playback has paused, so a run that comes late has no effect.
         */
        public Runnable createTask(final MultiStateOverlayView view) {
            return new Runnable() {
                @Override
                public void run() {
                    view.onSlideshowStep();
                }
            };
        }
    }

    /**
     * Injected in the constructor before the lifecycle delegate, which takes it, is built.
     */
    @Inject BackgroundExecutor _executor;

    private final CollectionElement _collectionElement;
    private final Article _article;
    private final MultiStateOverlay _overlay;
    private final IOverlayDataStore _dataStore;
    private final SignalFactory _signalFactory;
    private final ThreadUtils _threadUtils;
    private final OverlayBindingActionService _bindingService;
    private final OverlayLifecycleDelegate _lifecycleDelegate;
    /**
     * Signals this view sends out: property changes carry the shown state id, and events carry
     * clicks of this overlay.
     */
    private final SignalFactory.SignalImpl<IBindableOverlayView.PropertyChange> _propertyChangeSignal;
    private final SignalFactory.SignalImpl<IBindableOverlayView.Event> _eventSignal;

    /**
     * _stateIds keeps the key order of overlay.states and drives stepping and swiping. _stateViews
     * maps ids to views, and being a LinkedHashMap it reaches the states in the order they were
     * added.
     */
    private final List<String> _stateIds;
    private final Map<String, StateView> _stateViews = new LinkedHashMap<String, StateView>();
    private final Runnable _slideshowTask;
    /**
     * Handed to each SlideshowAnimator; this class never locks on it itself.
     */
    private final Object _animationSynchronizer = new Object();

    /** Null while no state is shown. */
    private String _currentStateId = null;
    /**
     * The running cross-fade and the state it fades out, both null when no fade runs;
     * cancelTransition needs the fade-out view to finish it.
     */
    private SlideshowAnimator _animator = null;
    private StateView _animatorFadeOutView = null;

    private boolean _isPlaying = false;
    /**
     * _roundsPlayed counts passes from the last state back to the first since play.
     * _areStatesPlaced turns true on the first in-view, near or far callback.
     */
    private int _roundsPlayed = 0;
    private boolean _areStatesPlaced = false;

    /** A tap or an event of this overlay itself does something. */
    private final boolean _handlesOwnClick;
    /** One of the overlay's events shows a state when the overlay itself is clicked. */
    private final boolean _hasOwnClickEvent;

    public MultiStateOverlayView(CollectionContext context, CollectionElement collectionElement, Article article,
                                 MultiStateOverlay overlay, IOverlayDataStore dataStore, OverlayFactory overlayFactory,
                                 PlaySlideshowTaskFactory taskFactory, SignalFactory signalFactory, ThreadUtils threadUtils) {
        super(context.getActivity());
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _collectionElement = collectionElement;
        _article = article;
        _overlay = overlay;
        _dataStore = dataStore;
        _signalFactory = signalFactory;
        _threadUtils = threadUtils;
        _bindingService = context.getOverlayBindingActionService();
        _propertyChangeSignal = signalFactory.createSignal();
        _eventSignal = signalFactory.createSignal();
        _slideshowTask = taskFactory.createTask(this);
        // A fixed copy of the state ids, so indexes stay stable for getAdjacentIndex and the
        // slideshow.
        _stateIds = new ArrayList<String>(overlay.states.keySet());
        // Worked out once from the overlay data. An own click event must have the CLICK type. A
        // binding counts only when it is an OnEventOverlayBinding with no target or with this
        // overlay as target.
        _hasOwnClickEvent = hasOwnClickEvent(overlay);
        _handlesOwnClick = _hasOwnClickEvent || hasOwnClickBinding(overlay);

        if (overlay.contentDescriptionForAutomation != null) {
            setContentDescription(overlay.contentDescriptionForAutomation);
        }

        // The children of a state are placed relative to this overlay, at the scale they are
        // laid out in.
        for (MultiStateOverlay.State state : overlay.states.values()) {
            // Every state starts blocked by this view, so none is visible until setCurrentState
            // lifts the block from one.
            StateView stateView = overlayFactory.createStateView(context, collectionElement, article, state, 1f, dataStore);
            stateView.getLifecycleDelegate().addVisibilityBlocker(this);
            _stateViews.put(state.id, stateView);
            addView(stateView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }

        // Each callback updates the base delegate and then forwards the same call to every state,
        // so the states follow the overlay's lifecycle.
        _lifecycleDelegate = new OverlayLifecycleDelegate(this, _bindingService, overlay.autoStart, overlay.autoStartDelay,
                context, _executor, signalFactory) {
            @Override
            public void onInView() {
                super.onInView();
                for (StateView stateView : _stateViews.values()) {
                    stateView.getLifecycleDelegate().onInView();
                }
                // In view, near and far each register the children again and post another hookup,
                // which acts only while the overlay is at least FAR.
                onStatesPlaced();
            }

            @Override
            public void onNear(int subPriority, WindowLocation location) {
                super.onNear(subPriority, location);
                for (StateView stateView : _stateViews.values()) {
                    stateView.getLifecycleDelegate().onNear(subPriority, location);
                }
                onStatesPlaced();
            }

            @Override
            public void onFar(int subPriority, WindowLocation location) {
                super.onFar(subPriority, location);
                for (StateView stateView : _stateViews.values()) {
                    stateView.getLifecycleDelegate().onFar(subPriority, location);
                }
                onStatesPlaced();
            }

            @Override
            public void onOutside() {
                super.onOutside();
                for (StateView stateView : _stateViews.values()) {
                    stateView.getLifecycleDelegate().onOutside();
                }
            }

            @Override
            public void onExitFar() {
                // Teardown comes before the base delegate and the states. Playback and any fade
                // end, and the shown id (null when hidden) is saved where getInitialState reads it
                // next time. The source handlers are then removed.
                pause();
                cancelTransition();
                _dataStore.storeDataForOverlay(_overlay, _currentStateId);
                unhookEvents();
                super.onExitFar();
                for (StateView stateView : _stateViews.values()) {
                    stateView.getLifecycleDelegate().onExitFar();
                }
            }

            @Override
            public void onFocus() {
                super.onFocus();
                // Focus reaches the shown state as BECOME_ACTIVE; unfocus pauses the slideshow and
                // sets that state to NONE.
                StateView current = getStateView(_currentStateId);
                if (current != null) {
                    current.onStateTransitionBegin(StateView.ActiveStateChange.BECOME_ACTIVE);
                }
            }

            @Override
            public void onUnfocus() {
                super.onUnfocus();
                pause();
                StateView current = getStateView(_currentStateId);
                if (current != null) {
                    current.onStateTransitionBegin(StateView.ActiveStateChange.NONE);
                }
            }

            @Override
            public void onAutoStart() {
                // Play is moved onto the UI thread, where every state change happens.
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        play();
                    }
                });
            }

            // The states show their children as they load; the overlay itself does not hold the
            // page back.
            @Override
            public IContentLifecycle.ReadyState getReadyState() {
                return IContentLifecycle.ReadyState.FULL;
            }
        };

        // Runs last, once the delegate exists. With animate false and _currentStateId still null
        // there is nothing to fade from, so the first state just becomes visible.
        setCurrentState(getInitialState(), false);
    }

    private static boolean hasOwnClickEvent(MultiStateOverlay overlay) {
        for (OverlayEvent event : overlay.events) {
            // A CLICK event with no source belongs to this overlay itself.
            if (event.type == OnEventOverlayBinding.Type.CLICK && (event.source == null || event.source.equals(overlay.id))) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasOwnClickBinding(MultiStateOverlay overlay) {
        for (IOverlayBinding binding : overlay.bindings) {
            if (binding instanceof OnEventOverlayBinding) {
                String target = ((OnEventOverlayBinding) binding).target;
                // Any on-event binding with no target, or with this overlay as target, counts.
                if (target == null || target.equals(overlay.id)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The state kept from an earlier view of this overlay, else the default state; none while
     * the overlay is hidden until triggered.
     */
    private String getInitialState() {
        // A stored id is used only if this overlay still has that state; anything else, a stored
        // null included, falls back to the default.
        Object stored = _dataStore.retrieveDataForOverlay(_overlay);
        if (stored instanceof String && _stateViews.containsKey(stored)) {
            return (String) stored;
        }
        return getDefaultState();
    }

    private String getDefaultState() {
        // Overlays hidden until triggered, and overlays with no states, start with nothing shown.
        // Otherwise the result is defaultState, or the first id when that is null. defaultState is
        // not checked here, and setCurrentState ignores an unknown id.
        if (_overlay.hiddenUntilTriggered || _stateIds.isEmpty()) {
            return null;
        }
        return _overlay.defaultState != null ? _overlay.defaultState : _stateIds.get(0);
    }

    private StateView getStateView(String stateId) {
        return stateId == null ? null : _stateViews.get(stateId);
    }

    public String getCurrentState() {
        return _currentStateId;
    }

    /**
     * Once the states have their children: registers them for binding and, after the current
     * lifecycle pass has placed the other overlays, listens to the event sources and tells the
     * matching overlays which state is shown.
     */
    private void onStatesPlaced() {
        if (!_areStatesPlaced) {
            _areStatesPlaced = true;
            // The children made just now missed the focus the current state was given before.
            StateView current = getStateView(_currentStateId);
            if (current != null && _lifecycleDelegate.isFocused()) {
                current.onStateTransitionBegin(StateView.ActiveStateChange.BECOME_ACTIVE);
            }
        }
        // Registration and the posted hookup are repeated on every call, not only the first.
        if (_bindingService != null) {
            registerChildrenForBinding(_bindingService);
        }
        // Posted rather than run now, so the hookup finds the other overlays placed in the same
        // lifecycle pass. The same runnable is reused.
        _threadUtils.postOnUiThread(_hookupRunnable, 0, true);
    }

    private final Runnable _hookupRunnable = new Runnable() {
        @Override
        public void run() {
            // Skipped if the overlay has dropped below FAR by the time the post runs. The state is
            // announced again so overlays matched after hookup see the current id.
            if (_lifecycleDelegate.getLifecycleState().ordinal() >= IContentLifecycle.LifecycleState.FAR.ordinal()) {
                hookupEvents();
                dispatchStateChange();
            }
        }
    };

    // -------------------- States -------------------- //

    /**
     * Shows the state (null hides every state), cross-fading when asked to and the overlay is in
     * view. Must be called on the UI thread.
     */
    public void setCurrentState(String stateId, boolean animate) {
        // An unknown id is logged and ignored. Asking for the state already shown, null included,
        // does nothing and sends no signal.
        if (stateId != null && !_stateViews.containsKey(stateId)) {
            DpsLog.w(DpsLogCategory.MSO, "%s has no state %s", _overlay.id, stateId);
            return;
        }
        if (stateId == null ? _currentStateId == null : stateId.equals(_currentStateId)) {
            return;
        }
        DpsLog.v(DpsLogCategory.MSO, "%s: state %s -> %s", _overlay.id, _currentStateId, stateId);

        StateView from = getStateView(_currentStateId);
        StateView to = getStateView(stateId);
        // The new id is set before cancelTransition. An interrupted fade that was fading out the
        // state now asked for therefore leaves that state's activation alone in endTransition.
        _currentStateId = stateId;
        cancelTransition();

        if (from != null) {
            from.onStateTransitionBegin(StateView.ActiveStateChange.BECOME_INACTIVE);
        }
        // Only a focused overlay activates the incoming state; otherwise onFocus activates it
        // later.
        if (to != null && _lifecycleDelegate != null && _lifecycleDelegate.isFocused()) {
            to.onStateTransitionBegin(StateView.ActiveStateChange.BECOME_ACTIVE);
        }

        boolean isInView = _lifecycleDelegate != null
                && _lifecycleDelegate.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW;
        // Fades only between two real states, while in view and with a positive transition
        // duration. Showing from or to nothing, or while off screen, switches at once.
        if (animate && isInView && _overlay.stateTransitionDuration > 0 && from != null && to != null) {
            final StateView fadeOutView = from;
            _animator = new SlideshowAnimator(this, to, from, _overlay.stateTransitionDuration, _signalFactory,
                    _animationSynchronizer);
            _animatorFadeOutView = from;
            _animator.setAnimationsCompleteHandler(new Signal.Handler<StateView>() {
                @Override
                public void onDispatch(StateView fadeInView) {
                    // Fields are cleared before endTransition, so a later cancelTransition finds
                    // no fade to cancel.
                    _animator = null;
                    _animatorFadeOutView = null;
                    endTransition(fadeOutView);
                }
            });
            _animator.start();
        } else {
            // Immediate switch: the incoming state restarts from its initial look and becomes
            // visible, and the outgoing one is blocked again and finished.
            if (to != null) {
                to.resetToInitialState();
                to.getLifecycleDelegate().removeVisibilityBlocker(this);
            }
            if (from != null) {
                from.getLifecycleDelegate().addVisibilityBlocker(this);
                endTransition(from);
            }
        }

        // Fires for every real change, animated or not, carrying the new id or null.
        dispatchStateChange();
    }

    /**
     * Ends a running cross-fade at once; its fade-out state is then hidden.
     */
    private void cancelTransition() {
        if (_animator != null) {
            // After cancelling, the fade-out state is finished here: reset, and set to NONE unless
            // it is the state now shown.
            SlideshowAnimator animator = _animator;
            StateView fadeOutView = _animatorFadeOutView;
            _animator = null;
            _animatorFadeOutView = null;
            animator.cancel();
            endTransition(fadeOutView);
        }
    }

    private void endTransition(StateView fadeOutView) {
        // Resets the outgoing state to its initial look. It keeps its activation when it has
        // become the shown state again, as when a fade is cut short by going back.
        if (fadeOutView != null) {
            fadeOutView.resetToInitialState();
            if (fadeOutView != getStateView(_currentStateId)) {
                fadeOutView.onStateTransitionBegin(StateView.ActiveStateChange.NONE);
            }
        }
    }

    private void dispatchStateChange() {
        IBindableOverlayView.PropertyChange change = new IBindableOverlayView.PropertyChange();
        change.view = this;
        change.name = STATE_PROPERTY;
        change.value = _currentStateId;
        _propertyChangeSignal.dispatch(change);
    }

    private int getCurrentIndex() {
        // Index in _stateIds, or -1 when nothing is shown.
        return _currentStateId == null ? -1 : _stateIds.indexOf(_currentStateId);
    }

    /**
     * The index of the next (+1) or previous (-1) state, past either end only when the overlay is
     * circular; -1 when there is none. With no state shown, the first or the last.
     */
    private int getAdjacentIndex(int direction) {
        // With 3 states at index 2, +1 gives 3. That becomes (3 + 3) % 3 = 0 when circular and -1
        // otherwise. With one circular state the wrap lands on the same index, so -1 is returned.
        int count = _stateIds.size();
        int index = getCurrentIndex();
        if (count == 0) {
            return -1;
        }
        if (index < 0) {
            return direction > 0 ? 0 : count - 1;
        }
        int adjacent = index + direction;
        if (adjacent < 0 || adjacent >= count) {
            if (!_overlay.circularViewEnabled) {
                return -1;
            }
            adjacent = (adjacent + count) % count;
        }
        return adjacent == index ? -1 : adjacent;
    }

    /**
     * Shows the next (+1) or previous (-1) state. Returns false when there is no such state.
     */
    boolean showAdjacentState(int direction) {
        int index = getAdjacentIndex(direction);
        if (index < 0) {
            return false;
        }
        setCurrentState(_stateIds.get(index), true);
        return true;
    }

    // -------------------- Slideshow -------------------- //

    /**
     * Steps through the states, showing each for the overlay's transition duration, for the
     * overlay's number of rounds (a round ends when the last state moves on to the first).
     */
    void play() {
        // Needs at least two states, and with none shown it fades in the first. The first step
        // comes after autoTransitionDuration, the same wait used between all later steps.
        if (_isPlaying || _stateIds.size() < 2) {
            return;
        }
        _isPlaying = true;
        _roundsPlayed = 0;
        if (_currentStateId == null) {
            setCurrentState(_stateIds.get(0), true);
        }
        _threadUtils.postOnUiThread(_slideshowTask, _overlay.autoTransitionDuration, true);
    }

    void pause() {
        if (_isPlaying) {
            _isPlaying = false;
            _threadUtils.removeUiThreadRunnable(_slideshowTask);
        }
    }

    /**
     * Stops stepping and goes back to the state shown first.
     */
    void stop() {
        pause();
        // With hiddenUntilTriggered this hides every state.
        setCurrentState(getDefaultState(), false);
    }

    public boolean isPlaying() {
        return _isPlaying;
    }

    /**
     * One step of a playing slideshow, run by the task from the PlaySlideshowTaskFactory.
     */
    void onSlideshowStep() {
        if (!_isPlaying) {
            return;
        }
        // A round ends each time the last state moves on to the first. With loopCount 1, or 0,
        // every step is in the last round. At the last state, autoPlayStopAtLast pauses there;
        // otherwise the slideshow wraps to the first state and pauses. With loopCount 2 the first
        // wrap counts a round and play goes on. A negative loopCount never stops.
        boolean isLastRound = _overlay.loopCount >= 0 && _roundsPlayed + 1 >= _overlay.loopCount;
        if (getCurrentIndex() == _stateIds.size() - 1) {
            if (isLastRound && _overlay.autoPlayStopAtLast) {
                pause();
                return;
            }
            _roundsPlayed++;
            setCurrentState(_stateIds.get(0), true);
            if (isLastRound) {
                pause();
                return;
            }
        } else {
            // If the state was hidden meanwhile the index is -1, so this step shows the first
            // state.
            setCurrentState(_stateIds.get(getCurrentIndex() + 1), true);
        }
        _threadUtils.postOnUiThread(_slideshowTask, _overlay.autoTransitionDuration, true);
    }

    // -------------------- Events -------------------- //

    private final Signal.Handler<IBindableOverlayView.Event> _sourceEventHandler = new Signal.Handler<IBindableOverlayView.Event>() {
        @Override
        public void onDispatch(IBindableOverlayView.Event event) {
            // Events from views without data are ignored, and an overlay event with no source
            // listens to this overlay. Only the first event whose type and source both match is
            // used. Its state is set with a fade on the UI thread, and a null state hides every
            // state.
            if (event.view == null || event.view.getData() == null) {
                return;
            }
            String sourceId = event.view.getData().id;
            for (OverlayEvent overlayEvent : _overlay.events) {
                String eventSource = overlayEvent.source != null ? overlayEvent.source : _overlay.id;
                if (overlayEvent.type == event.type && eventSource.equals(sourceId)) {
                    final String state = overlayEvent.state;
                    _threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setCurrentState(state, true);
                        }
                    });
                    return;
                }
            }
        }
    };

    /**
     * Listens to the event signal of each source of the overlay's events that is registered now;
     * adding the handler again changes nothing, so this is repeated as overlays come and go.
     */
    private void hookupEvents() {
        for (OverlayEvent event : _overlay.events) {
            IBindableOverlayView source = findSource(event);
            if (source != null) {
                source.getEventSignal().add(_sourceEventHandler);
            }
        }
    }

    private void unhookEvents() {
        for (OverlayEvent event : _overlay.events) {
            IBindableOverlayView source = findSource(event);
            if (source != null) {
                source.getEventSignal().remove(_sourceEventHandler);
            }
        }
    }

    private IBindableOverlayView findSource(OverlayEvent event) {
        // A null or own source means this view, whose event signal carries its own clicks. Other
        // sources are looked up by id in this article through the binding service and must be
        // bindable; otherwise the result is null.
        if (event.source == null || event.source.equals(_overlay.id)) {
            return this;
        }
        if (_bindingService != null) {
            View view = _bindingService.getOverlayById(_article, event.source);
            if (view instanceof IBindableOverlayView) {
                return (IBindableOverlayView) view;
            }
        }
        return null;
    }

    private void dispatchEvent(OnEventOverlayBinding.Type type) {
        IBindableOverlayView.Event event = new IBindableOverlayView.Event();
        event.type = type;
        event.view = this;
        _eventSignal.dispatch(event);
    }

    // -------------------- Gestures -------------------- //

    private float _swipeDistance = 0f;
    private boolean _isSwiping = false;
    private boolean _isSwipeDeclined = false;

    private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            _swipeDistance = 0f;
            _isSwiping = false;
            _isSwipeDeclined = false;
            // Returns true only when tapping, swiping or an own click does something.
            return _overlay.tapEnabled || _overlay.swipeEnabled || _handlesOwnClick;
        }

        /**
         * A tap is a click of this overlay; unless one of the overlay's own events picks the
         * state, a tap shows the next state when tapping is enabled.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // The CLICK goes out on this view's own event signal first, so an own click event
            // picks the state through the source handler. A tap steps forward only when tapping is
            // enabled and no own click event exists. With swipeStop the tap also pauses the
            // slideshow.
            dispatchEvent(OnEventOverlayBinding.Type.CLICK);
            if (_overlay.tapEnabled && !_hasOwnClickEvent) {
                if (_overlay.swipeStop) {
                    pause();
                }
                showAdjacentState(1);
            }
            return _overlay.tapEnabled || _handlesOwnClick;
        }

        /**
         * A mostly horizontal drag towards a state that exists is taken for the whole gesture;
         * otherwise the drag is left to the views around (the page).
         */
        @Override
        public OnGestureListener.ScrollDescriptor canScroll(OnGestureListener.Vector2D scroll) {
            if (!_overlay.swipeEnabled || _isSwipeDeclined) {
                return null;
            }
            if (!_isSwiping) {
                // The first scroll decides for the gesture. A drag that is not more horizontal
                // than vertical, or one toward a missing neighbour (positive x means the next
                // state), is declined until the next onDown.
                if (Math.abs(scroll.x) <= Math.abs(scroll.y) || getAdjacentIndex(scroll.x > 0 ? 1 : -1) < 0) {
                    _isSwipeDeclined = true;
                    return null;
                }
                _isSwiping = true;
            }
            OnGestureListener.ScrollDescriptor descriptor = new OnGestureListener.ScrollDescriptor();
            descriptor.delta = new OnGestureListener.Vector2D(scroll.x, 0);
            descriptor.consumed = new OnGestureListener.Vector2D(scroll.x, 0);
            return descriptor;
        }

        @Override
        public OnGestureListener.Vector2D doScroll(OnGestureListener.Vector2D scroll, OnGestureListener.Vector2D absolute,
                                                   OnGestureListener.ScrollDescriptor scrollDescriptor) {
            // Only the drag length is summed. The states do not follow the finger; the change
            // happens on release.
            _swipeDistance += scroll.x;
            return new OnGestureListener.Vector2D(scroll.x, 0);
        }

        @Override
        public boolean onUp(MotionEvent ev) {
            // A gesture that was a swipe is reported as handled even when it was too short to turn
            // the state. With width 800 the drag must pass 100 px.
            if (_isSwiping) {
                _isSwiping = false;
                // A drag over an eighth of the overlay turns the state; dragging to the left
                // (a positive distance) shows the next one.
                if (Math.abs(_swipeDistance) > getWidth() / 8f) {
                    // With swipeStop, a swipe that turns the state also pauses the slideshow.
                    if (_overlay.swipeStop) {
                        pause();
                    }
                    showAdjacentState(_swipeDistance > 0 ? 1 : -1);
                }
                return true;
            }
            return false;
        }
    };

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _gestureListener;
    }

    // -------------------- IOverlayActionTarget -------------------- //

    @Override
    public void executeAction(OverlayAction action, ExecutionDelegate delegate, OnEventOverlayBinding.Type eventType) {
        // Each action's work runs on the UI thread, but done is reported at once, before that work
        // runs. A start while in view calls manuallyStart on the delegate before playing.
        Runnable work = null;
        if (action instanceof StartOverlayAction) {
            work = new Runnable() {
                @Override
                public void run() {
                    if (_lifecycleDelegate.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW) {
                        _lifecycleDelegate.manuallyStart();
                    }
                    play();
                }
            };
        } else if (action instanceof PauseOverlayAction) {
            work = new Runnable() {
                @Override
                public void run() {
                    pause();
                }
            };
        } else if (action instanceof StopOverlayAction) {
            work = new Runnable() {
                @Override
                public void run() {
                    stop();
                }
            };
        } else {
            DpsLog.w(DpsLogCategory.MSO, "Unhandled action %s", action);
        }
        if (work != null) {
            _threadUtils.runOnUiThread(work);
        }
        delegate.done();
    }

    // -------------------- IBindableOverlayView -------------------- //

    @Override
    public void registerChildrenForBinding(OverlayBindingActionService service) {
        // Forwards to every state, shown or not, and each state registers its own children.
        for (StateView stateView : _stateViews.values()) {
            stateView.registerChildrenForBinding(service);
        }
    }

    @Override
    public void unregisterChildrenForBinding(OverlayBindingActionService service) {
        for (StateView stateView : _stateViews.values()) {
            stateView.unregisterChildrenForBinding(service);
        }
    }

    @Override
    public void handleMatch(MatchOverlayBinding binding, boolean isBindingsSetupComplete) {
        // Match bindings set nothing on this view; they are only logged.
        DpsLog.d(DpsLogCategory.MSO, "%s does not set %s", _overlay.id, binding.attributeToSet);
    }

    @Override
    public Signal<IBindableOverlayView.Event> getEventSignal() {
        return _eventSignal;
    }

    @Override
    public Signal<IBindableOverlayView.PropertyChange> getPropertyChangeSignal() {
        return _propertyChangeSignal;
    }

    // -------------------- IOverlayView -------------------- //

    @Override
    public MultiStateOverlay getData() {
        return _overlay;
    }

    @Override
    public Article getArticle() {
        return _article;
    }

    public CollectionElement getCollectionElement() {
        return _collectionElement;
    }

    @Override
    public OverlayLifecycleDelegate getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public boolean setLayerType(int layerType) {
        // Applied to every state, and true when any one changed. The |= does not short-circuit, so
        // every state is called even after one reports a change.
        boolean changed = false;
        for (StateView stateView : _stateViews.values()) {
            changed |= stateView.setLayerType(layerType);
        }
        return changed;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState state) {
        // Sums the estimates of all states, shown or not, since every StateView stays a child.
        int estimate = 0;
        for (StateView stateView : _stateViews.values()) {
            estimate += stateView.getMemoryEstimate(state);
        }
        return estimate;
    }
}
