/*
 * Hosts the collection reading screen. It builds the drawer layout, toolbar and HUD, and swaps
 * CollectionFragment instances in one container to move between collections. onCreate wires the
 * views and a social-share broadcast receiver for this instance, and onResume sets up analytics,
 * push opt-in and tap gestures that show or hide the HUD. navigateTo does one of three things: it
 * restarts with a cleared task, waits for the current fragment to resume, or replaces the fragment
 * on the back stack with transitions. A deep-link Uri waits in a static field until a
 * CollectionContext and a resumed state let its NavigationController handle it. If the window must
 * rotate first, onCreate skips all view setup and the activity later recreates itself.
 */
package com.quaroria.jones.collectionview;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.transition.TransitionInflater;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.R;
import com.quaroria.jones.analytics.AnalyticsTracker;
import com.quaroria.jones.analytics.SearchEvents;
import com.quaroria.jones.analytics.metrics.ReferralMetrics;
import com.quaroria.jones.auth.AuthenticationModel;
import com.quaroria.jones.auth.NativeAuthenticationFragment;
import com.quaroria.jones.auth.WebViewAuthenticationFragment;
import com.quaroria.jones.browseview.view.CardView;
import com.quaroria.jones.collectionview.controller.CollectionScrollPositionManager;
import com.quaroria.jones.collectionview.controller.CollectionViewUtils;
import com.quaroria.jones.collectionview.controller.HudViewController;
import com.quaroria.jones.collectionview.controller.LoadAt;
import com.quaroria.jones.collectionview.controller.NavigationController;
import com.quaroria.jones.collectionview.controller.ViewControllerFactory;
import com.quaroria.jones.collectionview.drawer.DrawerMenuItem;
import com.quaroria.jones.collectionview.drawer.DrawerView;
import com.quaroria.jones.collectionview.gesture.DpsGestureDetector;
import com.quaroria.jones.collectionview.gesture.DpsGestureListener;
import com.quaroria.jones.collectionview.gesture.OnGestureListener;
import com.quaroria.jones.collectionview.paywall.PaywallDialogFragment;
import com.quaroria.jones.collectionview.view.CollectionDrawerLayout;
import com.quaroria.jones.configuration.SettingsService;
import com.quaroria.jones.content.RendererFactory;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.image.BitmapFactory;
import com.quaroria.jones.library.settings.SettingsActivity;
import com.quaroria.jones.model.Collection;
import com.quaroria.jones.model.CollectionScrollPosition;
import com.quaroria.jones.model.Publication;
import com.quaroria.jones.model.joins.CollectionElement;
import com.quaroria.jones.model.preflight.MasterAccount;
import com.quaroria.jones.placeholder.TestActivity;
import com.quaroria.jones.preflightview.PreflightModel;
import com.quaroria.jones.preflightview.PreflightNavigator;
import com.quaroria.jones.push.PushService;
import com.quaroria.jones.signal.PropertyChange;
import com.quaroria.jones.signal.Signal;
import com.quaroria.jones.signal.collection.ISignalingPagedChunk;
import com.quaroria.jones.socialshare.SocialShareService;
import com.quaroria.jones.transition.SimpleTransitionListener;
import com.quaroria.jones.utils.DeviceUtils;
import com.quaroria.jones.utils.DpsActivity;
import com.quaroria.jones.utils.GenerateCoverageReport;
import com.quaroria.jones.utils.NetworkUtils;
import com.quaroria.jones.utils.PerformanceLogger;
import com.quaroria.jones.utils.PreferencesService;
import com.quaroria.jones.utils.concurrent.BackgroundExecutor;
import com.quaroria.jones.utils.concurrent.ThreadUtils;
import com.quaroria.jones.utils.factories.ViewFactory;
import com.quaroria.jones.webview.DpsCordovaInterfaceImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.inject.Inject;

public class CollectionActivity extends DpsActivity {
    /**
     * These fields are filled by the application graph in the constructor. They are
     * package-visible so the injection adapter can assign them directly.
     */
    @Inject
    BackgroundExecutor _executor;
    @Inject
    PreflightModel _preflightModel;
    @Inject
    SettingsService _settingsService;
    @Inject
    PreferencesService _preferencesService;
    @Inject
    CollectionViewUtils _collectionViewUtils;
    @Inject
    ThreadUtils _threadUtils;
    @Inject
    AuthenticationModel _authenticationModel;
    @Inject
    SocialShareService _socialShareService;
    @Inject
    RendererFactory _rendererFactory;
    @Inject
    BitmapFactory _bitmapFactory;
    @Inject
    DpsGestureDetector _gestureDetector;
    @Inject
    DpsGestureListener _gestureListener;
    @Inject
    ViewFactory _viewFactory;
    @Inject
    ViewControllerFactory _controllerFactory;
    @Inject
    ReferralMetrics _referralMetrics;
    @Inject
    DeviceUtils _deviceUtils;
    @Inject
    AnalyticsTracker _analyticsTracker;
    @Inject
    NetworkUtils _networkUtils;
    @Inject
    PushService _pushService;
    @Inject
    SearchEvents _searchEvents;

