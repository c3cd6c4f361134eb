package com.quaroria.jones.collectionview.controller;

import android.support.v7.app.AppCompatActivity;

import com.quaroria.jones.analytics.ArticleEvents;
import com.quaroria.jones.analytics.BannerEvents;
import com.quaroria.jones.analytics.CollectionEvents;
import com.quaroria.jones.analytics.SearchEvents;
import com.quaroria.jones.analytics.metrics.ReferralMetrics;
import com.quaroria.jones.auth.AuthenticationModel;
import com.quaroria.jones.collectionview.CollectionActivity;
import com.quaroria.jones.collectionview.CollectionContext;
import com.quaroria.jones.collectionview.CollectionFragment;
import com.quaroria.jones.collectionview.paywall.MeteringDwellManager;
import com.quaroria.jones.collectionview.pinning.PinManager;
import com.quaroria.jones.configuration.SettingsService;
import com.quaroria.jones.content.overlays.binding.OverlayBindingActionService;
import com.quaroria.jones.entitlement.EntitlementService;
import com.quaroria.jones.model.Article;
import com.quaroria.jones.model.Collection;
import com.quaroria.jones.model.ContentElement;
import com.quaroria.jones.model.Publication;
import com.quaroria.jones.model.joins.CollectionElement;
import com.quaroria.jones.model.joins.UnversionedReference;
import com.quaroria.jones.operation.OperationFactory;
import com.quaroria.jones.operation.article.ApplicationDownloadManager;
import com.quaroria.jones.operation.article.CollectionDownloadManager;
import com.quaroria.jones.operation.purge.PurgeManager;
import com.quaroria.jones.signal.SignalFactory;
import com.quaroria.jones.utils.DeviceUtils;
import com.quaroria.jones.utils.NetworkUtils;
import com.quaroria.jones.utils.PreferencesService;
import com.quaroria.jones.utils.concurrent.BackgroundExecutor;
import com.quaroria.jones.utils.concurrent.ThreadUtils;
import com.quaroria.jones.utils.factories.ViewFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Factory for view controllers.
 */
@Singleton
public class ViewControllerFactory {
    // Injected objects.
    @Inject SignalFactory _signalFactory;
    /**
     * These fields are package-visible rather than private so that the generated adapter in the
     * same package can assign them.
     */
    @Inject ArticleViewUtils _articleViewUtils;
    @Inject SettingsService _settingsService;
    @Inject ThreadUtils _threadUtils;
    @Inject BackgroundExecutor _executor;
    @Inject DeviceUtils _deviceUtils;
    @Inject ViewFactory _viewFactory;
    @Inject NetworkUtils _networkUtils;
    @Inject CollectionEvents _collectionEvents;
    @Inject ArticleEvents _articleEvents;
    @Inject BannerEvents _bannerEvents;
    @Inject ReferralMetrics _referralMetrics;
    @Inject EntitlementService _entitlementService;
    @Inject AuthenticationModel _authenticationModel;
    @Inject OperationFactory _operationFactory;
    @Inject PreferencesService _preferencesService;
    @Inject PurgeManager _purgeManager;
    @Inject SearchEvents _searchEvents;
    @Inject PinManager _pinManager;

    /**
     * The empty constructor allows Dagger to build the singleton; the fields are filled after
     * construction, so none are usable inside the constructor.
     */
    @Inject
    public ViewControllerFactory() {
    }

    /**
     * Create a ViewController to represent a CollectionElement. This could be a BrowseViewController or an ArticleViewController.
     *
     * @param collectionContext The context for this ViewController, or for downloading this ViewController, which filters or defines what items in a Collection are shown.
     *                          For the top level of the hierarchy, this will be the Collection enclosing this ViewController.
     * @param collectionElement The CollectionElement giving the shared properties to create this ViewController or one of its lower levels of the tree.
     * @param distanceFromInView The distance from the "in view" element, signed by the window containing the element.
     * @param viewableElementIndex The index of the element within the overall sequence of viewable elements within the model tree.
     * @param visibleToUser Is this ViewController currently visible to the user.
     * @param preventNewDownloads Prevent the creation of a new download for an element which was not ever downloaded.
     * @return A new ViewController.
     */
    public AbstractEntityViewController createEntityViewController(CollectionContext collectionContext,
                                                                   CollectionElement collectionElement,
                                                                   int distanceFromInView,
                                                                   int viewableElementIndex,
                                                                   boolean visibleToUser,
                                                                   boolean preventNewDownloads) {
        // Test the content element to determine if this ViewController represents an article or a collection.
        ContentElement<?> contentElement = collectionElement.getContentElement();

        // This is an article, so create an ArticleViewController.
        AbstractEntityViewController viewController;
        // The type check picks the controller. An Article gets an ArticleViewController and a
        // Collection gets a BrowseViewController.
        if (contentElement instanceof Article) {
            viewController = new ArticleViewController(
                    collectionContext,
                    collectionElement,
                    (Article) contentElement,
                    distanceFromInView,
                    viewableElementIndex,
                    visibleToUser,
                    preventNewDownloads,
                    _viewFactory,
                    _executor,
                    _threadUtils,
                    _deviceUtils,
                    _signalFactory,
                    _articleViewUtils);
        // This is a collection, so create a BrowseViewController.
        } else if (contentElement instanceof Collection) {
            // A collection controller needs many more services than an article, because browsing
            // covers downloads, purging, pinning, analytics and authentication. Note that it takes
            // no visibleToUser flag.
            viewController = new BrowseViewController(
                    collectionContext,
                    collectionElement,
                    distanceFromInView,
                    viewableElementIndex,
                    preventNewDownloads,
                    _threadUtils,
                    _executor,
                    _settingsService,
                    _deviceUtils,
                    _viewFactory,
                    _networkUtils,
                    _collectionEvents,
                    _articleEvents,
                    _bannerEvents,
                    _signalFactory,
                    _operationFactory,
                    _purgeManager,
                    _authenticationModel,
                    _searchEvents,
                    _pinManager);
        // Unrecognized collection element type.
        } else {
            // Any other content type fails fast here. A null content element would throw a
            // NullPointerException here rather than this exception.
            throw new IllegalArgumentException("Unhandled collection element type: " + contentElement.getClass().getSimpleName());
        }

        return viewController;
    }

