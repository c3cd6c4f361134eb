package com.quaroria.jones.collectionview.paywall;

import android.app.Activity;
import android.widget.Toast;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.R;
import com.quaroria.jones.analytics.ArticleEvents;
import com.quaroria.jones.collectionview.CollectionContext;
import com.quaroria.jones.collectionview.controller.CollectionScrollPositionManager;
import com.quaroria.jones.configuration.SettingsService;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.entitlement.EntitlementService;
import com.quaroria.jones.model.Article;
import com.quaroria.jones.model.ArticleScrollPosition;
import com.quaroria.jones.model.CollectionScrollPosition;
import com.quaroria.jones.model.ContentElement;
import com.quaroria.jones.model.ScrollPosition;
import com.quaroria.jones.model.joins.CollectionElement;
import com.quaroria.jones.signal.PropertyChange;
import com.quaroria.jones.signal.Signal;
import com.quaroria.jones.utils.DeviceUtils;
import com.quaroria.jones.utils.DpsActivity;
import com.quaroria.jones.utils.concurrent.BackgroundExecutor;
import com.quaroria.jones.utils.concurrent.ThreadUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * The MeteringDwellManager class handles registering previews of articles with the entitlement
 * service. To register a preview, an article must be displayed in the collection view for a certain
 * number of seconds without being scrolled away from. The user must be reading a non-entitled
 * collection so that viewing an article has an effect on metering.
 */
public class MeteringDwellManager {
    /**
     * The current position of the collection view.
     */
    private CollectionScrollPosition _scrollPosition;

    /**
     * The current content element that is being read.
     */
    private CollectionElement _focusElement = null;

    /**
     * Contains content element that will incur entitlement metering if they are previewed long
     * enough.
     */
    private final Set<CollectionElement> _dwellableElements = new HashSet<CollectionElement>();

    /**
     * When the user is dwelling on an article, the latch will be set so the runnable can be
     * notified if the dwell is interrupted.
     */
    private CountDownLatch _dwellLatch = null;

    /**
     * The time the analytics dwell timer started, in milliseconds since the epoch.
     */
    private long _analyticsDwellTimestamp = 0L;

    /**
     * The content element that was cached when the dwell started. If dwell is interrupted before
     * the requisite time passes, this content element must be tracked for analytics.
     */
    private ContentElement _analyticsCachedContent = null;

    /**
     * Used to determine whether a task has been posted to execute toward a new dwell.
     */
    private final AtomicBoolean _dwellRequested = new AtomicBoolean(false);

    /**
     * Whether the fragment is currently paused.
     */
    private boolean _isFragmentPaused = false;

    /**
     * Runnable that is responsible for detecting when the user has dwelled on an article for
     * the correct amount of time. If the thread is interrupted before the dwell time is reached, we
     * should break out of the runnable so that a new runnable can be posted for the next dwell.
     */
    private Runnable _dwellRunnable = new Runnable() {
        @Override
        public void run() {
            // The latch is copied under the lock so that a concurrent stopDwell, which nulls the
            // field, cannot change which latch this run waits on.
            final CountDownLatch latch;

            synchronized (MeteringDwellManager.this) {
                // Ensure more tasks are not posted until the current one completes.
                if (_dwellRequested.getAndSet(false)) {
                    latch = _dwellLatch;

                    _analyticsDwellTimestamp = System.currentTimeMillis();
                    // Timestamp and content are captured together so an interrupted dwell can
                    // report how long this element was shown, even if the focus changes later.
                    _analyticsCachedContent = _focusElement.getContentElement();
                } else {
                    return;
                }
            }

            if (latch != null) {
                DpsLog.v(DpsLogCategory.METERING, "Starting new dwell.");

                try {
                    // Returns either when stopDwell counts the latch down or when the dwell time
                    // in seconds elapses; the count tells which one happened.
                    latch.await(_dwellTime, TimeUnit.SECONDS);
                } catch (final InterruptedException e) {
                    DpsLog.e(DpsLogCategory.METERING, "Dwell timer interrupted. We should decrement the latch instead.");
                    // Returning here leaves no preview tracked and no view registered for this
                    // dwell.
                    return;
                }

                // A zero count means the dwell was stopped before the dwell time elapsed.
                if (latch.getCount() == 0) {
                    if (_analyticsCachedContent != null &&
                        _analyticsCachedContent instanceof Article) {
                        final Article cachedArticle = (Article) _analyticsCachedContent;

                        if (cachedArticle.canPreview()) {
                            // Partial dwell length, for example 7300 ms gives 7.3 seconds.
                            final long milliseconds =
                                System.currentTimeMillis() - _analyticsDwellTimestamp;
                            final double timeSinceDwellStarted = milliseconds / 1000.0;
                            _articleEvents.trackPreview(_analyticsCachedContent, timeSinceDwellStarted);
                        }
                    }

                    DpsLog.v(DpsLogCategory.METERING, "Stopped dwell");
                    return;
                }

                Article articleToRegister = null;

                // The focus and the dwellable set are read again under the lock, because either
                // may have changed while waiting without counting this latch down.
                synchronized (MeteringDwellManager.this) {
                    final ContentElement<?> content = _focusElement.getContentElement();
                    if (_dwellableElements.contains(_focusElement) &&
                        content instanceof Article) {
                        articleToRegister = (Article) content;
                    }
                }

                // canPreview is checked again because it may have changed during the wait.
                if (articleToRegister != null && articleToRegister.canPreview()) {
                    DpsLog.d(DpsLogCategory.METERING, "Dwell completed for article %s", articleToRegister.getId());
                    _entitlementService.registerArticleViewed(articleToRegister);
                    // A completed dwell always reports the full configured dwell time rather than
                    // the measured time.
                    _articleEvents.trackPreview(_focusElement.getContentElement(), _dwellTime);
                }
            }
        }
    };

