/*
 * Answers JavaScript actions from web content shown in the app. execute matches the action name,
 * reads positional arguments from the JSON array and replies through the Cordova callback with
 * either a JSON result or a numeric error code. Entity lookups, collection paging and entitlement
 * checks run on the injected background executor because they wait on database queries and update
 * operations. View info, content location and image requests are answered on the thread that
 * called execute. A group of converters turns articles, collections, banners, chunk lists and
 * metadata into JSON, with parse as the shared leaf converter.
 */
package com.quaroria.jones.extensibility.context;

import android.net.Uri;
import android.support.v4.util.CircularArray;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;
import com.quaroria.jones.MainApplication;
import com.quaroria.jones.configuration.SettingsService;
import com.quaroria.jones.content.HtmlAssetView;
import com.quaroria.jones.content.overlays.web.WebOverlayView;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.entitlement.Entitlement;
import com.quaroria.jones.entitlement.EntitlementService;
import com.quaroria.jones.extensibility.CQMCordovaPlugin;
import com.quaroria.jones.glide.DpsGlideUrl;
import com.quaroria.jones.model.Article;
import com.quaroria.jones.model.Banner;
import com.quaroria.jones.model.Collection;
import com.quaroria.jones.model.CollectionScrollPosition;
import com.quaroria.jones.model.ContentElement;
import com.quaroria.jones.model.DynamicSizedImageHref;
import com.quaroria.jones.model.FilteredCollection;
import com.quaroria.jones.model.IChunkList;
import com.quaroria.jones.model.Tile;
import com.quaroria.jones.model.enums.EntityType;
import com.quaroria.jones.model.factory.EntityFactory;
import com.quaroria.jones.model.joins.CollectionElement;
import com.quaroria.jones.model.joins.UnversionedReference;
import com.quaroria.jones.operation.collection.CollectionLoadMoreElementsOperation;
import com.quaroria.jones.operation.exceptions.OperationException;
import com.quaroria.jones.signal.collection.ISignalingPagedChunk;
import com.quaroria.jones.utils.DatabaseUtils;
import com.quaroria.jones.utils.DeviceUtils;
import com.quaroria.jones.utils.NetworkUtils;
import com.quaroria.jones.utils.concurrent.BackgroundExecutor;
import com.quaroria.jones.webview.DpsAbstractWebView;
import com.google.common.base.Strings;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import javax.inject.Inject;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The only mutable state owned by the plugin itself is the timestamp ring used to rate-limit
 * entitlement refreshes; everything else is read from injected services and the inherited web-view
 * context on each call.
 */
public class CQMContext extends CQMCordovaPlugin
{
    /**
     * Action names compared with the first argument of execute; an action outside this list makes
     * execute return false.
     */
    private static final String GET_INFO = "getInfo";
    private static final String GET_THUMBNAIL_IMAGE = "getThumbnailImage";
    private static final String GET_BACKGROUND_IMAGE = "getBackgroundImage";
    private static final String GET_SOCIAL_SHARING_IMAGE = "getSocialSharingImage";
    private static final String GET_ENTITY = "getEntity";
    private static final String GET_CHILDREN = "getChildren";
    private static final String GET_NEXT_PAGE = "getNextPage";
    private static final String GET_ENTITLEMENT_INFO = "getEntitlementInfo";
    private static final String GET_CONTENT_LOCATION = "getContentLocation";

    /**
     * Numeric codes passed alone to callbackContext.error; the web content receives only the
     * number, so each value here is distinct.
     */
    private static final int UNKNOWN_ERROR = 0;
    private static final int INVALID_ARGUMENT_ERROR = 10;
    private static final int ENTITY_IMAGE_TYPE_NOT_SUPPORTED_FOR_ENTITY_ERROR = 11;
    private static final int ENTITY_IMAGE_ENTITY_NOT_FOUND_ERROR = 40;
    private static final int NETWORK_ERROR = 20;
    private static final int NETWORK_RATE_LIMIT_EXCEEDED = 21;
    private static final int ENTITY_IMAGE_NETWORK_ERROR = 41;
    private static final int ENTITY_IMAGE_NOT_FOUND_ERROR = 50;
    private static final int ENTITY_NOT_FOUND_ERROR = 61;
    private static final int WRONG_ENTITY_TYPE_ERROR = 71;
    private static final int NO_MORE_ENTITY_PAGES_ERROR = 72;
    private static final int ENTITY_PAGE_OUT_OF_DATE_ERROR = 73;

    /**
     * Together these allow at most 25 entitlement refreshes in any sliding window of 60000 ms; see
     * isQuotaExceeded.
     */
    private static final int QUOTA_COUNT = 25;
    private static final int QUOTA_MS = 60000;

    /**
     * Ring of refresh times with the newest at the front and the oldest at the back; created on
     * the first quota check and never holding more than QUOTA_COUNT entries.
     */
    private CircularArray<Long> _timestampStorage = null;

    /**
     * Filled from the application graph in initialize through the members adapter; each field
     * stays null until then.
     */
    @Inject SettingsService _settingsService;
    @Inject NetworkUtils _networkUtils;
    @Inject DeviceUtils _deviceUtils;
    @Inject EntityFactory _entityFactory;
    @Inject DatabaseUtils _databaseUtils;
    @Inject BackgroundExecutor _executor;
    @Inject EntitlementService _entitlementService;

