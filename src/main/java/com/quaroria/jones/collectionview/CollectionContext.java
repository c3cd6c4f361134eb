/*
 * Holds the state and controllers for one collection view so other components can reach them
 * through a single object. The constructor stores what it is given, builds the overlay binding
 * service, scroll-position manager, collection download manager and metering manager from the
 * factory, and registers the download manager with the application-wide one. The scroll-position
 * manager is shared: the download and metering managers receive it, and the element in focus is
 * read from it. Overlay view models are created lazily and cached per overlay. onDestroy tears
 * down what the constructor registered.
 */
package com.quaroria.jones.collectionview;

import com.quaroria.jones.articlemodel.Dimension;
import com.quaroria.jones.articlemodel.Overlay;
import com.quaroria.jones.articlemodel.VideoOverlay;
import com.quaroria.jones.collectionview.controller.BackStackManager;
import com.quaroria.jones.collectionview.controller.CollectionScrollPositionManager;
import com.quaroria.jones.collectionview.controller.HudViewController;
import com.quaroria.jones.collectionview.controller.NavigationController;
import com.quaroria.jones.collectionview.controller.ViewControllerFactory;
import com.quaroria.jones.collectionview.model.AbstractContentViewModel;
import com.quaroria.jones.collectionview.model.VideoOverlayViewModel;
import com.quaroria.jones.collectionview.paywall.MeteringDwellManager;
import com.quaroria.jones.content.overlays.binding.OverlayBindingActionService;
import com.quaroria.jones.model.Article;
import com.quaroria.jones.model.Collection;
import com.quaroria.jones.model.CollectionScrollPosition;
import com.quaroria.jones.model.Publication;
import com.quaroria.jones.model.joins.CollectionElement;
import com.quaroria.jones.model.joins.UnversionedReference;
import com.quaroria.jones.operation.article.ApplicationDownloadManager;
import com.quaroria.jones.operation.article.CollectionDownloadManager;

import java.util.HashMap;
import java.util.Map;

public class CollectionContext {

  // Variables.
  private final CollectionActivity _activity ;
  private final CollectionFragment _fragment ;

  private final CollectionElement _collectionElement ;
  private final CollectionElement _drawerCollectionElement ;
  private final UnversionedReference<Publication> _publication ;

  private final CollectionDownloadManager _collectionDownloadManager ;
  private final ApplicationDownloadManager _applicationDownloadManager ;
  private final NavigationController _navController ;
  private final MeteringDwellManager _meteringDwellManager ;
  private final CollectionScrollPositionManager _scrollPositionManager ;
  private final OverlayBindingActionService _bindingService ;
  private final HudViewController _hudViewController ;
  private final BackStackManager _backStackManager ;

  /**
   * Keyed by Overlay through its equals and hashCode; getOverlay reads and writes it only while
   * holding the map's own lock.
   */
  private final Map<Overlay, AbstractContentViewModel<?>> _currentOverlays = new HashMap<Overlay, AbstractContentViewModel<?>>() ;
  private Dimension _targetDimension = null ;

  // Constructor.
  public CollectionContext(final CollectionActivity activity,
                           final HudViewController hudViewController,
                           final CollectionElement collectionElement,
                           final UnversionedReference<Publication> pub,
                           final CollectionElement drawerCollectionElement,
                           final CollectionFragment collectionFragment,
                           final ApplicationDownloadManager applicationDownloadManager,
                           final ViewControllerFactory controllerFactory,
                           final boolean openingToTargetElement) {
    // Store.
    _activity = activity ;
    _hudViewController = hudViewController ;
    _collectionElement = collectionElement ;
    _publication = pub ;
    _drawerCollectionElement = drawerCollectionElement ;
    _fragment = collectionFragment ;

    // Controllers.
    _bindingService = controllerFactory.createOverlayBindingActionService(_fragment) ;
    // Built before the download and metering managers because both take it. The cast requires the
    // element's content to be a Collection, or construction fails with a ClassCastException.
    _scrollPositionManager = controllerFactory.createCollectionScrollPositionManager(_collectionElement,
                                                                                     (Collection)_collectionElement.getContentElement(),
                                                                                     CollectionScrollPositionManager.ScrollPositionManagerMode.COLLECTION_FRAGMENT,
                                                                                     openingToTargetElement) ;
    // getCollectionElement() returns the field assigned above, so it must stay after that
    // assignment.
    _collectionDownloadManager = controllerFactory.createCollectionDownloadManager(getCollectionElement(),
                                                                                   _scrollPositionManager) ;
    _applicationDownloadManager = applicationDownloadManager ;
    // Paired with the removal in onDestroy; without that call the application manager keeps a
    // reference to this fragment's manager.
    _applicationDownloadManager.addFragmentDownloadManager(_collectionDownloadManager) ;

    _backStackManager = new BackStackManager() ;
    _navController = new NavigationController(_backStackManager) ;

    // Initialise controllers.
    _bindingService.postConstruct(this) ;
    _navController.postConstruct(this) ;

    // Metering.
    _meteringDwellManager = controllerFactory.createMeteringDwellManager(this,
                                                                         _scrollPositionManager) ;
  }