    /**
     * The scroll position manager for the collection.
     */
    private final CollectionScrollPositionManager _scrollPositionManager;

    /**
     * The time that must be spent on a preview article before a metered view is registered.
     */
    private final int _dwellTime;

    /**
     * Handles changes to the position of the collection.
     */
    private final Signal.Handler<PropertyChange<CollectionScrollPositionManager>> _collectionScrollPositionChangeHandler =
        new Signal.Handler<PropertyChange<CollectionScrollPositionManager>>() {
            @Override
            public void onDispatch(PropertyChange<CollectionScrollPositionManager> change) {
                // Other property changes on the manager are ignored.
                if ("scrollPosition".equals(change.getPropertyName())) {
                    /* Reset the dwell time if the display changes to a different article, or if a
                    different element in view gets focus. */

                    final CollectionScrollPosition oldPosition = (CollectionScrollPosition) change.getOldValue();
                    _scrollPosition = (CollectionScrollPosition) change.getNewValue();

                    // The viewable lists are compared by reference, so only a new list instance
                    // triggers a focus update.
                    if (oldPosition.getFocusIndex() != _scrollPosition.getFocusIndex() ||
                        oldPosition.getViewableElements() != _scrollPosition.getViewableElements()) {
                        updateFocusIndex(_scrollPosition.getFocusIndex());
                    }
                }
            }
        };

    /**
     * Handles changes to the scroll position in the article page.
     */
    private final Signal.Handler<List<PropertyChange<CollectionElement>>> _articlePageChangedHandler =
        new Signal.Handler<List<PropertyChange<CollectionElement>>>() {
            @Override
            public void onDispatch(List<PropertyChange<CollectionElement>> changes) {
                for (final PropertyChange<CollectionElement> change : changes) {
                    if ("scrollPosition".equals(change.getPropertyName())) {
                        // Restart the dwell timer when the page within the article changes.

                        final ScrollPosition oldPosition = (ScrollPosition) change.getOldValue();
                        final ScrollPosition newPosition = (ScrollPosition) change.getNewValue();

                        // Only a change of page index inside an article restarts the timer; a
                        // first article position with no earlier article position also counts as a
                        // change.
                        if (newPosition instanceof ArticleScrollPosition &&
                            (!(oldPosition instanceof ArticleScrollPosition) ||
                            ((ArticleScrollPosition) oldPosition).getFocusIndex() !=
                            ((ArticleScrollPosition) newPosition).getFocusIndex())) {
                            restartDwell();
                        }
                    }
                }
            }
        };

