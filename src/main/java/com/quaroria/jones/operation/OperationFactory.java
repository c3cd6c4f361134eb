/*
 * Creates the background operations the app runs and hands each back ready to use: sign-in and
 * sign-out, manifest and article download and parse, refresh and update checks, purging,
 * entitlements, offers and purchases, shared-resource downloads and collection pinning. Nearly
 * every create method follows the same four steps: it constructs the operation, often passing
 * services from this factory's own fields; injects it through the application ObjectGraph; calls
 * postConstruct; then sets its owner. The factory is a singleton whose fields are filled by its
 * injection adapter, so all the operations it creates share the same download manager, executor,
 * readers and settings. List types that build their own child operations receive this factory.
 */
package com.quaroria.jones.operation;

import com.quaroria.jones.analytics.CollectionEvents;
import com.quaroria.jones.analytics.SearchEvents;
import com.quaroria.jones.articlemodel.parser.ArticleManifestXmlReader;
import com.quaroria.jones.articlemodel.parser.ArticleXmlReader;
import com.quaroria.jones.articlemodel.parser.FolioXmlReader;
import com.quaroria.jones.articlemodel.parser.ManifestJsonReader;
import com.quaroria.jones.auth.AuthenticationModel;
import com.quaroria.jones.collectionview.controller.ArticleViewUtils;
import com.quaroria.jones.collectionview.controller.LoadAtTarget;
import com.quaroria.jones.configuration.SettingsService;
import com.quaroria.jones.downloadmanager.DpsDownloadManager;
import com.quaroria.jones.model.Article;
import com.quaroria.jones.model.Card;
import com.quaroria.jones.model.Collection;
import com.quaroria.jones.model.ContentElement;
import com.quaroria.jones.model.Entity;
import com.quaroria.jones.model.FilteredCollection;
import com.quaroria.jones.model.Layout;
import com.quaroria.jones.model.Publication;
import com.quaroria.jones.model.Purgeable;
import com.quaroria.jones.model.SharedResource;
import com.quaroria.jones.model.joins.ArticleSharedResource;
import com.quaroria.jones.model.joins.CollectionElement;
import com.quaroria.jones.model.joins.UnversionedReference;
import com.quaroria.jones.operation.article.ArticleDownloadAndParseOperation;
import com.quaroria.jones.operation.article.ArticleDownloadAndParseOperationBucket;
import com.quaroria.jones.operation.article.ArticleDownloadAndParseOperationList;
import com.quaroria.jones.operation.article.ArticleSharedResourcesDownloadOperationList;
import com.quaroria.jones.operation.article.ArticleUpdateAndDownloadOperationList;
import com.quaroria.jones.operation.article.ArticleUpdateOperationList;
import com.quaroria.jones.operation.article.ManifestJsonDownloadOperation;
import com.quaroria.jones.operation.article.ManifestJsonParseOperation;
import com.quaroria.jones.operation.article.ManifestXmlDownloadOperation;
import com.quaroria.jones.operation.article.ManifestXmlParseOperation;
import com.quaroria.jones.operation.article.RefreshProductIdsOperation;
import com.quaroria.jones.operation.article.SetArticleSharedResourcesOperation;
import com.quaroria.jones.operation.article.SharedResourceDownloadOperation;
import com.quaroria.jones.operation.article.SharedResourceDownloadOperationList;
import com.quaroria.jones.operation.article.SharedResourceJsonDownloadOperation;
import com.quaroria.jones.operation.article.SharedResourceJsonParseOperation;
import com.quaroria.jones.operation.article.SharedResourcesDownloadOperationBucket;
import com.quaroria.jones.operation.collection.CollectionElementsDownloadOperationBucket;
import com.quaroria.jones.operation.collection.CollectionLoadElementsOperation;
import com.quaroria.jones.operation.collection.CollectionLoadMoreElementsOperation;
import com.quaroria.jones.operation.pinning.ClearPinFlagsOperation;
import com.quaroria.jones.operation.pinning.PinCollectionArticlesOperation;
import com.quaroria.jones.operation.pinning.PinCollectionBrowsePageOperation;
import com.quaroria.jones.operation.pinning.PinCollectionOperationList;
import com.quaroria.jones.operation.pinning.PinCollectionPagedChunksOperation;
import com.quaroria.jones.operation.pinning.SetPinInProgressOperation;
import com.quaroria.jones.operation.pinning.SetPinnedOperation;
import com.quaroria.jones.operation.pinning.SetPinnedWithErrorOperation;
import com.quaroria.jones.operation.pinning.UnpinCollectionOperation;
import com.quaroria.jones.operation.prefetch.PrefetchCardOperationList;
import com.quaroria.jones.operation.purge.AbstractPurgeOperation;
import com.quaroria.jones.operation.purge.ArticlePurgeOperation;
import com.quaroria.jones.operation.purge.CollectionPurgeOperation;
import com.quaroria.jones.operation.purge.SharedResourcePurgeOperation;
import com.quaroria.jones.operation.purge.UpdateAccessedTimeOperation;
import com.quaroria.jones.operation.refresh.CollectionRefreshOperation;
import com.quaroria.jones.operation.refresh.EntityRefreshOperation;
import com.quaroria.jones.operation.refresh.LayoutRefreshOperation;
import com.quaroria.jones.operation.refresh.SearchRefreshOperation;
import com.quaroria.jones.operation.update.CollectionUpdateCheckOperation;
import com.quaroria.jones.operation.update.CollectionVisibilityCheckOperation;
import com.quaroria.jones.operation.update.EntityUpdateCheckOperation;
import com.quaroria.jones.operation.update.PublicationUpdateCheckOperation;
import com.quaroria.jones.signal.SignalFactory;
import com.quaroria.jones.signal.collection.ISignalingPagedChunk;
import com.quaroria.jones.utils.DatabaseUtils;
import com.quaroria.jones.utils.DeviceUtils;
import com.quaroria.jones.utils.DownloadAndParseArticlesJsonOperation;
import com.quaroria.jones.utils.DpsActivity;
import com.quaroria.jones.utils.FileUtils;
import com.quaroria.jones.utils.concurrent.BackgroundExecutor;
import com.quaroria.jones.utils.concurrent.ThreadUtils;
import com.quaroria.jones.utils.factories.StreamFactory;