    /**
     * Set in onCreate only when no rotation is pending; otherwise it stays null along with the
     * views and the HUD controller.
     */
    private ActionBarDrawerToggle _drawerToggle = null;
    private CollectionDrawerLayout _contentView = null;
    private CollectionFragment _fragment = null;
    /**
     * Set by onDown when that touch hid the HUD, so the confirmed single tap that follows does not
     * toggle the HUD straight back on.
     */
    private boolean _hudAlreadyHidden = false;
    /**
     * Only changed below Lollipop, where onSupportActionModeStarted sets it and
     * onSupportActionModeFinished clears it.
     */
    private boolean _isSupportActionModeActive = false;
    private ActionMode _actionMode = null;
    /**
     * True when setOrientation reports that the window must change orientation first. In that case
     * onCreate skips setup, onCreateOptionsMenu returns false, and shouldRecreate can trigger
     * recreate().
     */
    private boolean _activityNeedsRotation = false;
    private CollectionContext _collectionContext;
    /**
     * Static, so a pending deep link is shared by all instances and survives recreate(). It is
     * cleared once a NavigationController has been handed it.
     */
    private static Uri _navToUri = null;
    private BroadcastReceiver _socialShareReceiver;
    /**
     * A random UUID appended to the broadcast action, so each instance only receives its own share
     * results.
     */
    private String _socialShareReceiverId;

    private Menu _menu;

    private HudViewController _hudController;
    private DrawerView _drawerView;
    private TextView _previewModeLabel;
    private View _preflightMyProjectsButton;

    /**
     * Subscribed only in preflight builds while the activity is resumed. Every account-list
     * refresh rechecks whether the current publication may still be viewed.
     */
    private Signal.Handler<List<MasterAccount>> _accountListRefreshedHandler = new Signal.Handler<List<MasterAccount>>() {
        @Override
        public void onDispatch(List<MasterAccount> data) {
            checkAndRevokePreflightAccess();

        }
    };

