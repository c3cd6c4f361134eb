package com.quaroria.jones.collectionview.controller;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.view.View;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.articlemodel.LayoutType;
import com.quaroria.jones.collectionview.CollectionActivity;
import com.quaroria.jones.collectionview.CollectionContext;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.model.Article;
import com.quaroria.jones.model.ArticleScrollPosition;
import com.quaroria.jones.model.ArticleScrollPosition.ScrollPositionOptions;
import com.quaroria.jones.model.Collection;
import com.quaroria.jones.model.CollectionScrollPosition;
import com.quaroria.jones.model.ContentElement;
import com.quaroria.jones.model.Publication;
import com.quaroria.jones.model.ScrollPosition;
import com.quaroria.jones.model.Tile;
import com.quaroria.jones.model.joins.CollectionElement;
import com.quaroria.jones.operation.refresh.EntityRefreshOperation;
import com.quaroria.jones.signal.collection.ISignalingPagedChunk;
import com.quaroria.jones.utils.UriUtils;
import com.quaroria.jones.utils.concurrent.BackgroundExecutor;
import com.quaroria.jones.utils.concurrent.ThreadUtils;
import com.google.common.base.Strings;

import java.util.List;

import javax.inject.Inject;

/**
 * The navigation controller implementing the NavTo, GoTo and back navigation functionality.
 */
public class NavigationController {

  /**
   * Tile boundaries used by the "first" and "last" fragments: FIRST maps to tile 0, LAST to the
   * final tile of the article.
   */
  public static enum ArticleBoundary {
    FIRST,
    LAST
  }

  /**
   * Passed with every scroll position change so listeners can tell who moved the position and
   * whether to animate it.
   */
  public static class ScrollDescriptor {
    public Object caller;
    public boolean animate;

    public ScrollDescriptor(Object caller, boolean animate) {
      this.caller = caller;
      this.animate = animate;
    }

    public String toString() {
      return getClass().getSimpleName() + ": animate=" + animate + ", caller=" + caller;
    }

  }

	@Inject ThreadUtils _threadUtils;
	@Inject BackgroundExecutor _executor;

  private final BackStackManager _backStackManager;
  private CollectionContext _context;

  /**
   * Injection runs before the back stack is assigned, so _threadUtils and _executor are already
   * set once the constructor returns.
   */
  public NavigationController(BackStackManager backStackManager) {
    MainApplication.getApplication().getApplicationGraph().inject(this);
    _backStackManager = backStackManager;
  }

  /**
   * The context may be set exactly once. A null context, or a second call, throws
   * IllegalStateException, because every public navigation entry point relies on it through
   * verifyInitialized.
   */
  public void postConstruct(CollectionContext context) {
    if (context == null || _context != null) {
      throw new IllegalStateException();
    }

    _context = context;
  }

  /**
   * Handles a NavTo: URI. The resolution used to interpret the data in the URI:
   *
   * | Example                                  | Meaning                                    |
   * |------------------------------------------|--------------------------------------------|
   * | navto://{name}#{fragment}                | element by name                            |
   * | navto://article/{name}#{fragment}        | article                                    |
   * | navto://collection/{name}?openTo=...     | collection                                 |
   * | navto://{parent}/article/{name}          | article inside a parent collection         |
   * | navto://{parent}/collection/{name}       | collection inside a parent collection      |
   * | navto://relative/{qualifier}             | parent, first, next, previous or current   |
   *
   * @param uri the NavTo: URI to handle.
   * @param sourceSharedElement optional view used as shared element for the transition.
   */
	public void handleNavToUri(Uri uri, View sourceSharedElement) {
    // The URI must not be null, since its scheme is read straight away. A wrong scheme only logs a
    // warning and does nothing else.
    DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "handleNavToUri: %s", uri);
    verifyInitialized();