    /**
     * Handles the fragment pausing.
     */
    private final Signal.Handler<Void> _fragmentPausedHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void data) {
            final Activity activity = _context.getActivity();

            // Do not pause on configuration changes.
            if (activity.isChangingConfigurations()) {
                return;
            }

            _isFragmentPaused = true;
            stopDwell();

            // Handlers are only detached when the activity is finishing, so a plain pause keeps
            // them for the next resume.
            if (activity.isFinishing()) {
                _context.getFragment().getPausedSignal().remove(_fragmentPausedHandler);
                _context.getFragment().getResumedSignal().remove(_fragmentResumedHandler);
                _scrollPositionManager.getPositionChangedSignal().remove(_collectionScrollPositionChangeHandler);

                if (_focusElement != null) {
                    _focusElement.getChangedSignal().remove(_articlePageChangedHandler);
                }
            }
        }
    };

    /**
     * Handles the fragment resuming.
     */
    private final Signal.Handler<Void> _fragmentResumedHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void data) {
            // Do not resume on configuration changes.
            if (_context.getActivity().isChangingConfigurations()) {
                return;
            }

            _isFragmentPaused = false;
            restartDwell();
        }
    };

    /**
     * The current context.
     */
    private final CollectionContext _context;

    @Inject BackgroundExecutor _executor;
    @Inject EntitlementService _entitlementService;
    @Inject DeviceUtils _deviceUtils;
    @Inject SettingsService _settingsService;
    @Inject ThreadUtils _threadUtils;
    @Inject ArticleEvents _articleEvents;

    /**
     * Constructs a new MeteringDwellManager that watches the scroll position of the collection.
     */
    public MeteringDwellManager(final CollectionContext context, final CollectionScrollPositionManager scrollPositionManager) {
        MainApplication.getApplication().getApplicationGraph().inject(this);

        // Default dwell is 25 seconds on tablets and 15 on phones when the setting is absent.
        final boolean isTablet = MainApplication.isTablet();
        final Integer dwellTime = _settingsService.getInteger(isTablet ? "MeteringDwell/Tablet" : "MeteringDwell/Phone");
        _dwellTime = dwellTime == null ? (isTablet ? 25 : 15) : dwellTime;

        _scrollPositionManager = scrollPositionManager;
        _scrollPositionManager.getPositionChangedSignal().add(_collectionScrollPositionChangeHandler);
        _scrollPosition = _scrollPositionManager.getScrollPosition();

        _context = context;
        // Starts paused if the hosting activity is already paused, so no dwell begins before the
        // first resume.
        _isFragmentPaused = _context.getActivity() instanceof DpsActivity ? ((DpsActivity) _context.getActivity()).isPaused() : false;
        _context.getFragment().getPausedSignal().add(_fragmentPausedHandler);
        _context.getFragment().getResumedSignal().add(_fragmentResumedHandler);
    }

    /**
     * Restarts the dwell time metering for the current focus element.
     */
    private synchronized void restartDwell() {
        // Any running dwell is always ended first, so at most one latch is live at a time.
        stopDwell();

        if (!_isFragmentPaused &&
            _dwellableElements.contains(_focusElement) &&
            !_dwellRequested.getAndSet(true)) {
            _dwellLatch = new CountDownLatch(1);
            _executor.execute(_dwellRunnable);

            final ContentElement<?> content = _focusElement.getContentElement();
            // Smooth scrolling articles report no page changes that restart the dwell, so no
            // listener is added for them.
            if (content instanceof Article && !((Article) content).isSmoothscrolling()) {
                // Listen for page changes within articles that are not smooth scrolling.
                _focusElement.getChangedSignal().add(_articlePageChangedHandler);
            }

            // If required, show a message stating that the user is being metered.
            if (_entitlementService.shouldShowMeteringToast()) {
                // Toasts must be shown on the UI thread, while this method may run on other
                // threads.
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MainApplication.getAppContext(),
                            String.format(MainApplication.getAppContext().getResources().getString(R.string.paywall_metering_toast), _deviceUtils.getApplicationLabel()),
                            Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Stops the dwell time metering for the current focus index.
     */
    private synchronized void stopDwell() {
        if (_dwellLatch != null) {
            DpsLog.v(DpsLogCategory.METERING, "Stopping dwell");
            _dwellLatch.countDown();
            _dwellLatch = null;
        }
    }

    /**
     * Updates the dwell to reflect the change in focus element.
     *
     * @param index The new focus index.
     */
    private synchronized void updateFocusIndex(final int index) {
        // If we were listening for changes on the previous focus item, unregister.
        if (_focusElement != null) {
            _focusElement.getChangedSignal().remove(_articlePageChangedHandler);
            _focusElement = null;
        }

        // An index past the end of the list, or a null list, leaves no focus element and no dwell
        // running.
        if (_scrollPosition.getViewableElements() != null &&
            _scrollPosition.getViewableElements().size() > index) {
            _focusElement = (CollectionElement) _scrollPosition.getViewableElements().get(index);
            restartDwell();
        }
    }

    /**
     * Registers a displayed element so that the paywall dwell manager knows when to start the
     * metering dwell timer.
     *
     * @param element The content element that should be registered for metering. The user must be
     *                reading a non-entitled collection in order for a view of the article to matter.
     */
    public synchronized void registerDisplayedElement(final CollectionElement element) {
        if (element == null) {
            throw new IllegalArgumentException("Cannot register null element.");
        }

        // Cache the focus element if necessary.
        if (_focusElement == null) {
            // The first registration resolves the focus from the current scroll position, since no
            // scroll event may have arrived yet.
            updateFocusIndex(_scrollPosition.getFocusIndex());
        }

        final ContentElement<?> content = element.getContentElement();
        if (content instanceof Article) {
            final Article article = (Article) content;

            // Only previewable articles outside any entitlement are metered; add returning false
            // skips elements that are already registered.
            if (!element.getCollection().isEntitled() && !article.isEntitled() && article.canPreview() &&
                _dwellableElements.add(element)) {
                DpsLog.v(DpsLogCategory.METERING, "Registered dwellable content element %s", article.getId());

                // The timer starts only if the newly registered element is the one in focus.
                if (_focusElement == element) {
                    restartDwell();
                }
            }
        }
    }

    /**
     * Unregisters a displayed element from the paywall dwell manager.
     *
     * @param element The content element to unregister.
     */
    public synchronized void unregisterDisplayedElement(final CollectionElement element) {
        if (element == null) {
            throw new IllegalArgumentException("Cannot unregister null element.");
        }

        if (_dwellableElements.remove(element)) {
            DpsLog.v(DpsLogCategory.METERING, "Unregistered dwellable content element %s", element.getContentElement().getId());

            // Removing the focused element stops its dwell; the focus itself is kept.
            if (_focusElement == element) {
                stopDwell();
            }
        }
    }
}
