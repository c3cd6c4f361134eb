/*
 * Keeps the collection activity's app bar in step with the element in focus and with whether the
 * HUD is shown. The current CollectionContext's scroll-position signal feeds setFocusFromPosition,
 * which stores the focused element and content and calls updateFocusViews to set the title, the
 * pin button and the menu items. setCollectionViewContainer and setActionBarMenu run that same
 * update, because the focus can be set before the views or the menu exist. Showing and hiding all
 * go through apply, which animates the app bar and sets the system UI flags. _isIntendedVisible
 * and _isLocked decide which state apply is asked for.
 */
package com.quaroria.jones.collectionview.controller;

import android.app.SearchManager;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.R;
import com.quaroria.jones.analytics.SearchEvents;
import com.quaroria.jones.analytics.metrics.ReferralMetrics;
import com.quaroria.jones.auth.AuthenticationModel;
import com.quaroria.jones.collectionview.CollectionContext;
import com.quaroria.jones.collectionview.pinning.PinView;
import com.quaroria.jones.collectionview.view.CollectionDrawerLayout;
import com.quaroria.jones.entitlement.EntitlementService;
import com.quaroria.jones.model.Article;
import com.quaroria.jones.model.Collection;
import com.quaroria.jones.model.CollectionScrollPosition;
import com.quaroria.jones.model.ContentElement;
import com.quaroria.jones.model.FilteredCollection;
import com.quaroria.jones.model.Publication;
import com.quaroria.jones.model.joins.CollectionElement;
import com.quaroria.jones.signal.PropertyChange;
import com.quaroria.jones.signal.Signal;
import com.quaroria.jones.utils.DeviceUtils;
import com.quaroria.jones.utils.NetworkUtils;
import com.quaroria.jones.utils.PreferencesService;
import com.quaroria.jones.utils.concurrent.BackgroundExecutor;
import com.quaroria.jones.utils.concurrent.ThreadUtils;
import com.quaroria.jones.utils.factories.ViewFactory;

import java.util.List;

/**
 * Controls the HUD of the collection activity: the app bar with the title of the focused content,
 * its pin button and the share, refresh and search actions. The HUD shows and hides on taps;
 * while locked (drawer open, action mode) it stays shown and the state the user chose comes back
 * on unlock.
 */
public class HudViewController {

    /**
     * Length of both the show and the hide animation of the app bar, in milliseconds.
     */
    private static final long ANIMATION_DURATION_MS = 200;
    /**
     * These layout flags stay set in both states, so the content is always laid out beneath the
     * status and navigation bars and does not jump when they hide; applySystemUi adds the hiding
     * flags on top of them.
     */
    private static final int SYSTEM_UI_LAYOUT_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;

    private final AppCompatActivity _activity;
    private final ThreadUtils _threadUtils;
    private final ReferralMetrics _referralMetrics;
    private final ViewFactory _viewFactory;
    private final DeviceUtils _deviceUtils;

    /**
     * Stays null until setCollectionViewContainer runs; until then apply skips the animation and
     * only the system bars change.
     */
    private View _appBar = null;
    private PinView _pinView = null;
    /**
     * Stays null until setActionBarMenu runs; until then updateFocusViews leaves the menu items
     * alone.
     */
    private Menu _menu = null;
    private MenuItem _searchItem = null;
    private SearchView _searchView = null;
    /**
     * The last submitted query, put back into the search view each time it expands; it is null
     * before the first search.
     */
    private String _lastQuery = null;

    /**
     * The only context whose scroll signal holds _scrollPositionChangedHandler;
     * setCollectionContext moves the handler when this changes.
     */
    private CollectionContext _collectionContext = null;
    /**
     * setFocusFromPosition compares against this by identity, so the views are not rebuilt while
     * the focus stays on one element.
     */
    private CollectionElement _focusElement = null;
    private ContentElement<?> _focusContent = null;

    /**
     * What the user last asked for through toggle or hide; a lock leaves it untouched so that
     * unlock can restore it.
     */
    private boolean _isIntendedVisible = true;
    /**
     * The state the app bar shows or is animating toward; apply returns early when it is asked for
     * this same state.
     */
    private boolean _isShown = true;
    /**
     * While this is true, toggle and hide only record the request in _isIntendedVisible.
     */
    private boolean _isLocked = false;

