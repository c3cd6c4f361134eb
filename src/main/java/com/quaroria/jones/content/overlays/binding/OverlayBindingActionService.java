/*
 * Turns the bindings authored on overlays into live signal handlers for one collection fragment.
 * Views are registered under an article-plus-overlay-id key, and each of their bindings either
 * attaches a handler to its target's property-change or event signal, or, when the target is not
 * registered yet, waits in a pending set until that target registers. Property handlers call
 * handleMatch on the owning view, while event handlers build tasks that go to a shared task
 * scheduler keyed by the owning overlay's id and article. Pausing the fragment cancels tasks and
 * blocks new ones, and destroying it or moving the collection's focus index resets all state.
 * postConstruct must be called once with a non-null context before actions fire, since tasks are
 * built from that context.
 */
package com.quaroria.jones.content.overlays.binding;

import android.view.View;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.articlemodel.BaseOverlayAction;
import com.quaroria.jones.articlemodel.BindableOverlay;
import com.quaroria.jones.articlemodel.IOverlayBinding;
import com.quaroria.jones.articlemodel.MatchOverlayBinding;
import com.quaroria.jones.articlemodel.OnEventOverlayBinding;
import com.quaroria.jones.articlemodel.Overlay;
import com.quaroria.jones.collectionview.CollectionContext;
import com.quaroria.jones.collectionview.CollectionFragment;
import com.quaroria.jones.collectionview.controller.CollectionScrollPositionManager;
import com.quaroria.jones.content.overlays.IOverlayView;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.model.Article;
import com.quaroria.jones.model.CollectionScrollPosition;
import com.quaroria.jones.signal.PropertyChange;
import com.quaroria.jones.signal.Signal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import javax.inject.Inject;

/**
 * {@link OverlayBindingActionService} reads the overlay bindings data and uses that information
 * to construct {@link Signal.Handler}s to wire up the different interactions designed by the article author
 */
public class OverlayBindingActionService {
    /**
     * Filled by the graph injection at the start of the constructor, which must happen before the
     * scheduler is created from it.
     */
    @Inject BindingsFactory _bindingsFactory;

    /**
     * Registered views by article and overlay id; an existing entry makes a second registerOverlay
     * for the same key a no-op.
     */
    private Map<OverlayHashKey, IOverlayView> _overlays = new HashMap<OverlayHashKey, IOverlayView>();
    /**
     * Keyed by a target overlay that was not registered yet; each set holds the binding owners
     * waiting for it, so the same owner is stored once per target.
     */
    private Map<OverlayHashKey, Set<IOverlayView>> _pendingHookups = new HashMap<OverlayHashKey, Set<IOverlayView>>();
    /**
     * Handlers created per target overlay, dropped when that target is unregistered or the service
     * is reset.
     */
    private Map<OverlayHashKey, List<Signal.Handler<IBindableOverlayView.Event>>> _eventHandlers =
            new HashMap<OverlayHashKey, List<Signal.Handler<IBindableOverlayView.Event>>>();
    private Map<OverlayHashKey, List<Signal.Handler<IBindableOverlayView.PropertyChange>>> _changeHandlers =
            new HashMap<OverlayHashKey, List<Signal.Handler<IBindableOverlayView.PropertyChange>>>();

    private final CollectionFragment _fragment;
    /**
     * Read and written only while holding the _taskScheduler lock; when false, scheduleAction
     * drops actions instead of scheduling them.
     */
    private boolean _isFragmentInForeground = true;
    /**
     * Set once by postConstruct and never cleared, not even by reset.
     */
    private CollectionContext _context = null;