    /**
     * Looks up the current publication's name and returns when viewing is permitted. Otherwise it
     * posts the revoke prompt through runOnUiThread, so the dialog is shown on the UI thread
     * whichever thread called this.
     */
    private void checkAndRevokePreflightAccess() {
        String publicationId = ((Publication) MainApplication.getPublication().getCurrent()).getName();
        if (_preflightModel.isPublicationViewPermitted(publicationId)) return;

        // the user doesn't have permission to view this publication.
        // show the dialog that kicks them back to the project list view
        _threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _preflightModel.showRevokeAccessPrompt(CollectionActivity.this);
            }
        });

    }

    /**
     * Attached only while a support action mode is active below Lollipop. Only changes to the
     * "scrollPosition" property count. For example, a focus index moving from 3 to 4 finishes the
     * action mode, while 3 to 3 leaves it open.
     */
    private final Signal.Handler<PropertyChange<CollectionScrollPositionManager>> _collectionScrollPositionChangeHandler = new Signal.Handler<PropertyChange<CollectionScrollPositionManager>>() {

        @Override
        public void onDispatch(PropertyChange<CollectionScrollPositionManager> change) {
            if ("scrollPosition".equals(change.getPropertyName())) {
                int newFocusIndex = ((CollectionScrollPosition) change.getNewValue()).getFocusIndex();
                int oldFocusIndex = ((CollectionScrollPosition) change.getOldValue()).getFocusIndex();
                // finish the action mode if the user scrolled to another article.
                if (newFocusIndex != oldFocusIndex && _actionMode != null) {
                    _actionMode.finish();
                }
            }
        }

    };

    public CollectionActivity() {
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Content transitions must be requested before the content view is set, because
        // requestFeature fails once content exists.
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        super.onCreate(savedInstanceState);

        // Only non-root instances are checked. A launcher MAIN intent in that position finishes
        // this copy, so the stack already in the task stays in view. The "dps.action.finish"
        // action, which navigateTo(Uri) sends while paused, also finishes at once here.
        if (!isTaskRoot()) {
            Intent intent = getIntent();
            String intentAction = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(intentAction)) {
                DpsLog.w(DpsLogCategory.ACTIVITY, "Main activity is not the task root. Finishing.");
                finish();
                return;
            }
            else if ("dps.action.finish".equals(intentAction)) {
                DpsLog.d(DpsLogCategory.ACTIVITY, "Started activity with ACTION_FINISH. Finishing activity.");
                finish();
                return;
            }
        }

        // Make sure orientation is set correctly before setting content view
        _activityNeedsRotation = _deviceUtils.setOrientation(this);

        if (!_activityNeedsRotation) {
            // Check for preflight access permission. If not permitted revoke access and finish.
            if (MainApplication.isPreflight() && !isPreviewFromPhoneGapServer()) {
                checkAndRevokePreflightAccess();
            }
            _gestureDetector.reset();

            _contentView = _viewFactory.createCollectionViewContainer(this);
            setContentView(_contentView);

            // Configure Action Bar
            Toolbar toolbar = (Toolbar) _contentView.findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            _hudController = _controllerFactory.createHudViewController(this);

            // Configure media buttons to control music stream instead of ringer volume
            setVolumeControlStream(AudioManager.STREAM_MUSIC);

            // The HUD controller must have the container before the drawer toggle's callbacks
            // below start using it.
            _hudController.setCollectionViewContainer(_contentView);

            // The drawer callbacks keep the HUD shown while the drawer is open or partly open
            // (slideOffset above 0) and release it when the drawer closes, without changing the
            // HUD's own state.
            _drawerToggle = new ActionBarDrawerToggle(this, _contentView, R.string.openDrawer, R.string.closeDrawer) {
                @Override
                public void onDrawerSlide(View drawerView, float slideOffset) {
                    super.onDrawerSlide(drawerView, slideOffset);
                    if (slideOffset > 0f) {
                        // lock followLayout=true, but don't change state.
                        _hudController.lockShown();
                    }
                    else {
                        // unlock followLayout=false, but leave state unchanged.
                        _hudController.unlock();
                    }
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                    // Keep the hud up when the drawer is open, but don't change the state of the hud.
                    _hudController.lockShown();
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    // hide the keyboard; the window's token, as no view may have focus
                    imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
                }

                @Override
                public void onDrawerClosed(View drawerView) {
                    super.onDrawerClosed(drawerView);
                    // return the intended state for the hud, but turn off followLayout.
                    _hudController.unlock();
                }

            };
            _contentView.setDrawerListener(_drawerToggle);

            // check intent for NAVTO action
            if (getIntent() != null && "dps.action.NAVTO".equals(getIntent().getAction())) {
                _navToUri = getIntent().getData();
            }

            String navTo = _collectionViewUtils.getNavToFromIntent(getIntent());
            if (navTo != null) {
                _navToUri = Uri.parse(navTo);
            }

            // Here the LoadAt from the intent is only used to choose between the drawer icon and
            // the up arrow before the fragment exists.
            LoadAt loadAt = _collectionViewUtils.getLoadAtFromIntent(getIntent());
            CollectionElement collectionElement = _collectionViewUtils.getCollectionElementFromLoadAt(loadAt);
            updateDrawerToggle(collectionElement);

            // The same "fragment_tag" is used by onSaveInstanceState, by the fragment transactions
            // in navigateTo and by the lookup in onBackPressed.
            _fragment = _viewFactory.createCollectionFragment(this, savedInstanceState, "fragment_tag");

            // Synchronize the state of the DrawerToggle with the drawer's current state
            _drawerToggle.syncState();

            // If a context was already set by the time the drawer view exists, the drawer receives
            // it now; otherwise setCollectionContext passes it on later.
            _drawerView = (DrawerView) findViewById(R.id.drawer_list_container);
            if (_drawerView != null) {
                _drawerView.init();
                if (_collectionContext != null) {
                    _drawerView.setCollectionContext(_collectionContext);
                }
            }

            _previewModeLabel = (TextView) findViewById(R.id.menu_preview_label);
            // The label is only shown for preview builds that are not preflight; in every other
            // case it is removed from layout with GONE.
            if (_previewModeLabel != null) {
                //show preview mode label when not a preflight build
                if (_settingsService.isPreview() && !MainApplication.isPreflight()) {
                    ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) _previewModeLabel.getLayoutParams();
                    mlp.setMargins(mlp.leftMargin, mlp.topMargin, mlp.rightMargin, mlp.bottomMargin);
                    _previewModeLabel.setVisibility(View.VISIBLE);
                }
                else {
                    _previewModeLabel.setVisibility(View.GONE);
                }
            }

            _preflightMyProjectsButton = findViewById(R.id.back_to_my_projects);
            // Only preflight builds show the button. Clicking it clears both stored preflight keys
            // and returns to the project list, the same way Back does from the root.
            if (_preflightMyProjectsButton != null) {
                if (MainApplication.isPreflight()) {
                    ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) _preflightMyProjectsButton.getLayoutParams();
                    mlp.setMargins(mlp.leftMargin, mlp.topMargin, mlp.rightMargin, mlp.bottomMargin);

                    _preflightMyProjectsButton.setVisibility(View.VISIBLE);

                    _preflightMyProjectsButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            _preferencesService.setString("PreflightOrientation", null);
                            _preferencesService.setString("PreflightPublication", null);

                            PreflightNavigator.goToDrawerActivity(CollectionActivity.this);
                        }
                    });
                }
                else {
                    // hide the my projects button on other builds
                    _preflightMyProjectsButton.setVisibility(View.GONE);
                }
            }
            // Share results arrive as broadcasts on the action built from this instance's id. Only
            // intents whose package equals this app's package send analytics, for whichever
            // element is in focus when the result arrives.
            _socialShareReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getPackage()
                            .equals(MainApplication.getAppContext().getPackageName())) {
                        ComponentName componentName =
                                intent.getExtras().getParcelable(Intent.EXTRA_CHOSEN_COMPONENT);
                        CollectionElement collectionElement = CollectionActivity.this.getCollectionElementInFocus();
                        _socialShareService.sendAnalytics(componentName, collectionElement);
                    }
                }
            };

            // Registered on the application context, and onDestroy unregisters it against that
            // same context.
            _socialShareReceiverId = UUID.randomUUID().toString();
            getApplicationContext().registerReceiver(_socialShareReceiver,
                    new IntentFilter("social.analytics." + _socialShareReceiverId));
        }
    }

    /**
     * Returns true when the current intent has a phonegapServer extra, whatever its value. Missing
     * extras count as false.
     */
    private boolean isPreviewFromPhoneGapServer() {
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("phonegapServer")) {
            return true;
        }
        return false;
    }

    /**
     * A nested collection shows the up arrow instead of the drawer icon. A null element is treated
     * like a top-level collection.
     */
    private void updateDrawerToggle(CollectionElement collectionElement) {
        if (collectionElement != null && !collectionElement.isTopLevelCollection()) {
            _drawerToggle.setDrawerIndicatorEnabled(false);
        }
        else {
            _drawerToggle.setDrawerIndicatorEnabled(true);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved under the same tag used when the fragment is created and replaced, so it can be
        // found again after recreation.
        if (_fragment != null) {
            getSupportFragmentManager().putFragment(outState, "fragment_tag", _fragment);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // With a rotation pending, the views were never built in onCreate, so the activity
        // recreates instead of running the setup below.
        if (shouldRecreate()) {
            recreateActivity();
        }
        else {
            if (_analyticsTracker.isOptInDialogRequired()) {
                _analyticsTracker.showEnableUsageTrackerPrompt(this);
            }
            else {
                _analyticsTracker.setPrivacyStatus(null);
            }

            // The push opt-in is resynced on every resume from the stored preference.
            _pushService.setUserPushOptIn(_preferencesService.getBoolean(PreferencesService.PUSH_ENABLED_STATUS));

            // Reattached on every resume to the current decor view. The external handlers below
            // replace the default HUD hiding on taps outside the top and bottom bars.
            _gestureListener.setRoot(getWindow().getDecorView());
            _gestureListener.setExternalOnGestureListener(new OnGestureListener.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapConfirmed(final MotionEvent event) {
                    // override the default hiding behavior of tapping outside of
                    // the TopBar/BottomBar
                    boolean cancelHudInteraction = false;
                    // hide keyboard on any tap
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
                    View focusedView = CollectionActivity.this.getCurrentFocus();
                    if (focusedView != null) {
                        focusedView.clearFocus();
                    }
                    if (_hudController != null) {
                        if (!_hudAlreadyHidden) {
                            toggleHud();
                            cancelHudInteraction = true;
                        }
                    }
                    return cancelHudInteraction;
                }

                @Override
                public boolean onDown(MotionEvent e) {
                    boolean cancelHudInteraction = false;
                    // The flag is reset on every down event, so it only reflects whether this
                    // touch hid the HUD.
                    _hudAlreadyHidden = false;
                    // override the default hiding behavior of tapping outside of
                    // the TopBar/BottomBar.
                    if (_hudController != null) {
                        if (_hudController.isVisible()) {
                            _hudController.hide();
                            _hudAlreadyHidden = true;
                            cancelHudInteraction = true;
                        }
                    }
                    return cancelHudInteraction;
                }
            });

            // Paired with the removal in onPause. Sessions previewed from a phonegapServer are not
            // subscribed.
            if (MainApplication.isPreflight() && !isPreviewFromPhoneGapServer()) {
                _preflightModel.getAccountListRefreshedSignal().add(_accountListRefreshedHandler);
            }

            // A deep link deferred while paused, or before any context existed, is consumed here
            // once both conditions allow it.
            if (_navToUri != null && _collectionContext != null) {
                _collectionContext.getNavigationController().handleNavToUri(_navToUri);
                _navToUri = null;
            }

        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (MainApplication.isPreflight()) {
            // we don't need to update account list if we are leaving the app.
            _preflightModel.getAccountListRefreshedSignal().remove(_accountListRefreshedHandler);
        }
    }

    /**
     * Collection elements navigate after 155 ms on the UI thread, while the other item types start
     * activities or handle sign-in. Every handled type then closes the drawer at once; an unknown
     * type returns early and leaves the drawer open.
     */
    public void onDrawerItemSelected(DrawerMenuItem item) {
        switch (item.type) {
            case COLLECTION_ELEMENT:
                final CollectionElement navTo = (CollectionElement) item.extra;
                // Navigate after a short delay on the ui thread.
                _threadUtils.postOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        navigateToTlcElement(navTo);
                    }

                }, 155L, false);
                break;
            case TEST_ACTIVITY:
                Intent testActivity = new Intent(MainApplication.getCurrentActivity(), TestActivity.class);
                startActivity(testActivity);
                break;
            case SETTINGS:
                Intent settings = new Intent(this, SettingsActivity.class);
                startActivity(settings);
                break;
            case SIGN_IN:
                // Sign-in acts as a toggle. A signed-in user is signed out. Otherwise web-view
                // login needs a network and shows an alert when offline, while native login opens
                // regardless of the network.
                if (_authenticationModel.isSignedIn()) {
                    _authenticationModel.signOut();
                }
                else if (_authenticationModel.isAuthenticationUsingWebView()) {
                    if (_networkUtils.isOnline()) {
                        WebViewAuthenticationFragment.showAuthenticationDialog(this);
                    }
                    else {
                        new AlertDialog.Builder(this).setMessage(R.string.authenticationNoNetwork)
                                .setPositiveButton(R.string.alert_ok, null).create().show();
                    }
                }
                else {
                    NativeAuthenticationFragment.showAuthenticationDialog(this);
                }
                break;
            default:
                return;
        }
        _contentView.closeDrawer(Gravity.LEFT);
    }




    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // Touches that no child view consumed go to the shared gesture detector, whose listener is
        // set up in onResume.
        return _gestureDetector.onTouchEvent(event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Shared renderer and bitmap resources are released only when the activity is finishing,
        // not when it is destroyed for recreation.
        if (isFinishing()) {
            _rendererFactory.releaseResources();
            _bitmapFactory.releaseResources();
        }
        if (_hudController != null) _hudController.onDestroy();

        // Stays null when onCreate skipped setup for rotation, and in that case nothing was
        // registered.
        if (_socialShareReceiver != null) {
            getApplicationContext().unregisterReceiver(_socialShareReceiver);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is built while a rotation is pending, because _hudController does not exist yet.
        if (!_activityNeedsRotation) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.activity_article, menu);
            _menu = menu;
            _hudController.setActionBarMenu(menu);
            if (MainApplication.isPerformance()) {
                // Performance builds add six items in group 1 with ids 1 to 6, which the numeric
                // cases in onOptionsItemSelected handle.
                menu.add(1, 1, 0, "Enable Performance Log");
                menu.add(1, 2, 1, "Disable Performance Log");
                menu.add(1, 3, 2, "Write Performance Log");
                menu.add(1, 4, 3, "Delete Performance Log");
                menu.add(1, 5, 4, "Write Network Log");
                menu.add(1, 6, 5, "Write Code Coverage Data");
            }
            return true;
        }
        else {
            return false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        CollectionContext collectionContext;
        // The fragment gets the first chance at the item, then the drawer toggle. The empty
        // branches mean the item was consumed, and the method returns true.
        if ((_fragment != null) && _fragment.onOptionsItemSelected(item)) {
        }
        else if (_drawerToggle.onOptionsItemSelected(item)) {
        }
            // Respond to the action bar's Up/Home button
        else
            switch (item.getItemId()) {
                case android.R.id.home:
                    // Up records an UP referral for the element in focus. At the bottom of the
                    // back stack it then jumps to the first viewable element of the drawer
                    // collection's leading chunk; otherwise it pops like Back. Example: with two
                    // fragments pushed, the count is 2 and onBackPressed runs.
                    collectionContext = _fragment.getCollectionContext();
                    if (collectionContext != null) {
                        _referralMetrics.setMetrics(collectionContext.getCollectionElementInFocus(),
                                                                             ReferralMetrics.GestureType.UP);
                    }

                    if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                        if (collectionContext != null) {
                            // we're at the top of the back-stack, navigate to TLC
                            Collection collection = _collectionContext.getDrawerCollection();
                            // Shell collections, a missing leading chunk and an empty element list
                            // all leave Up doing nothing.
                            if (!collection.isShell()) {
                                ISignalingPagedChunk elements = collection.getLeadingChunk();
                                if (elements != null) {
                                    // TLC page is the leftmost page of the Collection
                                    ArrayList<CollectionElement> viewableElements =
                                                                                  new ArrayList<CollectionElement>(
                                                                                                                   elements.getViewableElements());
                                    if (!viewableElements.isEmpty()) {
                                        navigateToTlcElement(viewableElements.get(0));
                                    }
                                }
                            }
                        }
                    }
                    else {
                        onBackPressed();
                    }

                    break;
                case R.id.social_share_button:
                    actionSocialShare();
                    break;
                case R.id.refresh_button:
                    refreshCollection();
                    break;
                // Ids 1 to 6 match the performance items added in onCreateOptionsMenu.
                case 1:
                    PerformanceLogger.isPerformanceLogEnabled = true;
                    break;
                case 2:
                    PerformanceLogger.isPerformanceLogEnabled = false;
                    break;
                case 3:
                    PerformanceLogger.writePerformanceMetricToFile();
                    break;
                case 4:
                    PerformanceLogger.deletePerformanceMetricFile();
                    break;
                case 5:
                    PerformanceLogger.writeNetworkLog();
                    break;
                case 6:
                    GenerateCoverageReport.write();
                    break;
                default:
                    return super.onOptionsItemSelected(item);
            }
        return true;
    }

    /**
     * The share intent is built with this instance's receiver id, so the chosen target comes back
     * to _socialShareReceiver. Nothing happens when no element is in focus.
     */
    private void actionSocialShare() {
        CollectionElement ce = getCollectionElementInFocus();
        if (ce != null) {
            startActivity(_socialShareService.getShareIntent(getApplicationContext(), ce, _socialShareReceiverId));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onNewIntent()", getClass().getSimpleName(),
                 Integer.toHexString(hashCode()));

        // setIntent makes later getIntent calls, such as the one in isPreviewFromPhoneGapServer,
        // see this intent.
        setIntent(intent);

        String navTo = _collectionViewUtils.getNavToFromIntent(intent);
        if (navTo != null) {
            _navToUri = Uri.parse(navTo);
        }

        // Search intents navigate only when the current publication enables search. Other intents
        // navigate only for a sideloading LoadAt; otherwise only a navTo value is kept for later.
        if (Intent.ACTION_SEARCH.equals(intent.getAction()) && ((Publication) MainApplication.getPublication().getCurrent()).isSearchEnabled()) {
            // Handle search intent
            _searchEvents.setSearchTerm(intent.getStringExtra(SearchManager.QUERY));
            _searchEvents.trackSearchExecution(_fragment.getCollectionContext().getCollectionElement());
            LoadAt loadAt = _collectionViewUtils.getLoadAtFromIntent(intent);
            navigateTo(loadAt, null, false);
        }
        else {
            LoadAt loadAt = _collectionViewUtils.getLoadAtFromIntent(intent);
            if (loadAt != null && loadAt.getType() == LoadAt.Type.LOAD_VIA_SIDELOADING) {
                navigateTo(loadAt, null, false);
            }
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onConfigurationChanged()", getClass().getSimpleName(),
                 Integer.toHexString(hashCode()));

        super.onConfigurationChanged(newConfig);

        // A pending rotation recreates the activity. Otherwise the configuration change is passed
        // to the drawer toggle, which is null when setup was skipped.
        if (shouldRecreate()) {
            DpsLog.i(DpsLogCategory.ACTIVITY, "Recreating collection activity.");
            recreateActivity();
        }
        else if (_drawerToggle != null) {
            // pass on config change to drawer toggle
            _drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    /**
     * Recreation happens only while the activity is resumed, the screen is interactive and
     * onCreate found that a rotation was needed. isScreenOn serves as the check below API 20.
     */
    private boolean shouldRecreate() {
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        boolean isInteractive;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            isInteractive = powerManager.isInteractive();
        }
        else {
            isInteractive = powerManager.isScreenOn();
        }
        return !isPaused() && isInteractive && _activityNeedsRotation;
    }

    /**
     * Posted with a 1 ms delay, so recreate runs on a later UI loop pass instead of inside the
     * current lifecycle callback.
     */
    private void recreateActivity() {
        // Delay the recreation to the next UI loop
        _threadUtils.postOnUiThread(new Runnable() {
            @Override
            public void run() {
                recreate();
            }
        }, 1, false);
    }

    @Override
    public void onBackPressed() {
        // The start and end stamps share the "backButton" key, which brackets the whole back
        // handling below.
        if (MainApplication.isPerformance()) {
            PerformanceLogger.startTimeStamp("backButton", "back button pressed");
        }

        // Show the transition view again
        if (_fragment != null && _fragment.getTransitionView() != null) {
            _fragment.getTransitionView().setVisibility(View.VISIBLE);
        }

        // Close drawers
        _contentView.closeDrawers();

        // In preflight, going back from the root returns to the project list.
        if (MainApplication.isPreflight() && !isPreviewFromPhoneGapServer() && getSupportFragmentManager().getBackStackEntryCount() == 0) {
            // reset the orientation and publication
            _preferencesService.setString("PreflightOrientation", null);
            _preferencesService.setString("PreflightPublication", null);

            PreflightNavigator.goToDrawerActivity(this);
        }
        else {
            // After super.onBackPressed pops the fragment back stack, the fragment under the tag
            // is looked up again, and its context becomes the activity's context.
            super.onBackPressed();

            _fragment = (CollectionFragment) getSupportFragmentManager().findFragmentByTag("fragment_tag");
            if (_fragment != null && _fragment.getCollectionContext() != null) {
                setCollectionContext(_fragment.getCollectionContext());
            }
        }

        if (MainApplication.isPerformance()) {
            PerformanceLogger.endTimeStamp("backButton", "back button pressed");
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first records a BACK referral. If the NavigationController handles the back
        // navigation internally, the key is consumed and onBackPressed never runs.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            CollectionContext collectionContext = _fragment.getCollectionContext();
            if (collectionContext != null) {
                _referralMetrics.setMetrics(collectionContext.getCollectionElementInFocus(),
                                                                     ReferralMetrics.GestureType.BACK);

                NavigationController navigationController = collectionContext.getNavigationController();
                if (navigationController != null && navigationController.handleBackNavigation()) {
                    return true;
                }
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        // Only the first activity launch populates the event
        if (MainApplication.getIsFirstActivityLaunch()) {
            MainApplication.setIsFirstActivityLaunch(false);
            return super.dispatchPopulateAccessibilityEvent(event);
        }
        // Later launches return true without populating, so the event gets no text from this
        // activity.
        return true;
    }

    /**
     * Runs the update check on the background executor, and only for collection elements. isShell
     * is read on that background thread, and shells are skipped.
     */
    private void refreshCollection() {
        final CollectionElement element = getCollectionElementInFocus();
        if (element != null && element.getContentElement() instanceof Collection) {
            _executor.execute(new Runnable() {
                                  @Override
                                  public void run() {
                                      if (!element.getContentElement().isShell()) {
                                          element.getUnversionedReference().checkForUpdate();
                                      }
                                  }
                              });

        }
    }

    /**
     * Returns the viewable element at the scroll position's focus index, or null when there is no
     * context or the index is out of range. For example, an index of -1, or an index of 5 with 5
     * elements, gives null.
     */
    private CollectionElement getCollectionElementInFocus() {
        if (_fragment.getCollectionContext() != null) {
            CollectionScrollPosition position =
                                                _fragment.getCollectionContext()
                                                                                .getScrollPositionManager()
                                                                                .getScrollPosition();
            List<CollectionElement> collectionElements = position.getViewableElements();
            if (position.getFocusIndex() >= 0 && position.getFocusIndex() < collectionElements.size()) {
                return collectionElements.get(position.getFocusIndex());
            }
        }
        return null;
    }

    /**
     * @return the _hudController
     */
    public HudViewController getHudViewController() {
        return _hudController;
    }

    /**
     * Sets the activity's context, passes it to the drawer and updates the toolbar indicator. A
     * pending deep link is delivered now if the activity is resumed; otherwise onResume delivers
     * it.
     */
    public void setCollectionContext(final CollectionContext collectionContext) {
        _collectionContext = collectionContext;
        if (_drawerView != null) {
            _drawerView.setCollectionContext(_collectionContext);
        }

        updateDrawerToggle(collectionContext.getCollectionElement());

        if (_navToUri != null && !isPaused()) {
            _collectionContext.getNavigationController().handleNavToUri(_navToUri);
            _navToUri = null;
        }
    }

    /**
     * Deep link to the provided {@code uri}.
     */
    public void navigateTo(Uri uri) {
        // When paused, or before any context exists, the Uri waits in _navToUri.
        DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "CollectionActivity.navigateTo: %s", uri);

        // We have either a fresh CollectionActivity, or else an active fragment
        if (isPaused() || _collectionContext == null) {
            // defer setting the Uri to be handled
            _navToUri = uri;
        }
        else {
            // navigate to the given Uri
            _collectionContext.getNavigationController().handleNavToUri(uri);
        }

        // While paused, this starts an intent with the finish action in a new task. onCreate
        // finishes that instance at once when it is not the task root.
        if (isPaused()) { // App not in focus. Start activity as a new task
            Intent intent = new Intent(MainApplication.getAppContext(), CollectionActivity.class);
            intent.setAction("dps.action.finish");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            MainApplication.getAppContext().startActivity(intent);
        }

        // Any paywall dialog is dismissed on both paths.
        PaywallDialogFragment.dismissDialog(this);
    }

    /**
     * Replace the current fragment view with the one created by CollectionFragmentFactory according to the
     * <code>LoadAt</code> object. This new fragment is the new GUI context for the user. For example to create a new
     * fragment for the first child of the drawer collection call navigateTo(new LoadAt(DRAWER_CHILD, 0)). Works in
     * sync with the NavigiationConttroller and the PageManager to present the correct view for the user understanding
     * that the current collection has changed.
     *
     * @param loadAt
     * @param sharedElement
     *            When not null, references the CardView from a DrawerCollectionFrament opening a new nested
     *            CollectionFragment.
     */
    public void navigateTo(final LoadAt loadAt, final View sharedElement) {
        navigateTo(loadAt, sharedElement, false);
    }

    /**
     * When {@code flushBackStack} is set, clears the back stack by launching a new CollectionActivity task.
     */
    @SuppressLint("NewApi") public void navigateTo(final LoadAt loadAt, final View sharedElement, final boolean flushBackStack) {
        DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER,
                 "CollectionActivity.navigateTo: loadAt=%s, flushBackStack=%b", loadAt, flushBackStack);
        // There are three paths: clear the task and start fresh with load_at as an extra; wait
        // until the current fragment resumes; or replace the fragment in place.
        if (flushBackStack) {
            Intent intent = new Intent(this, CollectionActivity.class);
            intent.putExtra("load_at", loadAt);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                    | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            overridePendingTransition(0, 0);
        }
        else if (_fragment != null && !_fragment.isResumed()) {
            // The current fragment is not resumed yet, wait for it before navigating
            _fragment.getResumedSignal().addOnce(new Signal.Handler<Void>() {
                @Override
                public void onDispatch(final Void data) {
                    _threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            navigateTo(loadAt, sharedElement, flushBackStack);
                        }
                    });
                }

            });
        }
        else {
            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();

            TransitionInflater inflator = TransitionInflater.from(this);
            android.transition.Transition trans = null;
            // On Lollipop and later the outgoing fragment fades out after the move transition's
            // duration and fades back in when it returns.
            if (_fragment != null && inflator != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Setup exit and reenter transition
                trans = inflator.inflateTransition(android.R.transition.move);
                android.transition.Fade exit = new android.transition.Fade();
                exit.setStartDelay(trans.getDuration());
                _fragment.setExitTransition(exit);
                android.transition.Fade reenter = new android.transition.Fade();
                _fragment.setReenterTransition(reenter);
            }

            // Setup new fragment and match transition animations based of shared element if we have one
            _fragment = new CollectionFragment();
            if (inflator != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (sharedElement != null) {
                    if (sharedElement instanceof CardView) {
                        ((CardView) sharedElement).showTransitionView();
                    }
                    // With a shared element, the new fragment enters with the move transition and
                    // returns with a second move transition. When that return finishes, the card's
                    // transition view is hidden.
                    _fragment.setSharedElementEnterTransition(trans);
                    android.transition.Transition sharedReturn = inflator.inflateTransition(android.R.transition.move);
                    _fragment.setSharedElementReturnTransition(sharedReturn);
                    sharedReturn.addListener(new SimpleTransitionListener() {
                        @Override public void onTransitionEnd(android.transition.Transition transition) {
                            _threadUtils.runOnUiThread(new Runnable() {
                                @Override public void run() {
                                    ((CardView) sharedElement).hideTransitionView();
                                }
                            });
                        }
                    });
                }
                if (trans != null) {
                    trans.addListener(new SimpleTransitionListener() {
                        @Override public void onTransitionEnd(android.transition.Transition transition) {
                            _threadUtils.runOnUiThread(new Runnable() {
                                @Override public void run() {
                                    _fragment.hideTransitionView();
                                }
                            });
                        }
                    });
                }
            }

            // The LoadAt travels to the fragment as a serializable argument under "load_at", the
            // same key the flushBackStack path uses as an intent extra.
            if (loadAt != null) {
                Bundle arguments = new Bundle();
                arguments.putSerializable("load_at", loadAt);
                _fragment.setArguments(arguments);
            }

            // The card's transition view gives its transition name to both the new fragment and
            // the transaction, so the move transition can pair the two views.
            if (sharedElement != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                View transitionView = ((CardView) sharedElement).getTransitionView();
                _fragment.setTransitionName(transitionView.getTransitionName());
                transaction.addSharedElement(transitionView, transitionView.getTransitionName());
            }

            transaction.addToBackStack(null); // Add the transaction to the back stack so back button can be used
            // Replacing under "fragment_tag" keeps the tag lookup in onBackPressed pointing at the
            // visible fragment.
            transaction.replace(R.id.collection_container, _fragment, "fragment_tag");
            transaction.commit();
        }
    }

    /**
     * Transition to a CollectionFragment, replacing the current fragment if we are on the TLC, or simply navigating to
     * a TLC CollectionElement otherwise.
     *
     */
    private void navigateToTlcElement(CollectionElement element) {
        // NavigationController handles TLC transitions well playing an animation to change the entire collection.
        // So if currently on a tlc don't create a new fragmentpager view.
        CollectionContext collectionContext = _fragment.getCollectionContext();
        // On the top-level collection, the NavigationController moves within it, animating only
        // when horizontal navigation is enabled, and clears its own back stack. Anywhere else, the
        // TLC element is reopened with its scroll position set to the target and the task
        // restarts.
        if (collectionContext != null && collectionContext.getCollection().equals(collectionContext.getDrawerCollection())) {
            NavigationController navController = collectionContext.getNavigationController();
            boolean animate = collectionContext.getDrawerCollection().isHorizontalNavigationEnabled();
            navController.navTo(element, animate);
            navController.clearBackStack();
        }
        else {
            // Not on the TLC so do a fresh CollectionFragment open with the TLC as the root collection.
            CollectionElement tlcCe = ((Publication) MainApplication.getPublication().getCurrent()).getTopLevelContent();

            NavigationController.ScrollDescriptor descriptor = new NavigationController.ScrollDescriptor(this, false);
            // The position is keyed by the target content element's name, stored on the TLC
            // element and persisted in the background. The task then restarts at the TLC through a
            // LoadAt with flushBackStack set.
            tlcCe.setScrollPosition(new CollectionScrollPosition(element.getContentElement().getName()), descriptor, false);
            tlcCe.backgroundPersist();

            // Add the new tlc collectionElement
            LoadAt loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_TOP_LEVEL_CONTENT, tlcCe.getId(),
                    null, null, collectionContext, null);
            navigateTo(loadAt, null, true);
        }
    }

    /**
     * Pops one back-stack entry per run, and reposts itself while the focused context still holds
     * the same element by identity, so every entry for that element is removed. It stops once the
     * back stack is empty.
     */
    private class NavToParentRunnable implements Runnable{
        private final CollectionElement _currentCollectionElement;

        NavToParentRunnable(final CollectionElement ce) {
            _currentCollectionElement = ce;
        }
        @Override
        public void run() {
            if (getSupportFragmentManager().getBackStackEntryCount() != 0) {
                onBackPressed();
                if (_fragment.getCollectionContext().getCollectionElement() == _currentCollectionElement) {
                    _threadUtils.postOnUiThread(new NavToParentRunnable(_currentCollectionElement), 0, false);
                }
            }
        }
    }

    /**
     * Captures the current element before posting, so the runnable can tell when the back stack
     * has moved past it.
     */
    public void navigateToParent() {
        // Pop the back stack on the next processing frame
        _threadUtils.postOnUiThread(new NavToParentRunnable(_fragment.getCollectionContext().getCollectionElement()), 0, false);
    }

    public void toggleHud() {
        if (_hudController != null) {
            _hudController.toggle();
        }
    }

    /**
     * Returns whichever collection view fragment is currently getting gesture input. Return null if no collection
     * fragment is in focus.
     */

    public CollectionFragment getFocusCollectionFragment() {
        return _fragment;
    }

    public boolean isSupportActionModeActive() {
        return _isSupportActionModeActive;
    }

    @Override
    public void onSupportActionModeStarted(ActionMode mode) {
        // Below Lollipop, the scroll handler is added and the mode remembered, so scrolling to
        // another article ends the mode. On every version the HUD is locked shown until the mode
        // finishes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && _fragment != null) {
            CollectionContext context = _fragment.getCollectionContext();
            if (context != null) {
                context.getScrollPositionManager().getPositionChangedSignal()
                                                                             .add(_collectionScrollPositionChangeHandler);
            }
            _actionMode = mode;
            _isSupportActionModeActive = true;
        }

        // Keep the hud up and in its current state, while action mode is active.
        _hudController.lockShown();
        super.onSupportActionModeStarted(mode);
    }

    @Override
    public void onSupportActionModeFinished(ActionMode mode) {
        // Removes the same handler instance that onSupportActionModeStarted added, then on every
        // version returns the HUD to its user-set state.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && _fragment != null) {
            CollectionContext context = _fragment.getCollectionContext();
            if (context != null) {
                context.getScrollPositionManager().getPositionChangedSignal()
                                                                             .remove(_collectionScrollPositionChangeHandler);
            }
            _isSupportActionModeActive = false;
        }
        // return to the user set hud state.
        _hudController.unlock();
        super.onSupportActionModeFinished(mode);
    }

    /**
     * This class stores the object to start the activity for result given.
     */
    private class ActivityForResultRequest {
        /**
         * Pairs the Cordova interface with the request code that its result will carry.
         */
        public DpsCordovaInterfaceImpl dpsCordovaInterface;
        public int requestCode;
    }

    private ActivityForResultRequest _activityForResultRequest = null;

    /**
     * This function starts the given activity for result and sets up the DpsCordovaInterfaceImpl.
     *
     * @param dpsCordovaInterface
     *            the interface calling this function.
     * @param intent
     *            the activities intent that needs launching.
     * @param requestCode
     *            the requestCode of the activity started.
     * @param options
     *            the bundle options for the activity started.
     */
    public void startActivityForResult(DpsCordovaInterfaceImpl dpsCordovaInterface, Intent intent, int requestCode,
                                       Bundle options) {
        // Only the most recent request is kept; a second call replaces the first before its result
        // arrives.
        _activityForResultRequest = new ActivityForResultRequest();
        _activityForResultRequest.dpsCordovaInterface = dpsCordovaInterface;
        _activityForResultRequest.requestCode = requestCode;

        super.startActivityForResult(intent, requestCode, options);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Results reach the Cordova interface only when the request code matches the last recorded
        // request. The recorded request stays in place after use.
        if (_activityForResultRequest != null && _activityForResultRequest.requestCode == requestCode) {
            _activityForResultRequest.dpsCordovaInterface.onActivityResult(requestCode, resultCode, intent);
        }
    }
}