    /** Follows the focused element of the collection as the user scrolls or navigates. */
    private final Signal.Handler<PropertyChange<CollectionScrollPositionManager>> _scrollPositionChangedHandler =
            new Signal.Handler<PropertyChange<CollectionScrollPositionManager>>() {
                @Override
                public void onDispatch(PropertyChange<CollectionScrollPositionManager> change) {
                    // Changes to any other property of the manager arrive on the same signal and
                    // are ignored.
                    if ("scrollPosition".equals(change.getPropertyName())) {
                        final CollectionScrollPosition position = (CollectionScrollPosition) change.getNewValue();
                        // The focus update touches views, so it is posted to the UI thread; the
                        // position comes from this change, not from a later read of the manager.
                        _threadUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setFocusFromPosition(position);
                            }
                        });
                    }
                }
            };

    /**
     * Only stores the collaborators; it touches no views, since those come later through
     * setCollectionViewContainer and setActionBarMenu.
     */
    public HudViewController(AppCompatActivity activity, ThreadUtils threadUtils, ReferralMetrics referralMetrics,
                             BackgroundExecutor executor, NetworkUtils networkUtils,
                             EntitlementService entitlementService, AuthenticationModel authenticationModel,
                             ViewFactory viewFactory, PreferencesService preferencesService, DeviceUtils deviceUtils,
                             SearchEvents searchEvents) {
        _activity = activity;
        _threadUtils = threadUtils;
        _referralMetrics = referralMetrics;
        _viewFactory = viewFactory;
        _deviceUtils = deviceUtils;
    }

    /** Finds the app bar in the activity's layout and puts the pin button into its tool bar. */
    public void setCollectionViewContainer(CollectionDrawerLayout container) {
        // Either lookup returns null when the layout lacks that view; every later use of _appBar
        // and the tool bar checks for null.
        _appBar = container.findViewById(R.id.app_bar_layout);
        Toolbar toolbar = (Toolbar) container.findViewById(R.id.toolbar);
        // The _pinView check stops a second call from adding a second pin button to the tool bar.
        if (toolbar != null && _pinView == null) {
            _pinView = _viewFactory.createPinView(_activity, toolbar);
            toolbar.addView(_pinView, new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.CENTER_VERTICAL));
            // It stays hidden until updateFocusViews finds pinnable content in focus.
            _pinView.setVisibility(View.GONE);
        }
        // Brings the system bars in line with the shown state, which may have changed before the
        // container existed.
        applySystemUi(_isShown);
        // Fills in the title and the pin button for any focus that was set before these views
        // existed.
        updateFocusViews();
    }

    /** Adds the search action to the options menu and shows the actions that fit the focused content. */
    public void setActionBarMenu(Menu menu) {
        _menu = menu;
        // Each call builds a new search view and adds a new item, replacing _searchView and
        // _searchItem.
        _searchView = new SearchView(_activity);
        _searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                submitSearch(query);
                // Returning true marks the submission as handled by this listener.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning false leaves typing to the search view itself; only a submitted query
                // is acted on.
                return false;
            }
        });
        // The item has no id, so updateFocusViews reaches it through _searchItem rather than
        // findItem.
        _searchItem = menu.add(Menu.NONE, Menu.NONE, Menu.NONE, android.R.string.search_go);
        _searchItem.setIcon(android.R.drawable.ic_menu_search);
        // With COLLAPSE_ACTION_VIEW the item shows its icon until tapped and then opens the search
        // view in place, which fires the expand listener below.
        _searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        _searchItem.setActionView(_searchView);
        _searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Start from the last search, so it can be refined. Posted: the search view clears
                // its text once expanded, after this listener.
                _threadUtils.post(_searchView, new Runnable() {
                    @Override
                    public void run() {
                        _searchView.setQuery(_lastQuery, false);
                    }
                });
                // Returning true from either callback lets the item expand and collapse as asked.
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                return true;
            }
        });
        updateFocusViews();
    }

    /**
     * Starts a search through the activity's search intent. The collection activity is on top, so
     * it receives the intent in onNewIntent.
     */
    private void submitSearch(String query) {
        // The focused element is recorded as the referral for the search before the intent is
        // sent.
        _referralMetrics.setMetrics(_focusElement, ReferralMetrics.GestureType.SEARCH);
        _lastQuery = query;
        // The intent targets the activity's own class, and FLAG_ACTIVITY_SINGLE_TOP hands it to
        // the running instance instead of creating a new one.
        Intent intent = new Intent(_activity, _activity.getClass());
        intent.setAction(Intent.ACTION_SEARCH);
        intent.putExtra(SearchManager.QUERY, query);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        _activity.startActivity(intent);
        // Closes the search field once the query has gone out; the expand listener brings the
        // query back next time.
        if (_searchItem != null) {
            _searchItem.collapseActionView();
        }
    }

    /** Follows the focused element of this context from now on. */
    public void setCollectionContext(CollectionContext collectionContext) {
        // Returning early for the same context keeps the handler from being added to its signal a
        // second time.
        if (_collectionContext == collectionContext) {
            return;
        }
        if (_collectionContext != null) {
            // The old context is unsubscribed first, so its scrolling no longer moves the focus.
            _collectionContext.getScrollPositionManager().getPositionChangedSignal().remove(_scrollPositionChangedHandler);
        }
        _collectionContext = collectionContext;
        if (_collectionContext != null) {
            _collectionContext.getScrollPositionManager().getPositionChangedSignal().add(_scrollPositionChangedHandler);
            // Takes the new context's current focus right away instead of waiting for its next
            // scroll.
            setFocusFromPosition(_collectionContext.getScrollPositionManager().getScrollPosition());
        }
    }

    private void setFocusFromPosition(CollectionScrollPosition position) {
        if (position == null) {
            return;
        }
        // focusIndex indexes the viewable elements; an index out of range, such as 3 with three
        // elements or -1, leaves the focus as it was.
        List<CollectionElement> elements = position.getViewableElements();
        int focusIndex = position.getFocusIndex();
        if (elements != null && focusIndex >= 0 && focusIndex < elements.size()) {
            CollectionElement element = elements.get(focusIndex);
            // A null element keeps the old focus, and the same element seen again causes no
            // update.
            if (element != null && element != _focusElement) {
                setFocusContent(element, element.getContentElement());
            }
        }
    }

    /** Shows the title, pin button and actions for the focused content; null clears them. */
    public void setFocusContent(CollectionElement collectionElement, ContentElement<?> contentElement) {
        // Both are stored even when null; updateFocusViews then shows an empty title and hides the
        // pin, share and refresh items.
        _focusElement = collectionElement;
        _focusContent = contentElement;
        updateFocusViews();
    }

    private void updateFocusViews() {
        ActionBar actionBar = _activity.getSupportActionBar();
        if (actionBar != null) {
            // getTitle returns an empty string, never null, when no content is in focus.
            actionBar.setTitle(getTitle(_focusContent));
        }

        if (_pinView != null) {
            // Only a pinnable FilteredCollection shows the pin; for anything else the pin view's
            // collection is cleared, so it keeps no stale element.
            if (_focusContent instanceof FilteredCollection && ((FilteredCollection) _focusContent).isPinnable()) {
                _pinView.setCollection(_focusElement, (FilteredCollection) _focusContent);
                _pinView.setVisibility(View.VISIBLE);
            } else {
                _pinView.setCollection(null, null);
                _pinView.setVisibility(View.GONE);
            }
        }

        if (_menu != null) {
            // Share and search depend on the publication; share also needs a sharing URL from the
            // focused content, so it hides when nothing is in focus.
            Publication publication = getPublication();
            MenuItem share = _menu.findItem(R.id.social_share_button);
            // findItem returns null when the menu lacks an item, so a menu without share or
            // refresh still works.
            if (share != null) {
                share.setVisible(publication != null && publication.isSocialSharingEnabled()
                        && _focusContent != null && _focusContent.getSocialSharingUrl() != null);
            }
            MenuItem refresh = _menu.findItem(R.id.refresh_button);
            if (refresh != null) {
                // The refresh action checks a collection for updates.
                refresh.setVisible(_focusContent instanceof Collection);
            }
            if (_searchItem != null) {
                _searchItem.setVisible(publication != null && publication.isSearchEnabled());
            }
        }
    }

    /**
     * An empty or null title falls back by type: an Article with an empty title gets
     * R.string.menu_article_fallback, and any other content gets
     * R.string.menu_collection_fallback.
     */
    private String getTitle(ContentElement<?> content) {
        if (content == null) {
            return "";
        }
        String title = content.getTitle();
        if (title == null || title.isEmpty()) {
            title = _activity.getString(content instanceof Article ? R.string.menu_article_fallback : R.string.menu_collection_fallback);
        }
        return title;
    }

    /**
     * Uses the context's publication and falls back to the application-wide one when there is no
     * context or it has no publication.
     */
    private Publication getPublication() {
        if (_collectionContext != null && _collectionContext.getPublication() != null) {
            return _collectionContext.getPublication().getCurrent();
        }
        return MainApplication.getPublication().getCurrent();
    }

    //==============================================================================================
    // Showing and hiding
    //==============================================================================================

    public boolean isVisible() {
        // Reports what is shown, not what the user chose, so it stays true while locked even after
        // a hide.
        return _isShown;
    }

    /**
     * While locked the flip is only recorded, so two toggles during a lock cancel out and unlock
     * restores the earlier state.
     */
    public void toggle() {
        _isIntendedVisible = !_isIntendedVisible;
        if (!_isLocked) {
            apply(_isIntendedVisible);
        }
    }

    /**
     * Unlike toggle, this always records hidden, so a later unlock leaves the HUD hidden.
     */
    public void hide() {
        _isIntendedVisible = false;
        if (!_isLocked) {
            apply(false);
        }
    }

    /** Keeps the HUD shown until unlock, without changing the state the user chose. */
    public void lockShown() {
        _isLocked = true;
        // Unlike toggle and hide, this never changes _isIntendedVisible, which is the state unlock
        // goes back to.
        apply(true);
    }

    /** Returns the HUD to the state the user chose. */
    public void unlock() {
        _isLocked = false;
        // For example, if the HUD was hidden, lockShown shows it and unlock applies false, which
        // hides it again.
        apply(_isIntendedVisible);
    }

    private void apply(final boolean show) {
        // A request for the current state does nothing, so a running animation is not restarted.
        if (show == _isShown) {
            return;
        }
        _isShown = show;
        if (_appBar != null) {
            // Cancelling stops a running animation, so it does not keep moving the bar after the
            // opposite request.
            _appBar.animate().cancel();
            if (show) {
                // An earlier hide may have left the bar INVISIBLE; it must be made visible before
                // it slides back.
                _appBar.setVisibility(View.VISIBLE);
                _appBar.animate().translationY(0f).alpha(1f).setDuration(ANIMATION_DURATION_MS);
            } else {
                // The bar slides up by its own height while fading, so a bar 56 pixels tall ends
                // at -56.
                _appBar.animate().translationY(-_appBar.getHeight()).alpha(0f).setDuration(ANIMATION_DURATION_MS)
                        .withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                // It is hidden only if no show has come since. INVISIBLE keeps its
                                // layout space, so the content beneath does not move.
                                if (!_isShown) {
                                    _appBar.setVisibility(View.INVISIBLE);
                                }
                            }
                        });
            }
        }
        // The system bars follow the HUD even when no app bar was found.
        applySystemUi(show);
    }

    /** The content always lies under the system bars; they hide together with the HUD. */
    private void applySystemUi(boolean show) {
        int flags = SYSTEM_UI_LAYOUT_FLAGS;
        if (!show) {
            // FULLSCREEN hides the status bar. The navigation bar hides as well only when
            // immersive mode is enabled, and IMMERSIVE keeps it hidden while the user interacts
            // with the content.
            flags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
            if (_deviceUtils.isImmersiveModeEnabled()) {
                flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE;
            }
        }
        // The full flag set is written each time, so flags left from the other state are cleared.
        _activity.getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    public void onDestroy() {
        // Unsubscribes from the context's signal, so dispatches stop reaching this controller.
        setCollectionContext(null);
        if (_pinView != null) {
            // Clears the element and collection held by the pin view.
            _pinView.setCollection(null, null);
        }
    }
}