    @Override
    public void initialize(final CordovaInterface cordova, final CordovaWebView webView)
    {
        super.initialize(cordova, webView);

        // Injection happens at initialize time, so any action that uses an injected service
        // requires initialize to have run first.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    /**
     * Returns true for every recognized action, including those that report an error or finish
     * later on the executor, and false only for an unknown action; asynchronous actions reply
     * through callbackContext after this method has returned.
     */
    @Override
    public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException
    {
        if (GET_INFO.equals(action))
        {
            JSONObject result = new JSONObject();

            // The view class decides the reported type: article for an HTML asset view, overlay
            // for a web overlay view, and card for any other view.
            DpsAbstractWebView view = _dpsWebViewContext.getDpsAbstractWebView();
            String type;
            if(view instanceof HtmlAssetView)
            {
                type = "article";
            }
            else if( view instanceof WebOverlayView)
            {
                type = "overlay";
            }
            else
            {
                type = "card";
            }
            result.put("type", type);
            result.put("entity", entityToJSON(_dpsWebViewContext.getContentElement()));
            result.put("collection", entityToJSON(_dpsWebViewContext.getCollectionContext().getCollection()));

            // Neighbours are taken from the scroll position's viewable element list around its
            // focus index. Example: with four viewable elements and focus index 0, nextEntity is
            // element 1 and previousEntity stays null; with focus index 3, only previousEntity
            // (element 2) is set.
            CollectionScrollPosition position = (CollectionScrollPosition)_dpsWebViewContext.getCollectionContext().getCollectionElement().getScrollPosition();
            int index = position.getFocusIndex();
            List<CollectionElement> viewableElements = position.getViewableElements();
            ContentElement<?> nextEntity = null;
            ContentElement<?> previousEntity = null;
            if (viewableElements != null)
            {
                if (viewableElements.size() > index + 1)
                {
                    nextEntity = viewableElements.get(index + 1).getContentElement();
                }
                if (index > 0)
                {
                    previousEntity = viewableElements.get(index - 1).getContentElement();
                }
            }
            // entityToJSON returns null for a missing neighbour, and JSONObject.put with a null
            // value removes the key, so nextEntity or previousEntity is then absent from the
            // result rather than present as null.
            result.put("nextEntity", entityToJSON(nextEntity));
            result.put("previousEntity", entityToJSON(previousEntity));

            callbackContext.success(result);

            return true;
        }
        else if (GET_THUMBNAIL_IMAGE.equals(action))
        {
            // Arguments are positional: index 0 is the view width, 1 the view height and 2 the
            // entity id. The id is matched against stored articles first and then collections.
            String entityName = args.getString(2);
            int viewWidth = args.getInt(0);
            int viewHeight = args.getInt(1);
            ContentElement<?> entity = getEntity(entityName);
            if (entity != null)
            {
                // getImage blocks until the file is downloaded or the download fails, so this
                // action holds the calling thread for the whole download.
                File thumbnail = getImage(entity.getDynamicThumbnailHref(), entity, viewWidth, viewHeight);
                if (thumbnail != null)
                {
                    callbackContext.success(Uri.fromFile(thumbnail).toString());
                }
                else
                {
                    // A null file is reported as ENTITY_IMAGE_NETWORK_ERROR when the device is
                    // offline at this moment, and as ENTITY_IMAGE_NOT_FOUND_ERROR when it is
                    // online.
                    if (!_networkUtils.isOnline())
                    {
                        callbackContext.error(ENTITY_IMAGE_NETWORK_ERROR);
                    }
                    else
                    {
                        callbackContext.error(ENTITY_IMAGE_NOT_FOUND_ERROR);
                    }
                }
            }
            else
            {
                callbackContext.error(ENTITY_IMAGE_ENTITY_NOT_FOUND_ERROR);
            }

            return true;
        }
        else if (GET_BACKGROUND_IMAGE.equals(action))
        {
            String entityName = args.getString(2);
            int viewWidth = args.getInt(0);
            int viewHeight = args.getInt(1);
            ContentElement<?> entity = getEntity(entityName);
            // Only collections are accepted here. A null entity also fails this instanceof test,
            // so an id with no stored article or collection is answered with
            // ENTITY_IMAGE_TYPE_NOT_SUPPORTED_FOR_ENTITY_ERROR at this point.
            if (!(entity instanceof Collection))
            {
                callbackContext.error(ENTITY_IMAGE_TYPE_NOT_SUPPORTED_FOR_ENTITY_ERROR);
                return true;
            }
            if (entity != null)
            {
                File background = getImage(((Collection) entity).getDynamicBackgroundHref(), entity, viewWidth, viewHeight);
                if (background != null)
                {
                    callbackContext.success(Uri.fromFile(background).toString());
                }
                else
                {
                    if (!_networkUtils.isOnline())
                    {
                        callbackContext.error(ENTITY_IMAGE_NETWORK_ERROR);
                    }
                    else
                    {
                        callbackContext.error(ENTITY_IMAGE_NOT_FOUND_ERROR);
                    }
                }
            }
            else
            {
                callbackContext.error(ENTITY_IMAGE_ENTITY_NOT_FOUND_ERROR);
            }

            return true;
        }
        else if (GET_SOCIAL_SHARING_IMAGE.equals(action))
        {
            String entityName = args.getString(2);
            int viewWidth = args.getInt(0);
            int viewHeight = args.getInt(1);
            ContentElement<?> entity = getEntity(entityName);
            // Same collection-only rule as the background image, although the sharing href itself
            // is read through the ContentElement getter.
            if (!(entity instanceof Collection))
            {
                callbackContext.error(ENTITY_IMAGE_TYPE_NOT_SUPPORTED_FOR_ENTITY_ERROR);
                return true;
            }
            if (entity != null)
            {
                File socialSharing = getImage(entity.getDynamicSocialSharingImageHref(), entity, viewWidth, viewHeight);
                if (socialSharing != null)
                {
                    callbackContext.success(Uri.fromFile(socialSharing).toString());
                }
                else
                {
                    if (!_networkUtils.isOnline())
                    {
                        callbackContext.error(ENTITY_IMAGE_NETWORK_ERROR);
                    }
                    else
                    {
                        callbackContext.error(ENTITY_IMAGE_NOT_FOUND_ERROR);
                    }
                }
            }
            else
            {
                callbackContext.error(ENTITY_IMAGE_ENTITY_NOT_FOUND_ERROR);
            }

            return true;
        }
        else if (GET_ENTITY.equals(action))
        {
            // Runs on the background executor because getEntity can wait for an update check to
            // complete; the callback is answered from that worker thread.
            _executor.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        String entityName = args.getString(0);
                        // A missing argument at any of the three positions throws JSONException,
                        // which the catch below reports as UNKNOWN_ERROR.
                        EntityType entityType = EntityType.parse(args.getString(1).toLowerCase());
                        boolean forceNetworkRetrieval = args.getBoolean(2);
                        // The type is validated before the name, so a request with both a wrong
                        // type and an empty name receives WRONG_ENTITY_TYPE_ERROR.
                        if (entityType != EntityType.ARTICLE && entityType != EntityType.BANNER && entityType != EntityType.VIEW)
                        {
                            callbackContext.error(WRONG_ENTITY_TYPE_ERROR);
                        }
                        else if (Strings.isNullOrEmpty(entityName))
                        {
                            callbackContext.error(INVALID_ARGUMENT_ERROR);
                        }
                        else
                        {
                            ContentElement<?> entity = getEntity(entityType, entityName ,forceNetworkRetrieval);
                            if (entity != null)
                            {
                                callbackContext.success(entityToJSON(entity));
                            }
                            else
                            {
                                callbackContext.error(ENTITY_NOT_FOUND_ERROR);
                            }
                        }
                    }
                    catch (JSONException e)
                    {
                        callbackContext.error(UNKNOWN_ERROR);
                    }
                }
            });

            return true;
        }
        else if (GET_CHILDREN.equals(action))
        {
            _executor.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        String collectionName = args.getString(0);
                        String collectionVersion = args.getString(1);
                        String collectionVisibilityHash = args.getString(2);

                        // The collection is looked up by name, version and visibility hash
                        // together; see getFilteredCollection for how these form the stored id.
                        FilteredCollection filteredCollection = getFilteredCollection(collectionName, collectionVersion, collectionVisibilityHash);

                        UnversionedReference<FilteredCollection> unversionedReference = _databaseUtils.getUnversionedReference(collectionName);
                        // Reference comparison, not equals: the page counts as current only if the
                        // stored reference for this name still points at this very object.
                        // Example: if the reference's current has been replaced by a newer
                        // version, or the lookup returned null while the reference holds an
                        // object, the request fails with ENTITY_PAGE_OUT_OF_DATE_ERROR. Only when
                        // both are null does it reach ENTITY_NOT_FOUND_ERROR below.
                        if(unversionedReference.getCurrent() != filteredCollection)
                        {
                            callbackContext.error(ENTITY_PAGE_OUT_OF_DATE_ERROR);
                            return;
                        }

                        if (filteredCollection != null)
                        {
                            // A collection whose chunk list is null is answered with UNKNOWN_ERROR
                            // rather than not-found.
                            IChunkList chunkList = filteredCollection.getChunks();
                            if (chunkList != null)
                            {
                                JSONObject parsedCollectionChunks = collectionChunksToJSON(chunkList);
                                // The three request arguments are echoed back as parentId,
                                // parentVersion and parentVisibilityHash, the same values that
                                // getNextPage reads at positions 0 to 2.
                                parsedCollectionChunks.put("parentId", collectionName);
                                parsedCollectionChunks.put("parentVersion", collectionVersion);
                                parsedCollectionChunks.put("parentVisibilityHash", collectionVisibilityHash);
                                callbackContext.success(parsedCollectionChunks);
                            }
                            else
                            {
                                callbackContext.error(UNKNOWN_ERROR);
                            }
                        }
                        else
                        {
                            callbackContext.error(ENTITY_NOT_FOUND_ERROR);
                        }
                    }
                    catch (JSONException e)
                    {
                        callbackContext.error(UNKNOWN_ERROR);
                    }
                }
            });

            return true;
        }
        else if (GET_NEXT_PAGE.equals(action))
        {
            _executor.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        String collectionName = args.getString(0);
                        String collectionVersion = args.getString(1);
                        String collectionVisibilityHash = args.getString(2);

                        // Same lookup and staleness check as getChildren, so a page request
                        // against a replaced collection version fails with
                        // ENTITY_PAGE_OUT_OF_DATE_ERROR instead of paging outdated data.
                        FilteredCollection filteredCollection = getFilteredCollection(collectionName, collectionVersion, collectionVisibilityHash);

                        UnversionedReference<FilteredCollection> unversionedReference = _databaseUtils.getUnversionedReference(collectionName);
                        if(unversionedReference.getCurrent() != filteredCollection)
                        {
                            callbackContext.error(ENTITY_PAGE_OUT_OF_DATE_ERROR);
                            return;
                        }

                        IChunkList chunkList = filteredCollection.getChunks();
                        if (chunkList != null)
                        {
                            ISignalingPagedChunk leadingChunk = chunkList.getLeadingChunk();
                            if (leadingChunk != null)
                            {
                                // Only an incomplete leading chunk triggers a load. Loading the
                                // NEXT page and waiting for the operation keeps this worker thread
                                // blocked until it finishes, so the JSON built below reflects the
                                // chunk list after the load. A complete leading chunk is returned
                                // as it stands, without loading anything.
                                if (!leadingChunk.isComplete())
                                {
                                    CollectionLoadMoreElementsOperation loadMoreElements =
                                            filteredCollection.loadMoreElements(leadingChunk, ISignalingPagedChunk.LoadMoreOption.NEXT);
                                    loadMoreElements.waitForCompletion();
                                }
                            }
                            else
                            {
                                callbackContext.error(UNKNOWN_ERROR);
                                DpsLog.wtf(DpsLogCategory.PLUGIN_CONTEXT, "Should never happen as collection at this point should never be a shell");
                            }

                            JSONObject parsedCollectionChunks = collectionChunksToJSON(chunkList);
                            callbackContext.success(parsedCollectionChunks);
                        }
                        else
                        {
                            // Here a null chunk list is answered with ENTITY_NOT_FOUND_ERROR,
                            // unlike getChildren, which reports UNKNOWN_ERROR for the same case.
                            callbackContext.error(ENTITY_NOT_FOUND_ERROR);
                        }

                    }
                    catch (JSONException e)
                    {
                        callbackContext.error(UNKNOWN_ERROR);
                    }
                    catch (InterruptedException e)
                    {
                        // Interruption while waiting and a failed load operation are both logged
                        // and reported to the page as UNKNOWN_ERROR.
                        callbackContext.error(UNKNOWN_ERROR);
                        DpsLog.e(DpsLogCategory.PLUGIN_CONTEXT, e);
                    }
                    catch (OperationException e)
                    {
                        callbackContext.error(UNKNOWN_ERROR);
                        DpsLog.e(DpsLogCategory.PLUGIN_CONTEXT, e);
                    }
                }
            });

            return true;
        }
        else if (GET_ENTITLEMENT_INFO.equals(action))
        {
            _executor.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // Per-request state: one product id list for each stored collection, and
                        // an insertion-ordered set that removes duplicate product ids shared by
                        // several collections before they are sent for refresh.
                        Map<String, List<String>> entityNameToProductIdMap = new HashMap<String, List<String>>();
                        Set<String> productIdsToRefreshEntitlement = new LinkedHashSet<String>();
                        // Argument 0 is an array of [type, name] pairs. Entries whose type is not
                        // collection (compared case-insensitively), and collections with no stored
                        // copy, are skipped and so do not appear in the response.
                        JSONArray entitiesPassedIn = args.getJSONArray(0);

                        for (int i = 0; i < entitiesPassedIn.length(); i++)
                        {
                            JSONArray entity = entitiesPassedIn.getJSONArray(i);
                            String entityType = entity.getString(0);
                            String entityName = entity.getString(1);

                            // Product ids are read from the latest stored collection of that name.
                            if (entityType.toLowerCase().equals("collection"))
                            {
                                Collection collection = _databaseUtils.getLatestCollectionByName(entityName);

                                if (collection != null)
                                {
                                    entityNameToProductIdMap.put(entityName, collection.getProductIds());
                                }
                            }
                        }

                        Map<String, Boolean> entityNameToEntitlementInfoMap;

                        // Online, the first pass records entitled and not-entitled collections and
                        // gathers the product ids of collections with no entitlement record,
                        // leaving those collections out. After a refresh, a second pass recomputes
                        // every collection. Offline, a single pass reports unknown collections as
                        // not entitled. Example: online, with A entitled and B unknown, the first
                        // pass yields {A: true} plus B's product ids; the second pass after the
                        // refresh yields entries for both A and B.
                        if (_networkUtils.isOnline())
                        {
                            entityNameToEntitlementInfoMap = checkForExistingEntitlements(entityNameToProductIdMap, productIdsToRefreshEntitlement);
                            if (!productIdsToRefreshEntitlement.isEmpty())
                            {
                                // The quota is checked only when a refresh is actually needed, so
                                // requests answered from existing entitlements never count toward
                                // it. When the quota is exceeded, the whole request fails with
                                // NETWORK_RATE_LIMIT_EXCEEDED rather than returning partial
                                // results.
                                if (isQuotaExceeded())
                                {
                                    callbackContext.error(NETWORK_RATE_LIMIT_EXCEEDED);
                                    return;
                                }
                                _entitlementService.refreshEntitlements(new ArrayList<String>(productIdsToRefreshEntitlement));
                                // Entities still without an entitlement after the refresh are reported as not entitled.
                                entityNameToEntitlementInfoMap = checkForExistingEntitlements(entityNameToProductIdMap, null);
                            }
                        }
                        else
                        {
                            entityNameToEntitlementInfoMap = checkForExistingEntitlements(entityNameToProductIdMap, null);
                        }

                        JSONArray parsedEntitlementInformation = entitlementInfoMapToJson(entityNameToEntitlementInfoMap);

                        callbackContext.success(parsedEntitlementInformation);
                    }
                    catch (JSONException e)
                    {
                        callbackContext.error(UNKNOWN_ERROR);
                    }
                    catch (IOException e)
                    {
                        // An IOException raised while handling the request is logged and reported
                        // as NETWORK_ERROR, while JSON problems become UNKNOWN_ERROR.
                        callbackContext.error(NETWORK_ERROR);
                        DpsLog.e(DpsLogCategory.PLUGIN_CONTEXT, e);
                    }
                }
            });

            return true;
        }
        else if (GET_CONTENT_LOCATION.equals(action))
        {
            JSONObject result = new JSONObject();

            // The defaults describe a single page: page 0 of 1, which an HtmlAssetView keeps
            // unchanged.
            int pageNumber = 0;
            int pageCount = 1;
            DpsAbstractWebView view = _dpsWebViewContext.getDpsAbstractWebView();

            if (view instanceof WebOverlayView)
            {
                WebOverlayView overlayView = (WebOverlayView)view;
                // The page count is the total number of tiles in the overlay's article, while the
                // page number is the lowest tile index among the tiles this overlay holds.
                // Example: overlay tiles with indexes 3, 1 and 2 give pageNumber 1; an empty tile
                // list leaves pageNumber at Integer.MAX_VALUE.
                pageCount = overlayView.getArticle().getTiles().size();

                List<Tile> overlayTiles = overlayView.getData().tiles;
                pageNumber = Integer.MAX_VALUE; // Looking for the lowest
                for (Tile t : overlayTiles)
                {
                    if (t.index < pageNumber)
                    {
                        pageNumber = t.index;
                    }
                }
            }
            else if (view instanceof HtmlAssetView)
            {
                pageNumber = 0;
            }
            else
            {
                callbackContext.error(WRONG_ENTITY_TYPE_ERROR); // Our view is neither a Web Overlay nor an Article
                return true;
            }

            result.put("pageNumber", pageNumber);
            result.put("totalPageCount", pageCount);

            callbackContext.success(result);

            return true;
        }

        return false;
    }

    /**
     * Maps each collection name to whether its product ids already have an entitlement. A null
     * productIdsToRefreshEntitlement selects the final mode, in which a collection with no
     * entitlement record is reported as false. A non-null set selects the collecting mode, in
     * which such a collection is left out of the result and its product ids are added to the set.
     * A record whose isEntitlement is false is reported as false in both modes.
     */
    private Map<String, Boolean> checkForExistingEntitlements(
            Map<String, List<String>> entityNameToProductIdMap,
            Set<String> productIdsToRefreshEntitlement)
    {
        Map<String, Boolean> resultEntityToIsEntitledMap = new HashMap<String, Boolean>();

        for(Map.Entry<String, List<String>> e : entityNameToProductIdMap.entrySet())
        {
            Entitlement entitlement;
            String collectionName = e.getKey();
            List<String> productIds = e.getValue();
            entitlement = _entitlementService.getExistingEntitlement(productIds);
            if (entitlement != null && entitlement.isEntitlement())
            {
                resultEntityToIsEntitledMap.put(collectionName, true);
            }
            else if (entitlement != null && !entitlement.isEntitlement())
            {
                resultEntityToIsEntitledMap.put(collectionName, false);
            }
            else if (productIdsToRefreshEntitlement != null)
            {
                for (String productId : productIds)
                {
                    productIdsToRefreshEntitlement.add(productId);
                }
            }
            else
            {
                resultEntityToIsEntitledMap.put(collectionName, false);
            }
        }

        return resultEntityToIsEntitledMap;
    }

    /**
     * Filtered collections are stored under a composite id: with versioned href H and visibility
     * hash V the id is "FilteredCollection::::H::::V". The same collection version under a
     * different visibility hash is therefore a separate record.
     */
    private FilteredCollection getFilteredCollection(String entityName, String entityVersion, String collectionVisibilityHash)
    {
        String versionedHref = _entityFactory.generateVersionedHref(entityName, entityVersion);

        String filteredCollectionId = "FilteredCollection::::" + versionedHref +
                "::::" + collectionVisibilityHash;

        FilteredCollection filteredCollection = _databaseUtils.getFilteredCollection(filteredCollectionId);

        return filteredCollection;
    }

    /**
     * Returns the named article, view or banner once it has usable content, or null otherwise.
     * Each branch starts from the stored copy or one from a getOrCreate call. When that copy is
     * not usable, or a refresh is forced, the branch waits for the unversioned reference's update
     * check before reading its latest value. Because of this blocking, the method is called only
     * from an executor task. Interruption and operation failures are logged and give null.
     */
    private ContentElement<?> getEntity(EntityType entityType, String entityName, boolean forceNetworkRetrieval)
    {
        try
        {
            // Computed once and used only to look up or create the unversioned reference within
            // each branch.
            String entityId = _entityFactory.generateEntityId(entityType, entityName);

            if (entityType == EntityType.ARTICLE)
            {
                Article article = _databaseUtils.getLatestArticleByName(entityName);
                if (article == null)
                {
                    article = _entityFactory.getOrCreateArticle(entityName);
                }

                // if we don't have a Version yet or it is forced we grab it from the content service.
                if (article.isShell() || forceNetworkRetrieval)
                {
                    // After the check completes, the reference's latest value replaces the local
                    // article; if that value is still a shell, the test below returns null.
                    UnversionedReference<Article> unversionedReference = _entityFactory.getOrCreateUnversionedReference(entityId, article);
                    unversionedReference.checkForUpdate().waitForCompletion();
                    article = unversionedReference.getLatest();
                    unversionedReference.update(false);
                }
                if (!article.isShell())
                {
                    return article;
                }
                return null;
            }
            else if (entityType == EntityType.VIEW)
            {
                // Without a stored collection of that name a filtered collection is created and referenced;
                // otherwise the existing unversioned reference is used.
                UnversionedReference<FilteredCollection> unversionedReference;
                if (_databaseUtils.getLatestCollectionByName(entityName) == null)
                {
                    FilteredCollection filteredCollection = _entityFactory.getOrCreateFilteredCollection(entityName);
                    unversionedReference = _entityFactory.getOrCreateUnversionedReference(entityId, filteredCollection);
                }
                else
                {
                    unversionedReference = _entityFactory.getOrCreateUnversionedReference(entityId, null);
                    // A stored collection without an unversioned reference is logged and answered
                    // with null.
                    if (unversionedReference == null)
                    {
                        DpsLog.wtf(DpsLogCategory.PLUGIN_CONTEXT, "Missing unversionedReference");
                        return null;
                    }
                }

                // For a view, the usability test is isShell on the reference's latest value. The
                // refresh path mirrors the article branch but returns the reference's latest value
                // directly instead of a local variable.
                if (forceNetworkRetrieval || unversionedReference.getLatest().isShell())
                {
                    unversionedReference.checkForUpdate().waitForCompletion();
                    unversionedReference.update(false);
                }

                if (!unversionedReference.getLatest().isShell())
                {
                    return unversionedReference.getLatest();
                }

                return null;
            }
            else if (entityType == EntityType.BANNER)
            {
                //We need to fetch the version and then retrieve the banner from the saved version that
                //comes back.
                Banner banner = _databaseUtils.getLatestBannerByName(entityName);
                if (banner == null)
                {
                    banner = _entityFactory.getOrCreateBanner(entityName);
                }

                // Banners use isFunctional instead of isShell as the usability test, both to
                // decide whether to refresh and to decide what to return.
                if (!banner.isFunctional() || forceNetworkRetrieval)
                {
                    UnversionedReference<Banner> unversionedReference = _entityFactory.getOrCreateUnversionedReference(entityId, banner);
                    unversionedReference.checkForUpdate().waitForCompletion();
                    banner = unversionedReference.getLatest();
                    unversionedReference.update(false);
                }
                if (banner.isFunctional())
                {
                    return banner;
                }
                return null;
            }
            else
            {
                // A type outside the three handled branches is logged and falls through to the
                // final null return.
                DpsLog.e(DpsLogCategory.PLUGIN_CONTEXT, "Failed to get Entity: %s of Entity type: %s", entityName, entityType);
            }
        }
        catch (InterruptedException e)
        {
            DpsLog.e(DpsLogCategory.PLUGIN_CONTEXT, e);
        }
        catch (OperationException e)
        {
            DpsLog.e(DpsLogCategory.PLUGIN_CONTEXT, e);
        }
        return null;
    }

    /**
     * Looks up an entity id among stored articles, then among collections, taking the row with the
     * latest published value from each, since the query sorts by published in descending order. An
     * id found in both tables resolves to the article. A database error is logged and gives null,
     * the same result as not found.
     */
    private ContentElement<?> getEntity(String entityId)
    {
        try
        {
            ContentElement<?> entity = Article.getDao().queryBuilder().orderBy("published", false).where().eq("entityId", entityId).queryForFirst();
            if (entity != null)
            {
                return entity;
            }
            entity = Collection.getDao().queryBuilder().orderBy("published", false).where().eq("entityId", entityId).queryForFirst();
            if (entity != null)
            {
                return entity;
            }
        }
        catch (SQLException e)
        {
            DpsLog.e(DpsLogCategory.PLUGIN_CONTEXT, e, "Failed to get Entity: %s", entityId);
        }
        return null;
    }

    /**
     * Returns the downloaded image file for an href at the requested size, or null if the href is
     * null or the download fails. Two delivery URLs are built against the entity's self href: one
     * for the requested size scaled by the device's image size percent, and one for the default
     * href. Both go to DpsGlideUrl together with the entity. Glide's downloadOnly future is
     * awaited with get, which blocks the calling thread until the file is ready or an error is
     * raised.
     */
    private File getImage(final DynamicSizedImageHref href, ContentElement<?> entity, int maxWidth, int maxHeight)
    {
        File imageFile = null;
        if (href != null)
        {
            try
            {
                // The sized href depends on the view dimensions and the device's image size
                // percentage, so the same entity can map to different URLs on different screens.
                final String dpsImageUrl =
                        _settingsService.createDeliveryUrl(entity.getSelfHref(), href.getHrefForSize(maxWidth, maxHeight, _deviceUtils.getImageSizePercent()));
                final String defaultExternalUrl = _settingsService.createDeliveryUrl(entity.getSelfHref(), href.getDefaultHref());

                FutureTarget<File> future =
                        Glide.with(MainApplication.getAppContext())
                                .load(new DpsGlideUrl(entity, dpsImageUrl, defaultExternalUrl))
                                .downloadOnly(maxWidth, maxHeight);

                // Every failure below is turned into a null return; callers then tell offline from
                // not-found only by checking connectivity afterward.
                imageFile = future.get();
            }
            catch (InterruptedException e)
            {
                // We will return null for error checking upstream
            }
            catch (ExecutionException e)
            {
                // We will return null for error checking upstream
            }
            catch (IOException e)
            {
                // We will return null for error checking upstream
            }
        }
        return imageFile;
    }

    /**
     * Returns null for a null entity, which GET_INFO relies on to omit a key. Every non-null
     * entity gets its id. Articles, collections and banners also get a type and matching metadata,
     * and articles additionally get a file URI for their root folder. An element of any other
     * class gets only the id. Article is tested before Collection, and a FilteredCollection takes
     * the collection branch.
     */
    private JSONObject entityToJSON(ContentElement<?> entity) throws JSONException
    {
        JSONObject result = null;
        if (entity != null)
        {
            result = new JSONObject();
            result.put("id", entity.getEntityId());
            if (entity instanceof Article)
            {
                result.put("type", "article");
                result.put("metadata", getArticleMetadata((Article)entity));
                result.put("rootPath", Uri.fromFile(((Article)entity).getRoot()).toString());
            }
            else if (entity instanceof Collection)
            {
                result.put("type", "collection");
                result.put("metadata", getCollectionMetadata((Collection)entity));
            }
            else if (entity instanceof Banner)
            {
                result.put("type", "banner");
                result.put("metadata", getBannerMetadata((Banner)entity));
            }
        }
        return result;
    }

    /**
     * Serializes only the leading chunk of the list. hasNextPage is true when that chunk has a
     * next page, and entities holds each element converted through parse into entity JSON. The
     * leading chunk must be non-null.
     */
    private JSONObject collectionChunksToJSON(IChunkList chunkList) throws JSONException
    {
        JSONObject result = null;
        if (chunkList != null)
        {
            result = new JSONObject();
            result.put("hasNextPage", chunkList.getLeadingChunk().getNextPage() != null);
            LinkedList<CollectionElement> items = chunkList.getLeadingChunk().getElements();
            result.put("entities", parse(items));
        }
        return result;
    }

    /**
     * Adds collection-specific keys to the shared ones. Some JavaScript names differ from the
     * getters: allowDownload comes from isPinnable and lateralNavigation from
     * isHorizontalNavigationEnabled. visibilityHash appears only for filtered collections.
     */
    private JSONObject getCollectionMetadata(Collection collection) throws JSONException
    {
        JSONObject result = null;
        if (collection != null)
        {
            result = new JSONObject();
            addContentElementMetadata(result, collection);
            result.put("isIssue", collection.isIssue());
            result.put("allowDownload", collection.isPinnable());
            result.put("openTo", parse(collection.getOpenTo()));
            result.put("readingPosition", parse(collection.getReadingPosition()));
            result.put("lateralNavigation", collection.isHorizontalNavigationEnabled());
            result.put("productIds", parse(collection.getProductIds()));
            if (collection instanceof FilteredCollection)
            {
                result.put("visibilityHash", ((FilteredCollection)collection).getFilteredCollectionData().getVisibilityHash());
            }
        }
        return result;
    }

    /**
     * Getter values go through parse, so a missing author, text or ad field appears as an explicit
     * JSON null instead of removing the key.
     */
    private JSONObject getArticleMetadata(Article article) throws JSONException
    {
        JSONObject result = null;
        if (article != null)
        {
            result = new JSONObject();
            addContentElementMetadata(result, article);
            result.put("author", parse(article.getAuthor()));
            result.put("authorUrl", parse(article.getAuthorUrl()));
            result.put("articleText", parse(article.getArticleText()));
            result.put("accessState", parse(article.getAccessState()));
            result.put("hideFromBrowsePage", article.hideFromBrowsePage());
            result.put("isAd", article.isAd());
            result.put("adType", parse(article.getAdType()));
            result.put("adCategory", parse(article.getAdCategory()));
            result.put("advertiser", parse(article.getAdvertiser()));
        }
        return result;
    }

    private JSONObject getBannerMetadata(Banner banner) throws JSONException
    {
        JSONObject result = null;
        if (banner != null)
        {
            result = new JSONObject();
            addContentElementMetadata(result, banner);
            result.put("tapAction", parse(banner.getTapAction()));
        }
        return result;
    }

    /**
     * Shared keys for every entity type. Dates go through dateToJson and all other values through
     * parse, so each of the sixteen keys is present even when its value is null.
     */
    private void addContentElementMetadata(JSONObject result, ContentElement<?> entity) throws JSONException
    {
        result.put("department", parse(entity.getDepartment()));
        result.put("importance", parse(entity.getImportance()));
        result.put("keywords", parse(entity.getKeywords()));
        result.put("title", parse(entity.getTitle()));
        result.put("shortTitle", parse(entity.getShortTitle()));
        result.put("shortAbstract", parse(entity.getShortAbstract()));
        result.put("availabilityDate", dateToJson(entity.getAvailabilityDate()));
        result.put("socialShareUrl", parse(entity.getSocialSharingUrl()));
        result.put("category", parse(entity.getCategory()));
        result.put("abstract", parse(entity.getAbstract()));
        result.put("published", dateToJson(entity.getPublished()));
        result.put("modified", dateToJson(entity.getModified()));
        result.put("created", dateToJson(entity.getCreated()));
        result.put("version", parse(entity.getVersion()));
        result.put("entityName", parse(entity.getName()));
        result.put("url", parse(entity.getUrl()));
    }

    /**
     * A non-null date is returned unchanged for JSONObject to store; null becomes JSONObject.NULL.
     */
    private Object dateToJson(Date date) throws JSONException
    {
        return parse(date);
    }

    /**
     * Produces one object per map entry with entityName and isEntitled. The order follows HashMap
     * iteration, so it need not match the order of the entities in the request.
     */
    private JSONArray entitlementInfoMapToJson(Map<String, Boolean> entityNameToEntitlementInfoMap) throws JSONException
    {
        JSONArray entitlementInfoArray = new JSONArray();
        for(Map.Entry<String, Boolean> e : entityNameToEntitlementInfoMap.entrySet())
        {
            JSONObject entitlementInfo = new JSONObject();
            entitlementInfo.put("entityName", e.getKey());
            entitlementInfo.put("isEntitled", e.getValue().booleanValue());
            entitlementInfoArray.put(entitlementInfo);
        }

        return entitlementInfoArray;
    }

    /**
     * Converts a value for JSONObject.put. Null becomes JSONObject.NULL so the key is kept; an
     * enum becomes its toString; a list becomes a JSONArray with each item converted recursively;
     * a collection element becomes the entity JSON of its content element. Anything else is
     * returned unchanged. Example: a list holding an enum constant and null becomes a two-element
     * JSONArray of the constant's string and JSON null.
     */
    private Object parse(Object object) throws JSONException
    {
        Object result = object;
        if (object == null)
        {
            result = JSONObject.NULL;
        }
        else if (object instanceof Enum)
        {
            result = object.toString();
        }
        else if (object instanceof List)
        {
            JSONArray array = new JSONArray();
            result = array;
            for (Object item : (List<?>)object)
            {
                array.put(parse(item));
            }
        }
        else if (object instanceof CollectionElement)
        {
            result = entityToJSON(((CollectionElement)object).getContentElement());
        }
        return result;
    }

    /**
     * Sliding-window limiter. Returns true without recording anything when 25 refreshes already
     * fall within the last 60000 ms; otherwise it records the current time and returns false. The
     * first call only creates the ring before recording.
     */
    private boolean isQuotaExceeded()
    {
        Date date = new Date();
        long currentTime = date.getTime();
        if(_timestampStorage == null)
        {
            _timestampStorage = new CircularArray<Long>();
        }
        else if(_timestampStorage.size() >= QUOTA_COUNT)
        {
            // Because new times are added at the front, the back holds the oldest of the last 25
            // recorded times. Example: with 25 calls recorded between t=0 and t=10 s, a call at
            // t=30 s sees 30000 - 0 < 60000 and is refused. A call at t=61 s sees 61000 ≥ 60000,
            // so the t=0 entry is dropped and the new call is recorded.
            long timestamp = _timestampStorage.getLast();
            if((currentTime - timestamp) < QUOTA_MS)
            {
                return true;
            }
            _timestampStorage.popLast();
        }

        // Only allowed calls are recorded, so refused attempts do not extend the window.
        _timestampStorage.addFirst(currentTime);

        return false;
    }
}
