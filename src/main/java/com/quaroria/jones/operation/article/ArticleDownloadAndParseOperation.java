/*
 * Downloads an article's manifest resources through the download manager and parses its article
 * and overlays XML on a background executor. startDownloads queues the overlays and article XML
 * files first, except for Jupiter html articles, and then the remaining resources in priority
 * order. Each time one of those two XML tasks succeeds, onDownloadTaskSuccess tries to start the
 * parse, which is scheduled once, when both tasks have succeeded or were never created. The parse
 * runnable records any exception and counts down a latch. After the base download work, doWork
 * waits on that latch and either fails the operation or applies the parsed descriptor to the
 * article.
 */
package com.quaroria.jones.operation.article;

import com.quaroria.jones.articlemodel.Asset;
import com.quaroria.jones.articlemodel.AudioOverlay;
import com.quaroria.jones.articlemodel.ButtonOverlay;
import com.quaroria.jones.articlemodel.HyperlinkOverlay;
import com.quaroria.jones.articlemodel.ImageOverlay;
import com.quaroria.jones.articlemodel.ImagePanOverlay;
import com.quaroria.jones.articlemodel.ImageSequenceOverlay;
import com.quaroria.jones.articlemodel.MultiStateOverlay;
import com.quaroria.jones.articlemodel.Overlay;
import com.quaroria.jones.articlemodel.ScrollableFrameOverlay;
import com.quaroria.jones.articlemodel.VideoOverlay;
import com.quaroria.jones.articlemodel.parser.ArticleReaderException;
import com.quaroria.jones.articlemodel.parser.ArticleXmlReader;
import com.quaroria.jones.articlemodel.parser.FolioXmlReader;
import com.quaroria.jones.collectionview.controller.ArticleViewUtils;
import com.quaroria.jones.configuration.SettingsService;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.downloadmanager.DpsDownloadManager;
import com.quaroria.jones.downloadmanager.DpsDownloadTask;
import com.quaroria.jones.downloadmanager.DpsDownloadTaskStatus;
import com.quaroria.jones.logging.LoggingService;
import com.quaroria.jones.model.Article;
import com.quaroria.jones.model.Tile;
import com.quaroria.jones.model.vo.ArticleDescriptor;
import com.quaroria.jones.model.vo.ArticleManifestDescriptor;
import com.quaroria.jones.model.vo.Resource;
import com.quaroria.jones.operation.FileListDownloadOperation;
import com.quaroria.jones.operation.OperationState;
import com.quaroria.jones.utils.FileUtils;
import com.quaroria.jones.utils.concurrent.BackgroundExecutor;
import com.quaroria.jones.utils.concurrent.ThreadUtils;
import com.quaroria.jones.utils.factories.StreamFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.CountDownLatch;

import javax.inject.Inject;

/**
 * ArticleDownloadAndParse
 * <p/>
 * This operation downloads and parses an article.
 * It is responsible for the following:
 * 1. Create and submit tasks to download the article xml files to the download manager.
 * 2. Parse the article xml when those tasks complete.
 * 3. Create and submit tasks for the remaining resources of the article manifest.
 */
public class ArticleDownloadAndParseOperation extends AbstractArticleDownloadOperation {
    // Injections
    @Inject
    BackgroundExecutor _executor;

    private final FileUtils _fileUtils;
    private final StreamFactory _streamFactory;
    private final ArticleXmlReader _articleXmlReader;
    private final FolioXmlReader _folioXmlReader;
    /**
     * Computed once in the constructor; startDownloads uses it to decide whether the XML files get
     * their own early download tasks.
     */
    private final boolean _isJupiterHtmlArticle;
    private final String _articleId;
    /**
     * Working copy of the manifest resources. The Jupiter parse removes every source referenced by
     * tiles and overlays, and what remains becomes manifest.sharedResources.
     */
    private final HashMap<String, Resource> _resources = new HashMap<String, Resource>();

    /**
     * Null when no article XML task was created. onDownloadTaskSuccess matches tasks against it by
     * identity.
     */
    private DpsDownloadTask _articleXmlDownloadTask = null;
    private DpsDownloadTask _overlaysXmlDownloadTask = null;
    /**
     * Created at most once, under the lock in parseArticleAndOverlaysXmlIfNecessary. Null means no
     * parse was scheduled, and doWork then skips the wait.
     */
    private volatile CountDownLatch _articleAndOverlaysXmlParseLatch = null;
    /**
     * Written on the executor thread before the latch counts down. doWork reads it after await, so
     * the value is visible to that thread.
     */
    private volatile Exception _articleAndOverlaysXmlParseException = null;
    /**
     * Null after a successful parse only when nothing was read: the article was already parsed, or
     * it has an html index.
     */
    private volatile ArticleDescriptor _parsedDescriptor = null;