import dagger.ObjectGraph;

import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class OperationFactory {
    /**
     * These fields are filled by the injection adapter after construction. Every create method
     * uses _applicationGraph, so an instance made with new and never injected throws a
     * NullPointerException on the first create call.
     */
    @Inject ObjectGraph _applicationGraph;
    @Inject DpsDownloadManager _downloadManager;
    @Inject ThreadUtils _threadUtils;
    @Inject FileUtils _fileUtils;
    @Inject DeviceUtils _deviceUtils;
    @Inject StreamFactory _streamFactory;
    @Inject ArticleXmlReader _articleXmlReader;
    @Inject FolioXmlReader _folioXmlReader;
    @Inject ArticleManifestXmlReader _manifestXmlReader;
    @Inject ManifestJsonReader _manifestJsonReader;
    @Inject BackgroundExecutor _executor;
    @Inject SettingsService _settingsService;
    @Inject DatabaseUtils _databaseUtils;
    @Inject ArticleViewUtils _articleViewUtils;
    @Inject SignalFactory _signalFactory;
    @Inject SearchEvents _searchEvents;
    @Inject CollectionEvents _collectionEvents;

    /**
     * Empty on purpose, so the adapter can build the instance first and fill the fields
     * afterwards.
     */
    @Inject public OperationFactory() {}

    /**
     * Injection comes before postConstruct, so the operation's injected fields are already set
     * when postConstruct runs. The owner is the authentication model, not the credentials;
     * username and password are only handed to the constructor.
     */
    public SignInOperation createSignIn(AuthenticationModel authModel, String username, String password) {
        SignInOperation operation = new SignInOperation(username, password);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(authModel);
        return operation;
    }

    /**
     * Same steps as sign-in, with no arguments for the operation itself; only the authentication
     * model is recorded as owner.
     */
    public SignOutOperation createSignOut(AuthenticationModel authModel) {
        SignOutOperation operation = new SignOutOperation();
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(authModel);
        return operation;
    }

    /**
     * The parse and download operations get their readers, stream factory and other services as
     * constructor arguments from this factory. They still go through the graph, so any fields they
     * mark for injection are set as well.
     */
    public ManifestXmlParseOperation createManifestXmlParse(Article article) {
        ManifestXmlParseOperation operation = new ManifestXmlParseOperation(article, _fileUtils, _databaseUtils, _streamFactory, _manifestXmlReader);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(article, true);
        return operation;
    }

    /**
     * IOException is not caught here. If building or preparing the operation fails, the exception
     * reaches the caller and no operation is returned.
     */
    public ManifestXmlDownloadOperation createManifestXmlDownload(Article article, Collection collection) throws IOException {
        ManifestXmlDownloadOperation operation = new ManifestXmlDownloadOperation(article, collection, _downloadManager, _threadUtils, _settingsService);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(article, true);
        return operation;
    }

    /**
     * Ten collaborators come from this factory, including both XML readers and the article view
     * utilities. The progress listener is passed through unchanged.
     */
    public ArticleDownloadAndParseOperation createArticleDownloadAndParse(Article article, FileListDownloadOperation.DownloadTaskProgressListener listener) throws IOException {
        ArticleDownloadAndParseOperation operation = new ArticleDownloadAndParseOperation(article, listener, _downloadManager, _threadUtils, _settingsService, _fileUtils, _streamFactory, _articleXmlReader, _folioXmlReader, _articleViewUtils);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(article, true);
        return operation;
    }

    /**
     * Here setOwner gets a second argument of true, as in most single operations. The list and
     * bucket builders call the one-argument form. The flag is passed as is and the factory does
     * nothing else with it.
     */
    public EntityRefreshOperation createEntityRefreshOperation(Entity<?> entity) {
        EntityRefreshOperation operation = new EntityRefreshOperation(entity);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(entity, true);
        return operation;
    }

    public CollectionRefreshOperation createCollectionRefreshOperation(Collection collection) {
        CollectionRefreshOperation operation = new CollectionRefreshOperation(collection);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(collection, true);
        return operation;
    }

    /**
     * Unlike the other refresh operations, the search refresh receives the search and collection
     * analytics event sources directly from this factory.
     */
    public SearchRefreshOperation createSearchRefreshOperation(Collection collection) {
        SearchRefreshOperation operation = new SearchRefreshOperation(collection, _searchEvents, _collectionEvents);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(collection, true);
        return operation;
    }

    public LayoutRefreshOperation createLayoutRefreshOperation(Layout layout) {
        LayoutRefreshOperation operation = new LayoutRefreshOperation(layout);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(layout, true);
        return operation;
    }

    /**
     * The owner is the unversioned reference passed in, so the check is tied to the reference
     * rather than to a loaded entity.
     */
    public EntityUpdateCheckOperation createEntityUpdateCheckOperation(UnversionedReference<?> entity) {
        EntityUpdateCheckOperation operation = new EntityUpdateCheckOperation(entity);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(entity, true);
        return operation;
    }

    public PublicationUpdateCheckOperation createPublicationUpdateCheckOperation(UnversionedReference<Publication> publication) {
        PublicationUpdateCheckOperation operation = new PublicationUpdateCheckOperation(publication);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(publication, true);
        return operation;
    }

    /**
     * Both flags go to the operation unchanged; the factory does not branch on them.
     */
    public CollectionUpdateCheckOperation createCollectionUpdateCheckOperation(UnversionedReference<FilteredCollection> collection, boolean isTopLevel, boolean checkCollectionVisibility) {
        CollectionUpdateCheckOperation operation = new CollectionUpdateCheckOperation(collection, isTopLevel, checkCollectionVisibility);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(collection, true);
        return operation;
    }

    public CollectionVisibilityCheckOperation createCollectionVisibilityCheckOperation(UnversionedReference<FilteredCollection> collection) {
        CollectionVisibilityCheckOperation operation = new CollectionVisibilityCheckOperation(collection);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(collection, true);
        return operation;
    }

    /**
     * The paged chunk reference is both the input and the owner, so the operation is tied to that
     * chunk and not to a collection.
     */
    public CollectionLoadMoreElementsOperation createCollectionLoadMoreElementsOperation(ISignalingPagedChunk pagedChunkRef, ISignalingPagedChunk.LoadMoreOption loadMoreOption) {
        CollectionLoadMoreElementsOperation operation = new CollectionLoadMoreElementsOperation(pagedChunkRef, loadMoreOption);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(pagedChunkRef, true);
        return operation;
    }

    /**
     * The load target is handed over unchanged. The collection is both the input and the owner.
     */
    public CollectionLoadElementsOperation createCollectionLoadElementsOperation(Collection collection, LoadAtTarget loadAtTarget) {
        CollectionLoadElementsOperation operation = new CollectionLoadElementsOperation(collection, loadAtTarget);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(collection, true);
        return operation;
    }

    /**
     * The collection and element are inputs only; the article alone becomes the owner, through the
     * one-argument setOwner.
     */
    public OperationList createArticleUpdateAndDownloadOperationList(Collection collection, CollectionElement element, Article article, boolean prefetch) {
        ArticleUpdateAndDownloadOperationList operationList = new ArticleUpdateAndDownloadOperationList(collection, element, article, prefetch);
        _applicationGraph.inject(operationList);
        operationList.postConstruct();
        operationList.setOwner(article);
        return operationList;
    }

    public OperationList createArticleUpdateOperationList(Article article, Collection collection) {
        ArticleUpdateOperationList articleUpdateOperationList = new ArticleUpdateOperationList(article, collection);
        _applicationGraph.inject(articleUpdateOperationList);
        articleUpdateOperationList.postConstruct();
        articleUpdateOperationList.setOwner(article);
        return articleUpdateOperationList;
    }

    /**
     * The bucket's constructor takes the collection element before the article, the reverse of
     * this method's parameter order. Keep that order when editing either signature.
     */
    public OperationBucket createArticleDownloadAndParseOperationBucket(Article article, CollectionElement collectionElement, boolean prefetch) {
        ArticleDownloadAndParseOperationBucket bucket = new ArticleDownloadAndParseOperationBucket(collectionElement, article, prefetch);
        _applicationGraph.inject(bucket);
        bucket.postConstruct();
        bucket.setOwner(article);
        return bucket;
    }

    /**
     * Passes this factory to the list so it can create its child operations with the same
     * injection and owner steps used here.
     */
    public OperationList createArticleDownloadAndParseOperationList(Article article, CollectionElement element, FileListDownloadOperation.DownloadTaskProgressListener listener, boolean prefetch) {
        ArticleDownloadAndParseOperationList operationList = new ArticleDownloadAndParseOperationList(article, element, listener, prefetch, this);
        _applicationGraph.inject(operationList);
        operationList.postConstruct();
        operationList.setOwner(article);
        return operationList;
    }

    /**
     * Picks the purge operation from the runtime type, checked in order Article, SharedResource,
     * Collection. For example, a SharedResource produces a SharedResourcePurgeOperation. A
     * Collection is cast to FilteredCollection, so it must be one. Any other type throws
     * IllegalArgumentException naming the simple class name. A null purgeable matches no branch
     * and then throws NullPointerException from getClass.
     */
    public AbstractPurgeOperation createPurgeOperation(Purgeable purgeable) {
        AbstractPurgeOperation operation;
        if (purgeable instanceof Article) {
            operation = new ArticlePurgeOperation((Article) purgeable);
        } else if (purgeable instanceof SharedResource) {
            operation = new SharedResourcePurgeOperation((SharedResource) purgeable);
        } else if (purgeable instanceof Collection) {
            operation = new CollectionPurgeOperation((FilteredCollection) purgeable);
        } else {
            throw new IllegalArgumentException("Unhandled purgeable type " + purgeable.getClass().getSimpleName());
        }
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(purgeable, true);
        return operation;
    }

    /**
     * Unlike createPurgeOperation, the type of the purgeable is not checked, and the accessed time
     * is passed through unchanged.
     */
    public UpdateAccessedTimeOperation createUpdateAccessedTimeOperation(Purgeable purgeable, long accessedTime) {
        UpdateAccessedTimeOperation operation = new UpdateAccessedTimeOperation(purgeable, accessedTime);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(purgeable, true);
        return operation;
    }

    /**
     * Entitlement refresh uses setOwner with true, while offers refresh below uses the
     * one-argument form, even though both take the same content element.
     */
    public RefreshEntitlementsOperation createRefreshEntitlementsOperation(ContentElement<?> contentElement) {
        RefreshEntitlementsOperation operation = new RefreshEntitlementsOperation(contentElement);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(contentElement, true);
        return operation;
    }

    public RefreshOffersOperation createRefreshOffersOperation(ContentElement<?> contentElement) {
        RefreshOffersOperation operation = new RefreshOffersOperation(contentElement);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(contentElement);
        return operation;
    }

    /**
     * The product id and activity go straight to the operation; the content element is the owner.
     */
    public PurchaseOperation createPurchaseOperation(ContentElement<?> contentElement, String productId, DpsActivity dpsActivity) {
        PurchaseOperation operation = new PurchaseOperation(contentElement, productId, dpsActivity);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(contentElement, true);
        return operation;
    }

    public RefreshProductIdsOperation createRefreshProductIdsOperation(Article article) {
        RefreshProductIdsOperation operation = new RefreshProductIdsOperation(article);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(article, true);
        return operation;
    }

    public OperationList createArticleSharedResourcesDownloadOperationList(Article article, CollectionElement collectionElement, FileListDownloadOperation.DownloadTaskProgressListener progressListener, boolean prefetch) {
        ArticleSharedResourcesDownloadOperationList operationList = new ArticleSharedResourcesDownloadOperationList(article, collectionElement, progressListener, prefetch);
        _applicationGraph.inject(operationList);
        operationList.postConstruct();
        operationList.setOwner(article);
        return operationList;
    }

    /**
     * Same inputs as the XML manifest download, but the owner is set with the one-argument form.
     */
    public ManifestJsonDownloadOperation createManifestJsonDownloadOperation(Article article, Collection collection) throws IOException {
        ManifestJsonDownloadOperation operation = new ManifestJsonDownloadOperation(article, collection, _downloadManager, _threadUtils, _settingsService);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(article);
        return operation;
    }

    /**
     * Shares the manifest JSON reader with the shared-resource JSON parse, and it gets no database
     * utilities, unlike the XML parse.
     */
    public ManifestJsonParseOperation createManifestJsonParseOperation(Article article) {
        ManifestJsonParseOperation operation = new ManifestJsonParseOperation(article, _fileUtils, _streamFactory, _manifestJsonReader);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(article);
        return operation;
    }

    public SharedResourcesDownloadOperationBucket createSharedResourcesDownloadOperationBucket(Collection collection, Article article, FileListDownloadOperation.DownloadTaskProgressListener progressListener) {
        SharedResourcesDownloadOperationBucket operationBucket = new SharedResourcesDownloadOperationBucket(collection, article, progressListener);
        _applicationGraph.inject(operationBucket);
        operationBucket.postConstruct();
        operationBucket.setOwner(article);
        return operationBucket;
    }

    /**
     * The owner is the article–resource join record, not the article or the resource on its own.
     */
    public SharedResourceDownloadOperationList createSharedResourceDownloadOperationList(Collection collection, ArticleSharedResource articleSharedResource, FileListDownloadOperation.DownloadTaskProgressListener progressListener) {
        SharedResourceDownloadOperationList operationList = new SharedResourceDownloadOperationList(collection, articleSharedResource, progressListener);
        _applicationGraph.inject(operationList);
        operationList.postConstruct();
        operationList.setOwner(articleSharedResource);
        return operationList;
    }

    /**
     * Unlike the manifest downloads, this one also receives the background executor.
     */
    public SharedResourceJsonDownloadOperation createSharedResourceJsonDownloadOperation(Collection collection, Article article, SharedResource sharedResource) throws IOException {
        SharedResourceJsonDownloadOperation operation = new SharedResourceJsonDownloadOperation(collection, article, sharedResource, _downloadManager,
                _threadUtils, _executor, _settingsService);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(sharedResource, true);
        return operation;
    }

    public SharedResourceJsonParseOperation createSharedResourceJsonParseOperation(SharedResource sharedResource) {
        SharedResourceJsonParseOperation operation = new SharedResourceJsonParseOperation(sharedResource, _fileUtils, _streamFactory, _manifestJsonReader);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(sharedResource, true);
        return operation;
    }

    /**
     * The sharedResource is both the input and the owner. The listener is passed through for
     * progress reporting.
     */
    public SharedResourceDownloadOperation createSharedResourceDownloadOperation(SharedResource sharedResource, FileListDownloadOperation.DownloadTaskProgressListener progressListener) throws IOException {
        SharedResourceDownloadOperation operation = new SharedResourceDownloadOperation(sharedResource, progressListener, _downloadManager, _executor, _threadUtils, _settingsService);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(sharedResource, true);
        return operation;
    }

    public SetArticleSharedResourcesOperation createSetArticleSharedResourcesOperation(Article article) {
        SetArticleSharedResourcesOperation operation = new SetArticleSharedResourcesOperation(article);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(article, true);
        return operation;
    }

    /**
     * Of all the operations here, only this one receives the device utilities, alongside the
     * download services and executor.
     */
    public PinCollectionBrowsePageOperation createPinCollectionBrowsePageOperation(FilteredCollection collection, FileListDownloadOperation.DownloadTaskProgressListener progressListener) throws IOException {
        PinCollectionBrowsePageOperation operation = new PinCollectionBrowsePageOperation(collection, progressListener, _downloadManager, _executor, _threadUtils, _settingsService, _deviceUtils);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(collection, true);
        return operation;
    }

    /**
     * The collection becomes the owner, while the collection element is an input only.
     */
    public PinCollectionOperationList createPinCollectionOperationList(CollectionElement collectionElement, FilteredCollection collection) {
        PinCollectionOperationList operationList = new PinCollectionOperationList(collectionElement, collection);
        _applicationGraph.inject(operationList);
        operationList.postConstruct();
        operationList.setOwner(collection);
        return operationList;
    }

    /**
     * The pin-state operations each take only the filtered collection and are owned by it, with
     * the true flag.
     */
    public SetPinInProgressOperation createSetCollectionPinInProgressOperation(FilteredCollection collection) {
        SetPinInProgressOperation operation = new SetPinInProgressOperation(collection);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(collection, true);
        return operation;
    }

    public SetPinnedOperation createSetCollectionPinnedOperation(FilteredCollection collection) {
        SetPinnedOperation operation = new SetPinnedOperation(collection);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(collection, true);
        return operation;
    }

    public SetPinnedWithErrorOperation createSetCollectionPinnedWithErrorOperation(FilteredCollection collection) {
        SetPinnedWithErrorOperation operation = new SetPinnedWithErrorOperation(collection);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(collection, true);
        return operation;
    }

    public ClearPinFlagsOperation createClearPinFlagsOperation(FilteredCollection collection) {
        ClearPinFlagsOperation operation = new ClearPinFlagsOperation(collection);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(collection, true);
        return operation;
    }

    /**
     * Receives the signal factory in its constructor, in addition to being injected through the
     * graph.
     */
    public PinCollectionArticlesOperation createPinCollectionArticlesOperation(CollectionElement collectionElement, FilteredCollection collection) {
        PinCollectionArticlesOperation operation = new PinCollectionArticlesOperation(collectionElement, collection, _signalFactory);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(collection, true);
        return operation;
    }

    public PinCollectionPagedChunksOperation createPinCollectionPagedChunksOperation(FilteredCollection collection) {
        PinCollectionPagedChunksOperation operation = new PinCollectionPagedChunksOperation(collection);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(collection, true);
        return operation;
    }

    public UnpinCollectionOperation createUnpinCollectionOperation(FilteredCollection collection) {
        UnpinCollectionOperation operation = new UnpinCollectionOperation(collection);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(collection, true);
        return operation;
    }

    /**
     * Owned by the collection with the one-argument setOwner. The element is an input only.
     */
    public OperationBucket createCollectionElementsDownloadOperationBucket(CollectionElement collectionElement, FilteredCollection collection) {
        CollectionElementsDownloadOperationBucket elementsDownloadOperationBucket =  new CollectionElementsDownloadOperationBucket(collectionElement, collection);
        _applicationGraph.inject(elementsDownloadOperationBucket);
        elementsDownloadOperationBucket.postConstruct();
        elementsDownloadOperationBucket.setOwner(collection);
        return elementsDownloadOperationBucket;
    }

    /**
     * The owner is the card's content element, not the card. A null card throws before anything is
     * built. This factory is passed in so the list can create its prefetch operations.
     */
    public OperationList createPrefetchCardOperationsList(Card card) {
        PrefetchCardOperationList cardOperationList =  new PrefetchCardOperationList(card, this);
        _applicationGraph.inject(cardOperationList);
        cardOperationList.postConstruct();
        cardOperationList.setOwner(card.getContentElement());
        return cardOperationList;
    }

    /**
     * Only injection happens here: postConstruct is not called and no owner is set, so the caller
     * gets the operation in that state.
     */
    public DownloadAndParseArticlesJsonOperation createDownloadAndParseArticlesJsonOperation() {
        DownloadAndParseArticlesJsonOperation operation = new DownloadAndParseArticlesJsonOperation();
        _applicationGraph.inject(operation);
        return operation;
    }
}
