/*
 * Builds the app's views and the collection fragment from layout resources, then hands some views
 * the services they need. The nine services are field-injected after construction, so
 * createPaywallView, createPinView and createCollectionViewContainer rely on injection having run;
 * the other methods only inflate or construct. Views inflated with a null parent come back
 * detached and without parent-derived layout params, while those given a root get params built for
 * that root but are still not attached. createCollectionFragment either restores a fragment from
 * saved state or adds a new one.
 */
package com.quaroria.jones.utils.factories;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.R;
import com.quaroria.jones.analytics.CollectionEvents;
import com.quaroria.jones.auth.AuthenticationModel;
import com.quaroria.jones.browseview.view.UpdatePill;
import com.quaroria.jones.collectionview.CollectionFragment;
import com.quaroria.jones.collectionview.paywall.PaywallView;
import com.quaroria.jones.collectionview.pinning.PinManager;
import com.quaroria.jones.collectionview.pinning.PinView;
import com.quaroria.jones.collectionview.view.ArticleView;
import com.quaroria.jones.collectionview.view.CollectionDrawerLayout;
import com.quaroria.jones.collectionview.view.CollectionView;
import com.quaroria.jones.collectionview.view.EntityView;
import com.quaroria.jones.collectionview.view.SplashScreenView;
import com.quaroria.jones.configuration.SettingsService;
import com.quaroria.jones.content.ScrollView2D;
import com.quaroria.jones.entitlement.EntitlementService;
import com.quaroria.jones.model.Collection;
import com.quaroria.jones.model.ContentElement;
import com.quaroria.jones.model.enums.Orientation;
import com.quaroria.jones.purchasing.PurchasingService;
import com.quaroria.jones.utils.DeviceUtils;
import com.quaroria.jones.utils.concurrent.BackgroundExecutor;
import com.quaroria.jones.utils.concurrent.ThreadUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ViewFactory {

    /**
     * Package-visible so the injection adapter can assign them directly; all nine stay null until
     * members injection runs.
     */
    @Inject EntitlementService _entitlementService;
    @Inject AuthenticationModel _authModel;
    @Inject ThreadUtils _threadUtils;
    @Inject BackgroundExecutor _executor;
    @Inject SettingsService _settingsService;
    @Inject PinManager _pinManager;
    @Inject CollectionEvents _collectionEvents;
    @Inject PurchasingService _purchasingService;
    @Inject DeviceUtils _deviceUtils;

    @Inject
    public ViewFactory() {
    }

    public ScrollView2D createScrollView(Activity container) {
        // A null root returns the layout's top view unattached and drops its layout_ attributes,
        // as there is no parent to build params from; the cast throws ClassCastException if the
        // layout's root is not a ScrollView2D.
        LayoutInflater inflater = (LayoutInflater) container.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return (ScrollView2D) inflater.inflate(
                R.layout.view_scrollview2d,
                null);
    }

    public void inflateVideoOverlayView(Context context, ViewGroup container) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With a container and no attach flag, the inflated views are added to container, and
        // inflate returns the container itself rather than the overlay, so nothing is returned
        // here.
        inflater.inflate(R.layout.video_overlay, container);
    }

    public void inflateVideoControls(Context context, ViewGroup container) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Same attach-to-container behaviour as the overlay; calling it twice on one container
        // adds a second set of controls.
        inflater.inflate(R.layout.video_controls, container);
    }

    public ViewGroup createFullscreenVideoView(Activity container) {
        LayoutInflater inflater = (LayoutInflater) container.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return (ViewGroup) inflater.inflate(
                R.layout.activity_fullscreen_video,
                null);
    }

    public ArticleView createArticleView(Activity container) {
        // Built in code, not from a layout, so no XML attributes apply.
        return new ArticleView(container);
    }

    public EntityView createBrowseView(Activity container) {
        LayoutInflater inflater = (LayoutInflater) container.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return (EntityView) inflater.inflate(
                R.layout.view_browse_view_container,
                null);
    }

    public SplashScreenView createSplashScreenView(Activity container, ViewGroup root) {
        LayoutInflater inflater = (LayoutInflater) container.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // root with attachToRoot false turns the layout's layout_ attributes into params of root's
        // type while leaving the view unattached; the caller must add it.
        SplashScreenView splashScreenView = (SplashScreenView) inflater.inflate(
                R.layout.view_splash_screen,
                root, false);
        // Run once here after inflate returns; a SplashScreenView inflated elsewhere would skip
        // this step.
        splashScreenView.postConstruct();
        return splashScreenView;
    }

    public PaywallView createPaywallView(Activity container, ViewGroup root,
                                         Collection collectionModel, ContentElement contentElement) {
        LayoutInflater inflater = (LayoutInflater) container.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        PaywallView paywallView = (PaywallView) inflater.inflate(
                R.layout.view_paywall,
                root, false);
        // Hands over the collection, the element and seven of the injected services in one call;
        // any service is passed as null if this factory was built without members injection.
        paywallView.postConstruct(collectionModel, contentElement, _entitlementService, _authModel,
                _threadUtils, _executor, _settingsService, _purchasingService, _deviceUtils);
        return paywallView;
    }

    public UpdatePill createUpdatePill(Activity container, ViewGroup root) {
        LayoutInflater inflater = (LayoutInflater) container.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        UpdatePill updatePill = (UpdatePill) inflater.inflate(
                R.layout.view_update_pill,
                root, false);
        // Unlike the splash and paywall views, no setup call follows; the pill is returned as
        // inflated.
        return updatePill;
    }

    public PinView createPinView(Activity container, ViewGroup root) {
        LayoutInflater inflater = (LayoutInflater) container.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        PinView pinView = (PinView) inflater.inflate(
                R.layout.view_pin_button,
                root, false);
        // Receives only the pinning, thread and analytics services.
        pinView.postConstruct(_pinManager, _threadUtils, _collectionEvents);
        return pinView;
    }

    public CollectionView createCollectionFragmentLayout(Activity container) {
        LayoutInflater inflater = (LayoutInflater) container.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        CollectionView collectionLayout = (CollectionView) inflater.inflate(
                R.layout.fragment_collection,
                null);
        return collectionLayout;
    }

    public CollectionDrawerLayout createCollectionViewContainer(Context container) {
        LayoutInflater inflater = (LayoutInflater) container.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated detached; the margins below go on the children's params, which the inflater
        // built from their parents inside this layout.
        CollectionDrawerLayout layout = (CollectionDrawerLayout) inflater.inflate(
                R.layout.activity_collection,
                null);

        // Status bar height becomes the top margin of both drawer and toolbar; menuLp is kept so
        // the else branch can also set its bottom margin.
        int statusbarHeight = _deviceUtils.getStatusBarHeight();
        View drawerMenu = layout.findViewById(R.id.drawer);
        // The casts assume the drawer's parent is a DrawerLayout and the toolbar's an
        // AppBarLayout; another parent gives ClassCastException, and a missing id gives null and
        // then a NullPointerException.
        DrawerLayout.LayoutParams menuLp = (DrawerLayout.LayoutParams) drawerMenu.getLayoutParams();
        menuLp.topMargin = statusbarHeight;

        View toolbar = layout.findViewById(R.id.toolbar);
        AppBarLayout.LayoutParams ablp = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
        ablp.topMargin = statusbarHeight;

        // Phones in landscape take the bar's width as the app bar's right margin and leave the
        // drawer's bottom margin unset; tablets and any other orientation add the bar's height as
        // the drawer's bottom margin instead. For example, a bar width of 126 gives rightMargin
        // 126 on a landscape phone.
        if (Orientation.LANDSCAPE == _deviceUtils.getCurrentOrientation() && !MainApplication.isTablet()) {
            // With TalkBack enabled both branches use 0, so no room is reserved for the navigation
            // bar.
            int softNavBarWidth = _deviceUtils.isTalkbackEnabled() ? 0 : _deviceUtils.getSoftNavigationBarWidth();
            View appBar = layout.findViewById(R.id.app_bar_layout);
            FrameLayout.LayoutParams appBarLp = (FrameLayout.LayoutParams) appBar.getLayoutParams();
            appBarLp.rightMargin = softNavBarWidth;
        } else {
            int softNavBarHeight = _deviceUtils.isTalkbackEnabled() ? 0 : _deviceUtils.getSoftNavigationBarHeight();
            menuLp.bottomMargin = softNavBarHeight;
        }

        return layout;
    }

    public CollectionFragment createCollectionFragment(FragmentActivity container,
                                                       Bundle savedInstanceState, String fragmentUniqueTag) {
        CollectionFragment collectionFragment;
        // No saved state means a fresh start, so a new fragment is added under the tag.
        if (savedInstanceState == null) {
            collectionFragment = addFragment(container, fragmentUniqueTag);
        } else {
            FragmentManager fm = container.getSupportFragmentManager();
            // Looks up the fragment reference stored in the bundle under fragmentUniqueTag, which
            // needs an earlier putFragment with the same key; it returns null when the bundle has
            // no entry for that key.
            collectionFragment = (CollectionFragment) fm.getFragment(savedInstanceState,
                    fragmentUniqueTag);
            // Saved state without an entry for this tag falls back to adding a new fragment, so
            // the method never returns null.
            if (collectionFragment == null) {
                collectionFragment = addFragment(container, fragmentUniqueTag);
            }
        }
        return collectionFragment;
    }

    private CollectionFragment addFragment(FragmentActivity container, String fragmentUniqueTag) {
        FragmentManager fm = container.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        CollectionFragment fragmentDetail = new CollectionFragment();
        // The fragment goes into the R.id.collection_container view under the given tag, so the
        // activity's current layout must contain that container.
        ft.add(R.id.collection_container, fragmentDetail, fragmentUniqueTag);
        // commit is asynchronous: the fragment is returned before it is attached, so its views do
        // not exist yet when the caller gets it, and committing after the activity has saved its
        // state throws IllegalStateException.
        ft.commit();
        return fragmentDetail;
    }
}