    /**
     * Create an ArticleContentViewController. This handles the details of filling the front half of an ArticleViewController.
     *
     * @param collectionContext The CollectionContext for this ViewController, or for downloading this ViewController, which filters or defines what items in a Collection are shown.
     *                          For the top level of the hierarchy, this will be the Collection enclosing this ViewController.
     * @param collectionElement  The CollectionElement giving the shared properties to create this ViewController or one of its lower levels of the tree.
     * @param distanceFromInView The distance from the "in view" element, signed by the window containing the element.
     * @param visibleToUser    Is this ViewController currently visible to the user.
     * @return A new ViewController.
     */
    public AbstractArticleContentViewController createArticleContentViewController(CollectionContext collectionContext,
                                                                                   CollectionElement collectionElement,
                                                                                   int distanceFromInView,
                                                                                   boolean visibleToUser) {
        // The content ViewController for the article.
        AbstractArticleContentViewController viewController;

        // The content element of an article element.
        ContentElement<?> contentElement = collectionElement.getContentElement();
        // The cast assumes the caller passes an article element; a collection element throws
        // ClassCastException here.
        Article article = (Article) contentElement;

        // HTML, fit-to-screen and fit-width PDF articles each get their own content ViewController.
        if (_articleViewUtils.isHtmlArticle(article)) {
            viewController = new HtmlArticleContentViewController(collectionContext,
                    collectionElement,
                    distanceFromInView,
                    _signalFactory,
                    _collectionEvents,
                    _articleEvents);

        } else if (article.isFitToScreen()) {
            // The HTML check comes first, so an HTML article is never treated as fit-to-screen.
            // Only the fixed-layout controller receives visibleToUser.
            viewController = new FixedLayoutArticleContentViewController(collectionContext,
                    collectionElement,
                    distanceFromInView,
                    visibleToUser,
                    _signalFactory,
                    _collectionEvents,
                    _articleEvents);
        } else {
            // Any non-HTML article that is not fit-to-screen falls through to fit-width PDF.
            viewController = new PdfFitWidthArticleContentViewController(collectionContext,
                    collectionElement,
                    distanceFromInView,
                    _signalFactory,
                    _collectionEvents,
                    _articleEvents);
        }
        return viewController;
    }

    /**
     * Creates CollectionViewController.
     */
    public CollectionViewController createCollectionViewController(CollectionActivity collectionActivity,
                                                                   HudViewController hudViewController,
                                                                   CollectionFragment collectionFragment,
                                                                   LoadAt loadAt) {
        return new CollectionViewController(collectionActivity, hudViewController, collectionFragment, loadAt);
    }

    public HudViewController createHudViewController(AppCompatActivity collectionActivity) {
        return new HudViewController(collectionActivity,
                _threadUtils,
                _referralMetrics,
                _executor,
                _networkUtils,
                _entitlementService,
                _authenticationModel,
                _viewFactory,
                _preferencesService,
                _deviceUtils,
                _searchEvents);
    }

    /**
     * Creates CollectionContext.
     */
    public CollectionContext createCollectionContext(CollectionActivity collectionActivity,
                                                     HudViewController hudViewController,
                                                     CollectionElement parentCollectionElement,
                                                     UnversionedReference<Publication> publication,
                                                     CollectionElement drawerCollectionElement,
                                                     CollectionFragment collectionFragment,
                                                     ApplicationDownloadManager applicationDownloadManager,
                                                     boolean isOpenToExecuting) {
        // The factory passes itself in, so the context can create child controllers with the same
        // injected services.
        return new CollectionContext(collectionActivity,
                hudViewController,
                parentCollectionElement,
                publication,
                drawerCollectionElement,
                collectionFragment,
                applicationDownloadManager,
                this,
                isOpenToExecuting);
    }

    public OverlayBindingActionService createOverlayBindingActionService(CollectionFragment collectionFragment) {
        return new OverlayBindingActionService(_executor, collectionFragment);
    }

    public CollectionDownloadManager createCollectionDownloadManager(CollectionElement drawerCollectionElement,
                                                                     CollectionScrollPositionManager collectionScrollPositionManager) {
        // The true flag is fixed for every download manager this factory creates.
        return new CollectionDownloadManager(drawerCollectionElement, true, collectionScrollPositionManager, _signalFactory);
    }

    public MeteringDwellManager createMeteringDwellManager(CollectionContext collectionContext, CollectionScrollPositionManager collectionScrollPositionManager) {
        return new MeteringDwellManager(collectionContext, collectionScrollPositionManager);
    }

    public CollectionScrollPositionManager createCollectionScrollPositionManager(CollectionElement drawerCollectionElement,
                                                                                 Collection collection,
                                                                                 CollectionScrollPositionManager.ScrollPositionManagerMode scrollPositionManagerMode,
                                                                                 boolean isExecutingOpenTo) {
        return new CollectionScrollPositionManager(drawerCollectionElement,
                collection,
                scrollPositionManagerMode,
                _signalFactory,
                isExecutingOpenTo);
    }
}