  // Access.
  public CollectionActivity getActivity()					        { return _activity ; }
  public CollectionFragment getFragment()						      { return _fragment ; }
  public OverlayBindingActionService getOverlayBindingActionService() 	{ return _bindingService; }
  public CollectionDownloadManager getCollectionDownloadManager()	{ return _collectionDownloadManager ; }
  public NavigationController getNavigationController()				{ return _navController ; }
  public MeteringDwellManager getMeteringDwellManager()	{ return _meteringDwellManager ; }
  public CollectionScrollPositionManager getScrollPositionManager()		{ return _scrollPositionManager ; }
  public CollectionElement getCollectionElement()					      { return _collectionElement ; }
  /**
   * Casts on every call, with the same Collection requirement as the constructor.
   */
  public Collection getCollection() 									{ return (Collection)_collectionElement.getContentElement()  ; }
  public UnversionedReference<Publication> getPublication() 			{ return _publication ; }
  public CollectionElement getDrawerCollectionElement() 			{ return _drawerCollectionElement ; }
  public Collection getDrawerCollection() 							{ return (Collection)_drawerCollectionElement.getContentElement()  ; }
  public HudViewController getHudViewController()						{ return _hudViewController ; }
  /**
   * Returns the viewable element at the focus index, or null when the index is past the end; for
   * example, focus index 3 with 3 viewable elements gives null.
   */
  public CollectionElement getCollectionElementInFocus() {
    final CollectionScrollPosition position = _scrollPositionManager.getScrollPosition() ;
    final int focusIndex = position.getFocusIndex() ;
    return focusIndex < position.getViewableElements().size() ? position.getViewableElements().get(focusIndex) : null ;
  }

  public void setTargetDimension(final Dimension target) {
    _targetDimension = target ;
  }
  /**
   * The first call for an overlay decides its model: later calls return the cached one even if
   * they pass a different article or element. Only VideoOverlay gets a model; any other type
   * returns null and nothing is cached, so each call tests it again.
   */
  public AbstractContentViewModel<?> getOverlay(final Overlay overlay,
                                                final Article article,
                                                final CollectionElement collectionElement) {
    synchronized (_currentOverlays) {
      // Reuse the view model already created for this overlay.
      AbstractContentViewModel<?> viewModel = _currentOverlays.get(overlay) ;
      if (viewModel == null) {
        if (overlay instanceof VideoOverlay) {
          viewModel = new VideoOverlayViewModel((VideoOverlay) overlay, article, collectionElement) ;
        } else {
          return null ;
        }

        // Store.
        _currentOverlays.put(overlay, viewModel) ;
      }

      // Return.
      return viewModel ;
    }
  }

  // Cleanup.
  public void onDestroy() {
    // The manager is purged before it is unregistered, then the scroll-position manager is
    // destroyed.
    _collectionDownloadManager.purgeAndDestroy() ;
    _applicationDownloadManager.removeFragmentDownloadManager(_collectionDownloadManager) ;
    _scrollPositionManager.onDestroy() ;
  }

  /**
   * Compares references, so it is true only when the drawer element and this element are the same
   * object, not merely equal ones.
   */
  public boolean isTopLevelElement() {
    return _drawerCollectionElement == _collectionElement ;
  }
}