		if (!"navto".equalsIgnoreCase(uri.getScheme())) {
      DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER, "Not a navto: %s", uri);
		}
    else {
			final String authority = uri.getAuthority();
			final List<String> pathSegments = uri.getPathSegments();
			final String openTo = uri.getQueryParameter("openTo");
			final Collection.OpenTo openToValue = openTo != null ? Collection.OpenTo.parse(openTo) : null;
      
      // The fragment is either a page number in the article, e.g. 101, or a constant ("first" or "last")
			String fragment = uri.getFragment() != null ? uri.getFragment() : "0";

			if (authority == null) {
        DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER, "Invalid NavTo: null authority.");
      }
      else if ("FolioNavigation".equalsIgnoreCase(authority) || "relative".equalsIgnoreCase(authority) || "ApplicationViewState".equalsIgnoreCase(authority) || "DeviceBrowser".equalsIgnoreCase(authority)) {
				// Special commands relative to the current position
				if ("relative".equalsIgnoreCase(authority)) {
          DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "[%s] NAVTO ", uri);

					// The relative qualifiers are resolved against the focused index. Values
					// outside the viewable list, such as -1 from "previous" on the first element,
					// become null in getCollectionElementAt and are logged as invalid.
					int currentElementIndex = _context.getScrollPositionManager().getScrollPosition().getFocusIndex();

					if (pathSegments.size() != 1) {
            DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER, "[%s] NAVTO pathSegments not equals 1", uri, pathSegments.size());
					} else {
						String qualifier = pathSegments.get(0);
            DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "[%s] NAVTO qualifier [%s]", uri, qualifier);
						if (qualifier.equalsIgnoreCase("parent")) {
              // The parent collection is opened by the activity
              LaunchNavToParentRunnable runnable = new LaunchNavToParentRunnable(_context);
              // The parent is opened on the UI thread, because the activity does the navigation.
              _threadUtils.postOnUiThread(runnable, 0, true);
						} else if (qualifier.equalsIgnoreCase("first")) {
              DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "[%s] NAVTO PATH_TO_FIRST [%s]", uri, qualifier);
              currentElementIndex = 0;
							handleNavTo(currentElementIndex, fragment, false);						
						} else if (qualifier.equalsIgnoreCase("next")) {
              DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "[%s] NAVTO PATH_TO_NEXT [%s]", uri, qualifier);
              currentElementIndex = currentElementIndex + 1;
							handleNavTo(currentElementIndex, fragment, false);
						} else if (qualifier.equalsIgnoreCase("previous")) {
              DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "[%s] NAVTO PATH_TO_PREVIOUS [%s]", uri, qualifier);
              currentElementIndex = currentElementIndex - 1;
							handleNavTo(currentElementIndex, fragment, false);
						} else if (qualifier.equalsIgnoreCase("current")) {
              DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "[%s] NAVTO PATH_TO_CURRENT [%s]", uri, qualifier);
							// Only "current" passes allowRelativeNavTo=true. That lets a fragment
							// of "next" or "previous" page within the article already on screen.
							handleNavTo(currentElementIndex, fragment, true);	
						} else {
              DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER, "[%s] NAVTO unrecognized qualifier", uri, qualifier);
            }
					}
				}
			} else {
				LoadAt.Target collectionTarget = null;
				LoadAt.Target articleTarget = null;

				// A single segment needs an authority of "collection" or "article". Three segments
				// mean parent/type/name. Any other count, or an unknown type, is rejected with no
				// navigation.
				if (pathSegments != null && !pathSegments.isEmpty()) {
					if (pathSegments.size() == 1) {
						// Either a collection or an article
						if (authority.equalsIgnoreCase("collection")) {
							collectionTarget = new LoadAt.CollectionTarget(pathSegments.get(0), openToValue);
						} else if (authority.equalsIgnoreCase("article")) {
							articleTarget = new LoadAt.ArticleTarget(pathSegments.get(0), fragment);
						} else {
              DpsLog.e(DpsLogCategory.NAVIGATION_CONTROLLER, "Invalid navto uri: %s", uri);
							return;
						}
					} else if (pathSegments.size() == 3) {
						// Path {parent collection}/{collection|article}/{name}
						collectionTarget = new LoadAt.CollectionTarget(pathSegments.get(0), null);
						if (pathSegments.get(1).equalsIgnoreCase("collection")) {
							// For the nested collection form, the collection target is stored in
							// articleTarget, so it travels as the second target of the LoadAt.
							articleTarget = new LoadAt.CollectionTarget(pathSegments.get(2), openToValue);
						} else if (pathSegments.get(1).equalsIgnoreCase("article")) {
							articleTarget = new LoadAt.ArticleTarget(pathSegments.get(2), fragment);
						} else {
              DpsLog.e(DpsLogCategory.NAVIGATION_CONTROLLER, "Invalid navto uri: %s", uri);
							return;
						}
					} else {
						DpsLog.e(DpsLogCategory.NAVIGATION_CONTROLLER, "Invalid navto uri: %s", uri);
						return;
					}
				} else {
          // No path segments, therefore this is something like navto://thumbnailname
					articleTarget = new LoadAt.ArticleTarget(authority, fragment);
				}

				if (collectionTarget instanceof LoadAt.CollectionTarget) {
          
					Collection currentCollection = _context.getCollection();
					// The parent name is compared without regard to case here.
					// getCollectionElement compares names exactly.
					if (collectionTarget.name.equalsIgnoreCase(currentCollection.getName())) {
						if (articleTarget != null) {
							// The target is inside the current collection.
              CollectionScrollPosition scrollPosition = _context.getScrollPositionManager().getScrollPosition();
							int currentElementIndex = scrollPosition.getFocusIndex();
							int targetElementIndex = scrollPosition.getViewablePosition(articleTarget.name);
							// If the target is already focused, nothing happens, and its fragment
							// is not applied.
							if (targetElementIndex != currentElementIndex) {
								CollectionElement articleElement = getCollectionElement(articleTarget);
								if (articleElement != null) {
									handleNavTo(articleElement, fragment, false);
								}
							}
						}
					} else {
						CollectionElement collectionElement = getCollectionElement(collectionTarget);
						// A sibling collection with no inner target is either scrolled to in place
						// (browse page) or opened as its own content view. A nested target, or a
						// sibling not found here, goes through a new collection fragment instead.
						if (collectionElement != null && articleTarget == null) {
              Collection pendingCollection = (Collection) collectionElement.getContentElement();

              // An explicit openTo query value overrides the collection's own openTo. Browse view
              // is used when either one says BROWSE_PAGE.
              boolean navigateToSiblingBrowseView = ((Collection.OpenTo.BROWSE_PAGE == pendingCollection.getOpenTo()) && openToValue == null)
                  || ((openToValue != null) && (Collection.OpenTo.BROWSE_PAGE == openToValue));

              if (navigateToSiblingBrowseView) {
                handleNavToSiblingBrowseView(collectionElement);
              } else {
                handleNavToCollectionContentView(collectionElement, sourceSharedElement);
              }
            } else {
							// We need to create a new collection view
              handleNavToViaNewCollectionFragment(_context.getCollectionElement(), collectionTarget, articleTarget, sourceSharedElement);
						}
					}
				} else {
          // Looked up by name, e.g. navto://{name} or navto://article/{name}
					CollectionElement navtoElement = getCollectionElement(articleTarget);
					if (navtoElement != null) {
						handleNavTo(navtoElement, fragment, false);
					} else {
						// We need to create a new collection view
            handleNavToViaNewCollectionFragment(_context.getCollectionElement(), collectionTarget, articleTarget, sourceSharedElement);
					}
				}
			}
		}
	}

  public void handleNavToUri(Uri uri) {
    handleNavToUri(uri, null);
  }
  
  /** Handle a GoTo URI. 
   *
   * | Authority            | Path / Query | Meaning              | Example                                |
   * |----------------------|--------------|----------------------|----------------------------------------|
   * | ApplicationViewState | /library     | go to home           | goto://ApplicationViewState/library    |
   * | FolioNavigation      | /lastview    | go back              | goto://FolioNavigation/lastview        |
   * | DeviceBrowser        | url={url}    | open the url         | goto://DeviceBrowser?url={url}         |
   */
  public void handleGoToUri(Uri uri) {
    DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "handleGoToUri: %s", uri);
    verifyInitialized();

    if (!"goto".equalsIgnoreCase(uri.getScheme())) {
      DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER, "Not a goto: %s", uri);
    }
    else {
      String authority = uri.getAuthority();
      String path = uri.getPath();

      // The authority and path are compared exactly and are case sensitive, unlike the navto
      // handling. A null authority or path matches nothing.
      if (("ApplicationViewState".equals(authority)) && ("/library".equals(path)))
      {
        goToHome();
      } else if (("FolioNavigation".equals(authority)) && ("/lastview".equals(path))) {
        goToLastSavedPosition();
      } else if ("DeviceBrowser".equals(authority)) {
        // need to strip "url=" from the query
        String query = uri.getQuery();
        final String urlKey = "url=";
        if ((null != query) && (query.startsWith(urlKey))) {
          String url = query.substring(urlKey.length());

          if (!Strings.isNullOrEmpty(url)) {
            handleUri(null, Uri.parse(url), false);
          }
        }
      }
    }
  }

  /**
   * Handle a non-nav/to URI.
   */
  public void handleUri(ContentElement collection, Uri uri, boolean openInApp) {
    UriUtils.handleUri(collection, uri, openInApp);
  }

  /**
	 * Move an article to a pre-defined position, such as the beginning or the end.
	 */
	public void setArticlePosition(CollectionElement articleElement, ArticleBoundary boundary) {
		if (articleElement == null) {
			throw new IllegalArgumentException("Null articleElement");
		}

    Article article = (Article) articleElement.getContentElement();
		List<Tile> tiles = article.getTiles();

    // An article with no tiles gives index -1 for LAST. The private overload accepts -1 as a
    // position with no fraction.
    int tileIndex = (boundary == ArticleBoundary.FIRST) ? 0 : tiles.size() - 1;
    setArticlePosition(articleElement, tileIndex, ArticleScrollPosition.ScrollPositionOptions.NONE);
	}

	/**
	 *
	 * This method is used to move to an exact position within the article. The parameter "tilePos" is a double. The integer part indicates which tile
	 * to navigate to, and the fractional part indicates how far into the page the desired position is. E.g. 5.0 - navigate to top of 6th page, 5.5 -
	 * navigate to middle of 6th page, etc.
	 *
	 * A tilePos of -1 is accepted as a special case, with no fraction through the page.
	 */
	private void setArticlePosition(CollectionElement articleElement, double tilePos, ScrollPositionOptions options) {
    // Negative positions other than -1 are refused. -1 passes through so an empty article can
    // still receive a position.
    if (tilePos < 0 && tilePos != -1) {
      DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER, "setArticlePosition, invalid tilePos %f", tilePos);
      return;
    }

    Article article = (Article) articleElement.getContentElement();
    List<Tile> tiles = article.getTiles();

    // When the tile list is empty, this range check is skipped and the position is stored without
    // a pixel offset.
    if (!tiles.isEmpty() && (tilePos >= tiles.size() || tilePos < 0)) {
      // There's no page in the range indicated by the position, so emit a warning and stop.
      DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER, "setArticlePosition failed: %s, tileIndex=%d", article.getContentHref(), tilePos);
      return;
    }

    // When tilePos == -1 there is no fraction through the page.
    double fractionThroughPage = (tilePos != -1) ? tilePos - Math.floor(tilePos) : 0;
    // The cast truncates, so 5.75 becomes tile 5 with a fraction of 0.75.
    int tileIndex = (int) tilePos;

    // Get a hold of the real tile.
    Tile tile = (!tiles.isEmpty()) ? tiles.get(tileIndex) : null;

    // Without tiles, set the position and let the pixel offset be recalculated later.
    if (null == tile) {
      // Pixel offset and both indexes are left for later. The FORCE_RECALCULATE_PIXELOFFSET option
      // asks for the offset to be computed once the tiles exist.
      ArticleScrollPosition newPosition = new ArticleScrollPosition(fractionThroughPage, tileIndex, tileIndex, tileIndex);
      newPosition.setOptions(ScrollPositionOptions.FORCE_RECALCULATE_PIXELOFFSET);
      articleElement.setScrollPosition(newPosition, new ScrollDescriptor(this, false), true);
      return;
    }

    // Pixel offset within the tile along the layout direction.
    Rect tileBounds = tile.bounds;
    // The offset follows the layout axis. For example, a horizontal tile with left=1000 and
    // width=800 at fraction 0.5 gives 1000 + 400 = 1400.
    int offset = (article.getLayoutPolicy() == LayoutType.HORIZONTAL)? tileBounds.left + (int)Math.round(tileBounds.width()*fractionThroughPage) : tileBounds.top + (int)Math.round(tileBounds.height()*fractionThroughPage);

    ArticleScrollPosition newPosition;
    // A fraction in (0, 0.5] keeps focus on this tile but marks the next tile as the second index.
    // Above 0.5, focus also moves to the next tile. Both are clamped to the last tile.
    boolean screenized = fractionThroughPage > 0 && fractionThroughPage <= 0.5;

    if (screenized) {
      newPosition = new ArticleScrollPosition(offset, tileIndex, ((tileIndex+1) < tiles.size()) ? (tileIndex + 1) : tileIndex, tileIndex);
    } else if (fractionThroughPage > 0.5)  {
      // Past the middle of the page, the focus moves to the next page.
      newPosition = new ArticleScrollPosition(offset, tileIndex, ((tileIndex+1) < tiles.size()) ? (tileIndex + 1) : tileIndex,
        ((tileIndex+1) < tiles.size()) ? (tileIndex + 1) : tileIndex);
    } else {
      newPosition = new ArticleScrollPosition(offset, tileIndex, tileIndex, tileIndex);
    }

    if (null != options) {
      newPosition.setOptions(options);
    }
    else {
      newPosition.setOptions(ScrollPositionOptions.NONE);
    }

    articleElement.setScrollPosition(newPosition, new ScrollDescriptor(this, false), true);
  }


  /**
   * Handle the navigation to the last backstack entry, if any.
   * @return True if a backstack entry was found to go back to.
   */
	public boolean handleBackNavigation() {
    DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "handleBackNavigation");

    boolean status = false;

    // Keep popping until we find an element that isn't where we're standing now.
    BackStackManager.BackStackEntry entry = _backStackManager.popFromBackStack();
    int elementIndex = 0;

    CollectionScrollPosition currentPosition = _context.getScrollPositionManager().getScrollPosition();
    int focusIndex = currentPosition.getFocusIndex();

    while (null != entry) {

      String name = entry.getElement().getContentElement().getName();
      if (null == name) {
        // Unnamed elements use their stored index. Named ones are looked up by name, because their
        // viewable position may have changed since the entry was pushed.
        elementIndex = entry.getElement().getIndex();
      }
      else {
        elementIndex = currentPosition.getViewablePosition(name);
      }

      if (elementIndex != focusIndex) {
        break;
      }
      
      entry = _backStackManager.popFromBackStack();
    }

    // Change position to requested.
    if (null != entry) {

      // elementIndex comes from the last resolved entry. It is assumed to be within the viewable
      // list, since it is used without a range check.
      CollectionElement articleElement = (CollectionElement) currentPosition.getViewableElements().get(elementIndex);

      // Restore the position inside the element, then the position in the collection.
      ScrollPosition articlePosition = entry.getArticlePosition();
      // The article position is restored before the collection scroll, so the element shows its
      // saved place when it comes into view.
      articleElement.setScrollPosition(articlePosition, new ScrollDescriptor(_backStackManager, false),  true);

      _context.getScrollPositionManager().setScrollPosition(entry.getElement(), new ScrollDescriptor(_backStackManager, false), true);

      status = true;
    }

    return status;
	}

  public void clearBackStack() {
    _backStackManager.clear();
  }

  private void verifyInitialized() {
    if (_context == null) {
      throw new IllegalStateException(
        "Attempted to use NavigationController before setting the context!");
    }
  }

  public void navTo(CollectionElement collectionElement, boolean animate) {
    doNavTo(collectionElement, null, false, animate);
  }

  private void handleNavToSiblingBrowseView(CollectionElement collectionElement) {

    Collection navToCollection = (Collection) collectionElement.getContentElement();
    CollectionScrollPosition scrollPosition = _context.getScrollPositionManager().getScrollPosition();
    String elementName = navToCollection.getName();
    // The same index resolution as handleNavTo: by name when present, otherwise by the stored
    // index.
    final int viewableIndex = (null == elementName) ? collectionElement.getIndex() : scrollPosition.getViewablePosition(elementName);

    DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "handleNavToSiblingBrowseView: elementName=\"%s\", viewableIndex=%d, navToCollection=\"%s\"",
        elementName, viewableIndex, navToCollection.getName());

    if ((viewableIndex < scrollPosition.getViewableElements().size()) && (viewableIndex >= 0)) {
      doNavToCollection(collectionElement, false);
    } else {
      DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER, "Invalid navto request - index of element: %d, openTo: %d", viewableIndex);
    }
  }

  private void handleNavToCollectionContentView(CollectionElement collectionElement, View sourceSharedElement) {
    // This runs on the background executor because the runnable may block while it refreshes the
    // collection.
    _executor.execute(new NavToCollectionContentViewRunnable(collectionElement, sourceSharedElement));
  }

  private void handleNavToViaNewCollectionFragment(CollectionElement collectionElement, LoadAt.Target collectionTarget,
                                                   LoadAt.Target articleTarget, View sourceSharedElement) {
    ContentElement<?> contentElement = collectionElement.getContentElement();
    if (contentElement instanceof Collection) {
      String  findElementLink = ((Collection) contentElement).getFindElementHref();
      LoadAt loadAt = null;
      // A non-empty find-element link selects server lookup; otherwise the local cache is used.
      // Nothing is launched unless the current content is a Collection.
      if ((findElementLink != null) && (!findElementLink.isEmpty())) {
        loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_FIND_ELEMENT, collectionElement.getId(), collectionTarget, articleTarget, _context, null);
      } else {
        loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_LOCAL_CACHE, collectionElement.getId(), collectionTarget, articleTarget, _context, null);
      }
      if (loadAt != null) {
        LaunchNewCollectionFragmentRunnable runnable = new LaunchNewCollectionFragmentRunnable(_context, loadAt, sourceSharedElement);
          _threadUtils.postOnUiThread(runnable, 0, true);
        }
      }
	}

 /**
  * Handle the actual navigation.
  * @param viewableIndex Which element the user is navigating to.
  * @param fragment Optional fragment designating a particular position in the element, format depends on the index and article policy.
  * @param allowRelativeNavTo Whether relative fragments ("next", "previous") are accepted
  */
  private void handleNavTo(int viewableIndex, String fragment, boolean allowRelativeNavTo) {
    CollectionElement toElement = getCollectionElementAt(viewableIndex);
    handleNavTo(toElement, fragment, allowRelativeNavTo);
  }

  private void handleNavTo(CollectionElement toElement, String fragment, boolean allowRelativeNavTo) {
    if (null == toElement) {
      DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER, "Invalid navto request: %s", fragment);
      return;
    }

    if (!toElement.isViewable()) {
      DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER, "Can't navto a non-viewable element: %s", fragment);
      return;
    }

    CollectionScrollPosition scrollPosition = _context.getScrollPositionManager().getScrollPosition();
    int currentElementIndex = scrollPosition.getFocusIndex();

    String elementName = toElement.getContentElement().getName();
    final int viewableIndex = (null == elementName) ? toElement.getIndex() : scrollPosition.getViewablePosition(elementName);

    // Can't handle navto to self when the element is not an article.
    if (viewableIndex == currentElementIndex) {
      handleFragment(toElement, fragment, allowRelativeNavTo);
    } else if ((viewableIndex < scrollPosition.getViewableElements().size()) && (viewableIndex >= 0)) {
      doNavTo(toElement, fragment, allowRelativeNavTo, false);
    } else {
      DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER, "Invalid navto request - index of element: %d, fragment: %s", viewableIndex, fragment);
    }
  }

  /**
   * Applies the fragment of a NavTo: URI to an article element. The fragment is either "first" or "last", "next" or "previous" (only when
   * relative navto is allowed), or a numeric tile position.
   */
  private void handleFragment(CollectionElement collectionElement, String fragment, boolean allowRelativeNavTo) {
    // Only articles take a fragment.
    ContentElement<?> contentElement = collectionElement.getContentElement();
    if (contentElement instanceof Article) {
      Article article = (Article) contentElement;

      // Remember the fragment as the article's named anchor.
      article.setNamedAnchor(fragment);

      // The "first" and "last" constants.
      ArticleBoundary boundary = parseBoundary(fragment);
      if (boundary != null) {
        int targetTileIndex = (boundary == ArticleBoundary.FIRST) ? 0 : article.getTiles().size()-1;
        setArticlePosition(collectionElement, targetTileIndex, null);
      }
      else if (allowRelativeNavTo && fragment.equalsIgnoreCase("next")) {
        // The relative page comes from the article's focus index, which is 0 when the article has
        // no ArticleScrollPosition. Targets outside the tile range are ignored silently.
        int targetTileIndex = getCurrentFocusedPageNumber(collectionElement) + 1;
        if (targetTileIndex >= 0 && targetTileIndex < article.getTiles().size()) {
          setArticlePosition(collectionElement, targetTileIndex, ScrollPositionOptions.FORCE_RESET_SCALE_AND_UPDATE_LIFECYCLE);
        }
      }
      else if (allowRelativeNavTo && fragment.equalsIgnoreCase("previous")) {
        int targetTileIndex = getCurrentFocusedPageNumber(collectionElement) - 1;
        if (targetTileIndex >= 0 && targetTileIndex < article.getTiles().size()) {
          setArticlePosition(collectionElement, targetTileIndex, ScrollPositionOptions.FORCE_RESET_SCALE_AND_UPDATE_LIFECYCLE);
        }
      }
      else {
        // Numeric tile position, possibly with a fraction.
        try {
          // A non-numeric fragment, such as "next" when relative navto is not allowed, ends up
          // here and is only logged.
          Double tileNumber = Double.parseDouble(fragment);
          setArticlePosition(collectionElement, tileNumber, ScrollPositionOptions.FORCE_RESET_SCALE_AND_UPDATE_LIFECYCLE);
        }
        catch (NumberFormatException e) {
          DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER, "Unable to parse navto fragment.");
        }
      }
    }
  }


  /**
	 * Navigates to a sibling collection element in the current collection, pushing the current position to the backstack.
	 *
   * @param animate Whether to use animation.
	 */
	private void doNavToCollection(CollectionElement navToCollectionElement, boolean animate) {
    CollectionScrollPosition currentCollectionPos = _context.getScrollPositionManager().getScrollPosition();
    ScrollPosition currentElementPos = getElementCurrentPosition();
    CollectionElement currentElement = (CollectionElement)currentCollectionPos.getViewableElements().get(currentCollectionPos.getFocusIndex());

    // Compared by identity. Asking for the focused element pushes no back stack entry.
    if (currentElement == navToCollectionElement) {
      return;
    }
    
    // Add backstack entry.
    _backStackManager.pushToBackStack(currentElement, currentElementPos);
    _context.getScrollPositionManager().setScrollPosition(navToCollectionElement, new ScrollDescriptor(this, animate), true);
	}

	/**
	 * Navigates to an element in the current collection, pushing the current position to the backstack.
	 *
	 * If the element is an article, the fragment is applied to it before navigating.
	 * 
   * @param fragment
   */
	private void doNavTo(CollectionElement navToCollectionElement, String fragment, boolean allowRelativeNavTo, boolean animate) {
    ContentElement<?> contentElement = navToCollectionElement.getContentElement();
    DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "doNavTo: collectionElement=\"%s\", fragment=\"%s\", allowRelativeNavTo=%b", contentElement.getName(), fragment, allowRelativeNavTo);

		CollectionScrollPosition currentCollectionPos = _context.getScrollPositionManager().getScrollPosition();
    ScrollPosition currentElementPos = getElementCurrentPosition();
    CollectionElement currentElement = (CollectionElement)currentCollectionPos.getViewableElements().get(currentCollectionPos.getFocusIndex());
		
		// Add position in current element to be able to restore later.
		_backStackManager.pushToBackStack(currentElement, currentElementPos);

		// Handle fragment to assign the position in the article before navigating to it
    if ((contentElement instanceof Article) && (null != fragment && !fragment.isEmpty())) {
      handleFragment(navToCollectionElement, fragment, allowRelativeNavTo);      
    }

    _context.getScrollPositionManager().setScrollPosition(navToCollectionElement, new ScrollDescriptor(this, animate), true);
	}

  /**
   * Navigates home, to the first element of the top-level collection.
   * If we're on the top level element, this is done in place.
   * Otherwise, the collection activity is restarted at the top-level content.
   */
  public void goToHome() {
    DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "goToHome");

    Collection topLevelCollection = _context.getDrawerCollection();
    CollectionElement topLevelCollectionElement = _context.getDrawerCollectionElement();

    // A top-level collection with no loaded chunk makes going home do nothing, and the back stack
    // is kept.
    if (null != topLevelCollection.getLeadingChunk()) {

      CollectionElement firstElementInTopLevelCollection = topLevelCollection.getLeadingChunk().getViewableElement(0);

      if (_context.isTopLevelElement()) {
        boolean animate = topLevelCollection.isHorizontalNavigationEnabled();
        // If we're already in the top level collection, we want to go home in the current fragment.
        navTo(firstElementInTopLevelCollection, animate);
      } else {

        // Store the target position on the top-level element so the new activity opens there.
        topLevelCollectionElement.setScrollPosition(new CollectionScrollPosition(firstElementInTopLevelCollection.getContentElement().getName()), new ScrollDescriptor(this, false), false);
        topLevelCollectionElement.backgroundPersist();
        
        LoadAt loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_TOP_LEVEL_CONTENT, _context.getDrawerCollectionElement().getId(), null, null, _context, null); 
        Activity activity = _context.getActivity();
        Intent intent = new Intent(activity, CollectionActivity.class); 
        intent.putExtra("load_at", loadAt);
        // NEW_TASK together with CLEAR_TASK discards the existing activity stack, so home becomes
        // the only task content.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
      }

      // Clear backstack elements - last viewed is not valid from home.
      clearBackStack();
    }
  }
  
	/* goto://FolioNavigation/lastview
	 * - Usage: Goes back to the last backstack entry, or falls back to the activity's back handling.
	 */
  private void goToLastSavedPosition() {

    DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "goToLastSavedPosition");

    if (!handleBackNavigation()) {
      Activity activity = _context.getActivity();
      // With no usable back stack entry, the activity's own back behaviour takes over and may
      // close it.
      activity.onBackPressed();
    }
	}

	/**
	 * Returns the scroll position of the currently focused element.
	 */
	private ScrollPosition getElementCurrentPosition() {
    int currentElementIndex = _context.getScrollPositionManager().getScrollPosition().getFocusIndex();
    CollectionElement collectionElement = getCollectionElementAt(currentElementIndex);
		// This throws if the focus index is outside the viewable list.
		return collectionElement.getScrollPosition();
	}

  /**
   * Return a collection element at a position in the current viewable collection.
   *
   * @param viewableIndex  The desired viewable index.
   * @return The element, or null if there is no element at that index in the view.
   */
	private CollectionElement getCollectionElementAt(int viewableIndex) {
    List<CollectionElement> elementsList = _context.getScrollPositionManager().getScrollPosition().getViewableElements();

    if (viewableIndex < 0 || viewableIndex >= elementsList.size()) {
      return null;
    }

    CollectionElement element = elementsList.get(viewableIndex);
    return element;
  }

  /**
   * Converts a String (bounds) into an ArticleBoundary enum value.
   *
   * @param string The bounds to parse.
   * @return The enum value, or null if no bounds were found.
   */
  private static ArticleBoundary parseBoundary(String string) {
    if (string.equalsIgnoreCase("first")) {
      return NavigationController.ArticleBoundary.FIRST;
    } else if (string.equalsIgnoreCase("last")) {
      return NavigationController.ArticleBoundary.LAST;
    }
    return null;
  }

  private int getCurrentFocusedPageNumber(CollectionElement articleElement) {
    int focusIndex = 0;
    ScrollPosition currentScrollPosition = articleElement.getScrollPosition();
    if (currentScrollPosition != null) {
      if (currentScrollPosition instanceof ArticleScrollPosition) {
        focusIndex = ((ArticleScrollPosition) currentScrollPosition).getFocusIndex();
      } else {
        DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER, "Unsupported ScrollPosition type %s",currentScrollPosition);
      }
    }
    return focusIndex;
  }
  
  /**
   * Return a collection element matching a target name in the current viewable collection.
   *
   * @param target The target to search for.
   * @return The element, or null if there is no element with that name in the view.
   */
  private CollectionElement getCollectionElement(LoadAt.Target target) {
    List<CollectionElement> list = _context.getScrollPositionManager().getScrollPosition().getViewableElements();
		for(CollectionElement element : list) {
      ContentElement<?> contentElement = element.getContentElement();
			String name = contentElement.getName();
      // The first viewable element whose name matches exactly and whose type fits the target wins.
      // Duplicate names resolve to the earliest one.
      if ((name != null) && name.equals(target.name)) {
			  if (target instanceof LoadAt.CollectionTarget && contentElement instanceof Collection) {
          return element;
        } else if (target instanceof LoadAt.ArticleTarget && contentElement instanceof Article) {
          return element;
        }
      }
    }
    return null;
  }

  private static class LaunchNavToParentRunnable implements Runnable {
    private final CollectionContext _context;

    LaunchNavToParentRunnable(CollectionContext context) {
      _context = context;
    }

    @Override
    public void run() {
      DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "LaunchNavToParentRunnable.run()");
      CollectionActivity activity = _context.getActivity();
      activity.navigateToParent();
    }
  }

  private static class LaunchNewCollectionFragmentRunnable implements Runnable {
    private final CollectionContext _context;
    private final LoadAt _loadAt;
    private final View _sourceSharedElement;

    LaunchNewCollectionFragmentRunnable(CollectionContext context, LoadAt loadAt, View sourceSharedElement) {
      _context = context;
      _loadAt = loadAt;
      _sourceSharedElement = sourceSharedElement;
    }

    @Override
    public void run() {
      DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "LaunchNewCollectionFragmentRunnable.run() %s", _loadAt);
      CollectionActivity activity = _context.getActivity();
      activity.navigateTo(_loadAt, _sourceSharedElement);
    }
  }

  private class NavToCollectionContentViewRunnable implements Runnable {
    private final CollectionElement _collectionElement;
    private final View _sourceSharedElement;

    public NavToCollectionContentViewRunnable(CollectionElement collectionElement, View sourceSharedElement) {
      _collectionElement = collectionElement;
      _sourceSharedElement = sourceSharedElement;
    }

    @Override
    public void run() {
      Collection navToCollection = (Collection) _collectionElement.getContentElement();
      ISignalingPagedChunk chunk = navToCollection.getLeadingChunk();
      DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "NavToCollectionContentRunnable.run() %s", navToCollection.getName());

      // If the collection doesn't have content loaded yet, attempt to refresh before failing
      if ((null == chunk) || chunk.isEmpty()) {
        try {
          Collection collection = (Collection) _collectionElement.getContentElement();
          EntityRefreshOperation op = collection.refresh();
          op.waitForCompletion();
          navToCollection = (Collection) _collectionElement.getContentElement();
          chunk = navToCollection.getLeadingChunk();
        } catch (Exception e) {
          // A failed refresh is logged below.
        }
      }

      if (null != chunk && !chunk.isEmpty()) {
        CollectionElement collectionElementOpenTo = chunk.getViewableElement(0);
        // Store the target position on the element so the new fragment opens there.
        _collectionElement.setScrollPosition(new CollectionScrollPosition(collectionElementOpenTo.getContentElement().getName()), new ScrollDescriptor(this, false), false);
        _collectionElement.backgroundPersist();

        LoadAt loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_ELEMENT_ID, _collectionElement.getId(), null, null, _context, null);
        LaunchNewCollectionFragmentRunnable runnable = new LaunchNewCollectionFragmentRunnable(_context, loadAt, _sourceSharedElement);
        _threadUtils.postOnUiThread(runnable, 0, true);
      } else {
        DpsLog.e(DpsLogCategory.NAVIGATION_CONTROLLER, "NavToCollectionContentViewRunnable failed: %s", navToCollection.getName());
      }
    }
  }
}