    /**
     * Skipped during a configuration change such as rotation, so pending tasks survive the
     * activity being recreated. The flag change and cancelAll share the scheduler lock, so
     * scheduleAction cannot slip a task in between them.
     */
    private final Signal.Handler<Void> _fragmentPausedHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void data) {
            if (!_fragment.getActivity().isChangingConfigurations()) {
                synchronized (_taskScheduler) {
                    _isFragmentInForeground = false;
                    _taskScheduler.cancelAll();
                }
            }
        }
    };

    /**
     * Outside a configuration change, destroying the fragment clears every registration, handler
     * and pending task.
     */
    private final Signal.Handler<Void> _fragmentDestroyedHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void data) {
            if (!_fragment.getActivity().isChangingConfigurations()) {
                OverlayBindingActionService.this.reset();
            }
        }
    };

    /**
     * Only re-enables scheduling; tasks cancelled on pause are not restored.
     */
    private final Signal.Handler<Void> _fragmentResumedHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void data) {
            if (!_fragment.getActivity().isChangingConfigurations()) {
                synchronized (_taskScheduler) {
                    _isFragmentInForeground = true;
                }
            }
        }
    };


    private final Signal.Handler<PropertyChange<CollectionScrollPositionManager>> _collectionScrollPositionChangeHandler =
            new Signal.Handler<PropertyChange<CollectionScrollPositionManager>>() {
        @Override
        public void onDispatch(PropertyChange<CollectionScrollPositionManager> change) {
            // Only a change of focus index resets the service: a move from focus 2 to focus 3
            // resets it, while other scroll changes within focus 2 do not. If either position is
            // null, nothing happens.
            if ("scrollPosition".equals(change.getPropertyName())) {
                CollectionScrollPosition oldPosition = (CollectionScrollPosition)change.getOldValue();
                CollectionScrollPosition newPosition = (CollectionScrollPosition)change.getNewValue();

                //noinspection ConstantConditions
                if (oldPosition != null && newPosition != null) {
                    if (oldPosition.getFocusIndex() != newPosition.getFocusIndex()) {
                        OverlayBindingActionService.this.reset();
                    }
                }
            }
        }
    };

    private final OverlayActionTaskScheduler _taskScheduler;


    /**
     * Injection has to come first because _bindingsFactory is null until then. The three lifecycle
     * handlers are added to the fragment's signals here.
     */
    public OverlayBindingActionService(Executor executor, CollectionFragment fragment) {
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _taskScheduler = _bindingsFactory.getOverlayActionTaskScheduler(executor, 10);
        _fragment = fragment;

        _fragment.getPausedSignal().add(_fragmentPausedHandler);
        _fragment.getDestroyedSignal().add(_fragmentDestroyedHandler);
        _fragment.getResumedSignal().add(_fragmentResumedHandler);
    }

    public void postConstruct(CollectionContext context) {

        // Rejects a null context and any second call, so the context and the scroll listener are
        // attached exactly once.
        if (context == null || _context != null) {
            throw new IllegalStateException();
        }
        _context = context;
        _context.getScrollPositionManager().getPositionChangedSignal().add(_collectionScrollPositionChangeHandler);
    }


    /**
     * Call me to register the overlay with the binding service
     */
    public void registerOverlay(Article article, Overlay overlay, View view) {
        // Views that are not IOverlayView are logged and ignored, so their bindings never take
        // effect.
        if (view instanceof IOverlayView) {
            OverlayHashKey key = new OverlayHashKey(article, overlay);

            if (!_overlays.containsKey(key)) {
                IOverlayView overlayView = (IOverlayView)view;
                DpsLog.d(DpsLogCategory.OVERLAYS, "Registering overlay %s with binding service...", overlay.id);
                _overlays.put(key, (IOverlayView)view);
                // A null id processes every binding of this overlay, and then drains any owners
                // that were waiting for it to appear.
                hookupListeners(article, overlayView, null);

                if (overlayView instanceof IBindableOverlayView) {
                    IBindableOverlayView bindableView = (IBindableOverlayView)overlayView;
                    // The bindable view receives this service so that it can register its child
                    // views for binding as well.
                    bindableView.registerChildrenForBinding(this);
                }
            } else {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Ignoring register to overlay %s since already there?", overlay.id);
            }
        } else {
            DpsLog.w(DpsLogCategory.OVERLAYS, "Ignoring register for overlay since not an IOverlayView?!?");
        }
    }

    /**
     * Call me to unregister the overlay with the binding service
     */
    public void unregisterOverlay(Article article, Overlay overlay) {
        DpsLog.d(DpsLogCategory.OVERLAYS, "Unregistering overlay %s", overlay.id);

        OverlayHashKey key = new OverlayHashKey(article, overlay);
        // remove returns null for an overlay that was never registered; removeListeners then does
        // nothing, because null fails the instanceof check.
        IOverlayView overlayView = _overlays.remove(key);

        // Clears every handler on this view's signals, including handlers added for bindings owned
        // by other overlays.
        removeListeners(overlayView);

        _eventHandlers.remove(key);
        _changeHandlers.remove(key);

        if (overlayView != null && overlayView instanceof IBindableOverlayView) {
            IBindableOverlayView bindableView = (IBindableOverlayView)overlayView;
            bindableView.unregisterChildrenForBinding(this);
        }
    }

    /**
     * Call me to get the binding service to reset to it's initial state.  All bindings are removed, listeners
     * unregistered and all registered overlays cleared
     */
    public void reset() {
        DpsLog.d(DpsLogCategory.OVERLAYS, "Resetting binding service");
        // Tasks are cancelled first so that none of them runs against views that are about to be
        // forgotten. The foreground flag and the context are left untouched.
        _taskScheduler.cancelAll();

        for (IOverlayView overlayView : _overlays.values()) {
            removeListeners(overlayView);
        }

        _overlays.clear();
        _pendingHookups.clear();
        _eventHandlers.clear();
        _changeHandlers.clear();
    }

    /**
     * Returns null when no overlay with that id is registered for the article, or when the
     * registered one is not a View.
     */
    public synchronized View getOverlayById(Article article, String targetId) {
        OverlayHashKey key = new OverlayHashKey(article, targetId);
        IOverlayView overlay = _overlays.get(key);

        View view = null;
        if (overlay instanceof View) {
            view = (View)overlay;
        }
        return view;
    }

    public void cancelEventTasksForOverlay(Article article, OnEventOverlayBinding.Type event, String id) {
        // Builds the same id that scheduleAction uses, so only tasks of this overlay with the
        // given event type are cancelled.
        String taskId = OverlayBindingActionService.makeId(article, id);
        _taskScheduler.cancelTasksByIdAndEventType(taskId, event);
    }

    /**
     * Joins the overlay id and the article id, so the same overlay id in two articles gives two
     * keys; an overlay "btn" in article "a1" becomes "btn@a1".
     */
    static String makeId(Article article, String id) {
        return id + "@" + article.getId();
    }

    private void scheduleAction(BaseOverlayAction action, IOverlayView sender, Article article,
                                Overlay overlay, OnEventOverlayBinding.Type event) {

        // cancel any scheduled tasks for the current overlay, then schedule the new one
        synchronized (_taskScheduler) {
            // Actions raised while the fragment is in the background are dropped, not queued for
            // later.
            if (!_isFragmentInForeground) {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Failed to schedule overlay binding action; fragment is in the background");
            } else {
                String id = overlay.id;
                Runnable task = OverlayActionTasks.createTaskForAction(_context, action, sender, id, event);

                // A null task means no runnable exists for this action, so nothing is cancelled or
                // scheduled.
                if (task != null) {
                    String taskId = OverlayBindingActionService.makeId(article, id);
                    // Cancelling by id across all event types first means a new action replaces
                    // whatever this owning overlay still had pending.
                    _taskScheduler.cancelTasksById(taskId);
                    _taskScheduler.schedule(task, taskId, event);
                }
            }
        }
    }

    /**
     * Uses removeAll instead of removing single handlers, so every listener on both signals is
     * dropped, whoever added it.
     */
    private void removeListeners(IOverlayView overlayView) {
        if (overlayView instanceof IBindableOverlayView) {
            IBindableOverlayView bindableView = (IBindableOverlayView)overlayView;
            bindableView.getEventSignal().removeAll();
            bindableView.getPropertyChangeSignal().removeAll();
        }
    }

    /**
     * Keep track of event handler created, keyed by the target overlay
     */
    private void registerEventHandler(Article article, String targetId, Signal.Handler<IBindableOverlayView.Event> handler) {
        // Keyed by the target overlay whose signal carries the handler, not by the binding owner.
        OverlayHashKey key = new OverlayHashKey(article, targetId);
        List<Signal.Handler<IBindableOverlayView.Event>> list = _eventHandlers.get(key);
        if (list == null) {
            list = new ArrayList<Signal.Handler<IBindableOverlayView.Event>>();
            _eventHandlers.put(key, list);
        }
        list.add(handler);
    }

    /**
     * Keep track of change handler created, keyed by the target overlay
     */
    private void registerChangeHandler(Article article, Overlay targetOverlay,
                                       Signal.Handler<IBindableOverlayView.PropertyChange> handler) {
        OverlayHashKey key = new OverlayHashKey(article, targetOverlay);
        List<Signal.Handler<IBindableOverlayView.PropertyChange>> list = _changeHandlers.get(key);
        if (list == null) {
            list = new ArrayList<Signal.Handler<IBindableOverlayView.PropertyChange>>();
            _changeHandlers.put(key, list);
        }
        list.add(handler);
    }



    /**
     * The key is the id of the missing target, so the owner can be found again when
     * hookupListeners runs for that id.
     */
    private void addPendingHookup(Article article, String targetId, IOverlayView overlayView) {
        // since we don't know the target, let's point to the creator
        OverlayHashKey targetKey = new OverlayHashKey(article, targetId);
        Set<IOverlayView> pendingList = _pendingHookups.get(targetKey);

        if (pendingList == null) {
            pendingList = new HashSet<IOverlayView>();
            _pendingHookups.put(targetKey, pendingList);
        }
        pendingList.add(overlayView);
    }

    /**
     * With a null id every binding of the overlay is processed. With a target id, only bindings
     * aimed at that target are processed, which replays waiting bindings once the target exists.
     */
    private void hookupListeners(Article article, IOverlayView overlayView, String id) {
        Overlay overlay = overlayView.getData();
        String idForData = overlay.id;

        if (overlay instanceof BindableOverlay) {
            BindableOverlay bindData = (BindableOverlay)overlay;
            if (bindData.bindings != null) {

                for (IOverlayBinding binding : bindData.bindings) {

                    processBinding(article, binding, overlayView, id);
                }
            }
        }

        // now hook-up any pending ones
        OverlayHashKey key = new OverlayHashKey(article, idForData);
        // Entries are removed before they are replayed, so each one is hooked up once. For
        // example, if B binds to A and registers first, B waits under A's key; when A registers,
        // this calls hookupListeners(article, B, "A") and attaches only B's bindings that target
        // "A".
        Set<IOverlayView> pendingHookups = _pendingHookups.remove(key);
        if (pendingHookups != null) {
            for (IOverlayView pending : pendingHookups) {
                hookupListeners(article, pending, idForData);
            }
        }
    }

    private void processBinding(Article article, IOverlayBinding binding, IOverlayView overlayView, String id) {
        if (binding instanceof MatchOverlayBinding) {
            final MatchOverlayBinding matchBinding = (MatchOverlayBinding) binding;

            // A non-null id limits processing to bindings whose target is that id; an overlay with
            // no target is skipped during a replay.
            if (id == null || id.equals(matchBinding.target)) {
                final IOverlayView target;

                // A null target means the binding listens to its own owner view.
                if (matchBinding.target != null) {
                    OverlayHashKey key = new OverlayHashKey(article, matchBinding.target);
                    target = _overlays.get(key);
                } else {
                    target = overlayView;
                }

                // The target can only be missing when a target id was given, because an untargeted
                // binding falls back to the owner view.
                if (target != null) {
                    //noinspection ConstantConditions
                    if (target instanceof IBindableOverlayView && overlayView instanceof IBindableOverlayView) {
                        IBindableOverlayView targetView = (IBindableOverlayView)target;
                        final IBindableOverlayView hookupView = (IBindableOverlayView)overlayView;

                        Signal.Handler<IBindableOverlayView.PropertyChange> handler = new Signal.Handler<IBindableOverlayView.PropertyChange>() {
                            @Override
                            public void onDispatch(IBindableOverlayView.PropertyChange data) {
                                // Only the configured attribute is checked, and the owner is told
                                // whether the new value equals the expected one: with attribute
                                // "state" and expected value "open", a change of state to "closed"
                                // calls handleMatch(binding, false).
                                if (matchBinding.attributeToMatch.equals(data.name)) {
                                    if (matchBinding.valueToMatch != null) {
                                        hookupView.handleMatch(matchBinding, matchBinding.valueToMatch.equals(data.value));
                                    } else {
                                        DpsLog.e(DpsLogCategory.OVERLAYS, "Null match binding value to match");
                                    }
                                }
                            }
                        };
                        Overlay overlay = target.getData();
                        registerChangeHandler(article, overlay, handler);
                        targetView.getPropertyChangeSignal().add(handler);
                    }
                } else {
                    // Waits until the target overlay registers, and hookupListeners then replays
                    // this owner's bindings for it.
                    addPendingHookup(article, matchBinding.target, overlayView);
                }
            }

        } else if (binding instanceof OnEventOverlayBinding) {
            OnEventOverlayBinding eventBinding = (OnEventOverlayBinding) binding;

            if (id == null || id.equals(eventBinding.target)) {
                IOverlayView target;

                if (eventBinding.target != null) {
                    OverlayHashKey key = new OverlayHashKey(article, eventBinding.target);
                    target = _overlays.get(key);
                } else {
                    target = overlayView;
                }

                if (target != null) {
                    addEventHandler(article, target, overlayView, eventBinding);
                } else {
                    addPendingHookup(article, eventBinding.target, overlayView);
                }
            }
        }
    }

    private void addEventHandler(final Article article, IOverlayView target,
                                 final IOverlayView overlayView, final OnEventOverlayBinding eventBinding) {
        // A target that is not bindable has no event signal, so the binding is ignored.
        if (target instanceof IBindableOverlayView) {
            IBindableOverlayView bindableView = (IBindableOverlayView)target;
            final IOverlayView bindingOwner = overlayView;

            Signal.Handler<IBindableOverlayView.Event> eventHandler = new Signal.Handler<IBindableOverlayView.Event>() {

                @Override
                public void onDispatch(IBindableOverlayView.Event data) {
                    // The owner's data is read at dispatch time, and its id keys the scheduled
                    // task, so that owner's earlier pending task is replaced.
                    Overlay overlay = bindingOwner.getData();
                    // Events of any other type on the same target are ignored by this handler.
                    if (eventBinding.type == data.type) {
                        OverlayBindingActionService.this.scheduleAction(eventBinding.action,
                                bindingOwner, article, overlay, data.type);
                    }
                }
            };
            bindableView.getEventSignal().add(eventHandler);
            registerEventHandler(article, target.getData().id, eventHandler);
        }
    }


    // UTILITIES AND HELPERS

    /**
     * {@link OverlayHashKey} represents the key used to index overlays.  It includes the id of the overlay
     * as well as the id of the article to which the overlay is a part
     */
    public static class OverlayHashKey {
        /**
         * Equality and hashing use only this composed string, so the Overlay and String
         * constructors give equal keys for the same id and article.
         */
        private final String _key;

        public OverlayHashKey(Article article, Overlay overlay) {
            _key = OverlayBindingActionService.makeId(article, overlay.id);
        }

        public OverlayHashKey(Article article, String overlayId) {
            _key = OverlayBindingActionService.makeId(article, overlayId);
        }

        @Override
        public int hashCode() {
            return _key.hashCode();
        }

        @Override
        public boolean equals(Object other) {
            return (other instanceof OverlayHashKey) ? _key.equals(((OverlayHashKey) other)._key) : false;
        }

        @Override
        public String toString() {
            return _key;
        }
    }
}