    public ArticleDownloadAndParseOperation(
            Article article,
            FileListDownloadOperation.DownloadTaskProgressListener downloadTaskProgress,
            DpsDownloadManager downloadManager,
            ThreadUtils threadUtils,
            SettingsService settingsService,
            FileUtils fileUtils,
            StreamFactory streamFactory,
            ArticleXmlReader articleXmlReader,
            FolioXmlReader folioXmlReader,
            ArticleViewUtils articleViewUtils
    ) throws IOException {
        super(article, downloadTaskProgress, downloadManager, threadUtils, null, settingsService);

        _fileUtils = fileUtils;
        _streamFactory = streamFactory;
        _articleXmlReader = articleXmlReader;
        _folioXmlReader = folioXmlReader;
        // The result is cached, so a later change in the article's type does not affect this
        // operation.
        _isJupiterHtmlArticle = articleViewUtils.isJupiterHtmlArticle(_article);
        _articleId = _article.getId();
    }

    @Override
    protected void startDownloads() throws IOException {
        DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD, "Initializing full article download and parse for article: %s", _articleId);

        // With pre-downloaded assets, no download tasks are created. Both task fields stay null,
        // so the parse check passes at once and reads the files already on disk.
        if (_article.isDownloaded(Article.DownloadPart.PRE_DOWNLOADED_ASSETS)) {
            // The assets have been predownloaded and persisted. So we can just parse the xml files already on the file system
            parseArticleAndOverlaysXmlIfNecessary();
        } else {
            // Normal case of downloading assets online.
            final ArticleManifestDescriptor manifest = _article.getManifest();
            final Collection<Resource> resources = manifest.resources.values();
            if (resources != null) {
                // Uses Resource's natural ordering, so each poll returns the highest-priority
                // resource that is left.
                final PriorityQueue<Resource> prioritizedResources = new PriorityQueue<Resource>(resources);
                // The overlay and article xml files are downloaded first so they can be parsed early.
                // Jupiter html articles skip this step.
                if (!_isJupiterHtmlArticle) {
                    final Resource overlaysXmlResource = manifest.resources.get(manifest.overlaysHRef);
                    if (overlaysXmlResource != null) {
                        // Removed from the queue so the drain loop does not submit this file a
                        // second time.
                        prioritizedResources.remove(overlaysXmlResource);
                        _overlaysXmlDownloadTask = prepareAndStartDownload(overlaysXmlResource, true);
                    }

                    final Resource articleXmlResource = manifest.resources.get(manifest.indexHRef);
                    if (articleXmlResource != null) {
                        prioritizedResources.remove(articleXmlResource);
                        _articleXmlDownloadTask = prepareAndStartDownload(articleXmlResource, true);
                    }
                }
                // Starts the parse right away when no XML task was created, for example for
                // Jupiter html articles. It also picks up XML tasks that already succeeded before
                // their fields were assigned, which the callback could not have matched.
                parseArticleAndOverlaysXmlIfNecessary();

                // Drains the queue in priority order. Each resource is submitted exactly once.
                for (Resource resource = prioritizedResources.poll(); resource != null; resource = prioritizedResources.poll()) {
                    prepareAndStartDownload(resource, true);
                }
            }
        }
    }

    @Override
    public void doWork() throws Throwable {
        DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD, "Beginning article download and parse for article: %s", _articleId);
        // The base class runs the download work first. The switch below then acts on the state
        // that work left behind.
        super.doWork();

        switch (getState()) {
            // ACTIVE and COMPLETED fall through to the same handling. Any other state leaves the
            // article untouched.
            case ACTIVE:
            case COMPLETED:
                // The latch is null when the article was already parsed, or when an XML task had
                // not succeeded at the times the parse check ran. In both cases there is nothing
                // to wait for.
                if (_articleAndOverlaysXmlParseLatch != null) {
                    // Blocks until the parse runnable has finished, whether it succeeded or threw.
                    _articleAndOverlaysXmlParseLatch.await();
                    if (_articleAndOverlaysXmlParseException != null) {
                        // A parse error fails the whole operation, even though the downloads
                        // themselves finished.
                        setState(OperationState.FAILED, _articleAndOverlaysXmlParseException);
                        break;
                    }

                    if (!_article.isParsed()) {
                        // No descriptor means the runnable read nothing, as for an html index
                        // article. The article is still marked parsed, so the parse is not tried
                        // again.
                        if (_parsedDescriptor == null) {
                            _article.setParsed(_key, this, true);
                        } else {
                            // Applies the descriptor built by the Jupiter or legacy parser to the
                            // article.
                            _article.updateWith(_key, this, _parsedDescriptor, false);
                        }
                    }
                }
            // Reached by fall-through from the cases above. It only ends the switch.
            default:
                // Do nothing
        }
    }

    @Override
    public boolean cancel() {
        DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD, "Cancelling article download and parse Operation for article: %s", _articleId);
        return super.cancel();
    }

    @Override
    public boolean pause() {
        DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD, "Pausing article download and parse Operation for article: %s", _articleId);
        return super.pause();
    }

    @Override
    public boolean resume() {
        DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD, "Resuming article download and parse Operation for article: %s", _articleId);
        return super.resume();
    }

    @Override
    protected void onOperationSuccess() throws Throwable {
        // Skips the write and persist when the article already reports these parts as downloaded.
        if (!_article.isDownloaded(Article.DownloadPart.PRE_DOWNLOADED_ASSETS, Article.DownloadPart.ARTICLE_AND_OVERLAYS_XML)) {
            _article.setDownloaded(_key, this, Article.DownloadPart.PRE_DOWNLOADED_ASSETS, Article.DownloadPart.ARTICLE_AND_OVERLAYS_XML);
            // Saves the new download flags so that a later run can take the pre-downloaded branch
            // in startDownloads.
            _article.persist();
        }

        DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD, "Successful article download and parse for article: %s", _articleId);
    }

    @Override
    protected void onOperationFailure() {
        final String errorMessage = "Failed article download and parse for article: " + _articleId;
        DpsLog.w(DpsLogCategory.ARTICLE_DOWNLOAD, errorMessage);

        // Besides the local warning, sends an ArticleDownloadError client event keyed by the
        // article id.
        _loggingService.createLogBuilder()
                .setEntityId(_articleId)
                .setClientEvent(LoggingService.ClientEvent.ArticleDownloadError)
                .setMessage(errorMessage)
                .send();
    }

    @Override
    public String getThreadDescription() {
        return _articleId;
    }

    private void parseArticleAndOverlaysXmlIfNecessary() {
        // Cheap check made outside the lock; the state is checked again inside it.
        if (!_article.isParsed()) {
            // Called from startDownloads and from download callbacks that may run on other
            // threads. The lock keeps two callers from both creating a latch.
            synchronized (this) {
                // Schedules only if no parse was scheduled yet, and each XML task either was never
                // created or has SUCCEEDED. A task that is still running or has failed blocks the
                // parse until a later call.
                if (_articleAndOverlaysXmlParseLatch == null
                        && (_articleXmlDownloadTask == null || _articleXmlDownloadTask.getStatus() == DpsDownloadTaskStatus.SUCCEEDED)
                        && (_overlaysXmlDownloadTask == null || _overlaysXmlDownloadTask.getStatus() == DpsDownloadTaskStatus.SUCCEEDED)) {
                    // The latch is created before the runnable is submitted, so the runnable's
                    // countDown always finds it set.
                    _articleAndOverlaysXmlParseLatch = new CountDownLatch(1);
                    _executor.execute(_articleAndOverlaysXmlParseRunnable);
                }
            }
        }
    }

    /**
     * Any Exception is stored for doWork. Because countDown sits in finally, doWork never waits
     * forever, even if something other than an Exception escapes.
     */
    private final Runnable _articleAndOverlaysXmlParseRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                parseArticleAndOverlaysXml();
            } catch (Exception e) {
                _articleAndOverlaysXmlParseException = e;
            } finally {
                _articleAndOverlaysXmlParseLatch.countDown();
            }
        }
    };

    private void parseArticleAndOverlaysXml() throws Exception {
        final ArticleManifestDescriptor manifest = _article.getManifest();

        // Checked again on the executor thread, so an article marked parsed in the meantime is not
        // read twice.
        if (!_article.isParsed()) {
            // The legacy folio check comes first, so a legacy article is parsed as Folio.xml
            // whatever its manifest says.
            if (_article.isLegacyFolioFormat()) {
                parseLegacyFolioFormat();
            } else if (manifest != null && manifest.isHtmlIndexType()) {
                // html index articles have no xml to parse
                return;
            } else {
                try {
                    parseJupiterArticleFormat();
                } catch (Exception e) {
                    // Only Jupiter parse errors send this ArticleParseError event with the
                    // xmlParse error type. Legacy parse errors reach doWork without it.
                    _loggingService.createLogBuilder()
                            .setEntityId(_articleId)
                            .setClientEvent(LoggingService.ClientEvent.ArticleParseError)
                            .setClientEventErrorType(LoggingService.ClientEventErrorType.xmlParse)
                            .setMessage("Error parsing Article or Overlay xml file")
                            .send();
                    // Rethrown so the runnable stores it and doWork marks the operation FAILED.
                    throw e;
                }
            }
        }
    }

    @Override
    protected void onDownloadTaskSuccess(DpsDownloadTask task) {
        // Each field is read once into a local, so the comparison uses stable references while
        // other threads may write the fields.
        final DpsDownloadTask myArticleXmlDownloadTask = _articleXmlDownloadTask;
        final DpsDownloadTask myOverlaysXmlDownloadTask = _overlaysXmlDownloadTask;
        // Only the two XML tasks can enable parsing. Success of any other resource is ignored
        // here.
        if (task == myArticleXmlDownloadTask || task == myOverlaysXmlDownloadTask) {
            parseArticleAndOverlaysXmlIfNecessary();
        }
    }


    private void parseJupiterArticleFormat() throws Exception {
        final File root = _article.getRoot();
        DpsLog.d(DpsLogCategory.ARTICLE_PROCESSING, "Beginning jupiter format article parse for article %s at path %s", _articleId, root);
        final ArticleManifestDescriptor manifest = _article.getManifest();
        // Paths are built from the article root plus the manifest href. For example, root /data/a1
        // and indexHRef index.xml give /data/a1/index.xml.
        File articleXmlFile = _fileUtils.createFile(root.getAbsolutePath() + File.separatorChar + manifest.indexHRef);
        final InputStream isArticleXml = _streamFactory.createFileInputStream(articleXmlFile);

        final File file;
        // The overlays file is optional. Without an href, the reader gets a null overlay stream.
        if (manifest.overlaysHRef == null) {
            file = null;
        } else {
            file = _fileUtils.createFile(root.getAbsolutePath() + File.separatorChar + manifest.overlaysHRef);
        }

        InputStream isOverlayXml = null;
        if (file != null) {
            isOverlayXml = _streamFactory.createFileInputStream(file);
        }
        final ArticleDescriptor articleDescriptor = _articleXmlReader.readArticleXml(_article, isArticleXml, isOverlayXml, root, false);

        // Starts from every manifest resource; entries referenced by the parsed content are
        // removed next.
        _resources.putAll(manifest.resources);
        removeManifestAssetsFromResourceSet(articleDescriptor);
        // For example, with manifest resources a.jpg, b.jpg and font.ttf, where overlays reference
        // a.jpg and b.jpg, sharedResources becomes [font.ttf].
        manifest.sharedResources = _resources.values().toArray(new Resource[_resources.size()]);
        // Setting the flag on the descriptor lets updateWith in doWork carry the parsed state to
        // the article.
        articleDescriptor.isParsed = true;
        _parsedDescriptor = articleDescriptor;

        DpsLog.d(DpsLogCategory.ARTICLE_PROCESSING, "Completed jupiter format article parse for article %s at path %s", _articleId, root);
    }

    private void parseLegacyFolioFormat() throws FileNotFoundException, ArticleReaderException {
        final File root = _article.getRoot();
        DpsLog.d(DpsLogCategory.ARTICLE_PROCESSING, "Beginning legacy format article parse for article %s at path %s", _articleId, root);
        // Legacy articles always use the fixed Folio.xml name under the root, not a manifest href.
        final String articleFilePath = root.getAbsolutePath() + File.separatorChar + "Folio.xml";
        final File articleXmlFile = _fileUtils.createFile(articleFilePath);
        final InputStream isArticleXml = _streamFactory.createFileInputStream(articleXmlFile);
        // Unlike the Jupiter path, this path leaves manifest.sharedResources unchanged.
        final ArticleDescriptor parsedArticleDesc = _folioXmlReader.readArticleFolioXml(isArticleXml, root, false);
        parsedArticleDesc.isParsed = true;

        _parsedDescriptor = parsedArticleDesc;

        DpsLog.d(DpsLogCategory.ARTICLE_PROCESSING, "Completed legacy format article parse for article %s at path %s", _articleId, root);
    }

    /**
     * Removes all resources with paths mentioned in the ArticleDescriptor's Overlays's and Tiles from the resource set.
     */
    private void removeManifestAssetsFromResourceSet(ArticleDescriptor parsedArticleDesc) {

        // Removes both tile assets. The null checks in the helpers skip tiles that lack one of
        // them.
        if (parsedArticleDesc.tiles != null) {
            for (Tile tile : parsedArticleDesc.tiles) {
                removeAssetFromResourceSet(tile.browseThumbnail);
                removeAssetFromResourceSet(tile.content);
            }
        }
        if (parsedArticleDesc.overlays != null) {
            for (Overlay overlay : parsedArticleDesc.overlays) {
                removeOverlaySourcesFromResourceSet(overlay);
            }
        }
    }

    /**
     * Removes the sources used by the overlay, and by its child overlays, from the resource set.
     */
    private void removeOverlaySourcesFromResourceSet(final Overlay overlay) {
        // Only the first matching branch runs. A type listed later is handled only if it is not an
        // instance of an earlier one, and overlay types not listed remove nothing.
        if (overlay instanceof ImageOverlay) {
            removeAssetFromResourceSet(((ImageOverlay) overlay).thumbnail);
            removeAssetFromResourceSet(((ImageOverlay) overlay).asset);
        } else if (overlay instanceof HyperlinkOverlay) {
            // Hyperlink states hold source strings directly rather than Asset objects, so they go
            // straight to removeSourceFromResourceSet.
            removeSourceFromResourceSet(((HyperlinkOverlay) overlay).downStateAssetSource);
            removeSourceFromResourceSet(((HyperlinkOverlay) overlay).upStateAssetSource);
        } else if (overlay instanceof MultiStateOverlay) {
            // Recurses into the child overlays of every state, so assets nested at any depth are
            // removed.
            final Collection<MultiStateOverlay.State> states = ((MultiStateOverlay) overlay).states.values();
            for (final MultiStateOverlay.State state : states) {
                for (final Overlay msoChild : state.children) {
                    removeOverlaySourcesFromResourceSet(msoChild);
                }
            }
        } else if (overlay instanceof ButtonOverlay) {
            removeAssetFromResourceSet(((ButtonOverlay) overlay).downAsset);
            removeAssetFromResourceSet(((ButtonOverlay) overlay).normalAsset);
            removeAssetFromResourceSet(((ButtonOverlay) overlay).selectedAsset);
        } else if (overlay instanceof ScrollableFrameOverlay) {
            // Recurses into the frame's children, the same way as for multi-state overlays.
            for (final Overlay scrollChild : ((ScrollableFrameOverlay) overlay).children) {
                removeOverlaySourcesFromResourceSet(scrollChild);
            }
        } else if (overlay instanceof VideoOverlay) {
            removeSourceFromResourceSet(((VideoOverlay) overlay).source);
        } else if (overlay instanceof ImageSequenceOverlay) {
            removeAssetListFromResourceSet(((ImageSequenceOverlay) overlay).assets);
        } else if (overlay instanceof ImagePanOverlay) {
            removeAssetFromResourceSet(((ImagePanOverlay) overlay).asset);
        } else if (overlay instanceof AudioOverlay) {
            // Removes the audio source and both icon lists. The list helper handles a null list.
            final AudioOverlay audioOverlay = (AudioOverlay) overlay;
            removeSourceFromResourceSet(audioOverlay.source);
            removeAssetListFromResourceSet(audioOverlay.pauseAssets);
            removeAssetListFromResourceSet(audioOverlay.playAssets);
        }
    }

    private void removeAssetListFromResourceSet(List<Asset> assets) {
        if (assets != null) {
            for (final Asset asset : assets) {
                removeSourceFromResourceSet(asset.source);
            }
        }
    }

    private void removeAssetFromResourceSet(Asset asset) {
        if (asset != null) {
            removeSourceFromResourceSet(asset.source);
        }
    }

    /**
     * _resources is keyed by the manifest's source paths. A source is removed only when it equals
     * a key exactly, and unknown or null sources change nothing.
     */
    private void removeSourceFromResourceSet(String source) {
        if (source != null) {
            _resources.remove(source);
        }
    }
}
