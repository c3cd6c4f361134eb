/*
 * Parses an article's manifest.xml into an ArticleManifestDescriptor and stores it on the article,
 * skipping all work when a manifest is already set. For an article that is not installed, it first
 * reads the manifests of the same entity's other versions. It then copies any file whose href and
 * md5 match into the new article's folder, if that file is not already there. The other versions
 * are registered as purge blockers with the injected PurgeManager for the whole scan and copy. The
 * PurgeManager must therefore be injected before doWork runs.
 */
package com.quaroria.jones.operation.article;

import com.quaroria.jones.articlemodel.parser.ArticleManifestXmlReader;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.model.Article;
import com.quaroria.jones.model.vo.ArticleManifestDescriptor;
import com.quaroria.jones.model.vo.Resource;
import com.quaroria.jones.operation.Operation;
import com.quaroria.jones.operation.OperationProgress;
import com.quaroria.jones.operation.purge.PurgeManager;
import com.quaroria.jones.utils.DatabaseUtils;
import com.quaroria.jones.utils.FileUtils;
import com.quaroria.jones.utils.factories.StreamFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;

public class ManifestXmlParseOperation extends Operation<OperationProgress> {

    @Inject
    PurgeManager _purgeManager;

    private final Article _article;
    private final FileUtils _fileUtils;
    private final DatabaseUtils _databaseUtils;
    private final StreamFactory _streamFactory;
    private final ArticleManifestXmlReader _articleManifestXmlReader;

    public ManifestXmlParseOperation(Article article, FileUtils fileUtils, DatabaseUtils databaseUtils, StreamFactory streamFactory, ArticleManifestXmlReader articleManifestXmlReader) {
        super(true);

        this._isCancelable = true;

        this._article = article;
        this._fileUtils = fileUtils;
        this._databaseUtils = databaseUtils;
        this._streamFactory = streamFactory;
        this._articleManifestXmlReader = articleManifestXmlReader;
    }

    @Override
    public void doWork() throws Throwable {
        DpsLog.i(DpsLogCategory.PERFORMANCE, "Manifest Parse:%s", DpsLog.getName(_article));

        // A non-null manifest means an earlier run already parsed it, so running this operation
        // again does nothing.
        if (_article.getManifest() == null) {
            String basePath = _article.getRoot().getAbsolutePath();
            DpsLog.d(DpsLogCategory.ARTICLE_PROCESSING, "Beginning manifest parse for article %s at path %s", _article.getId(), basePath);

            // The manifest is expected at the article root; for example, root /data/a1 gives
            // /data/a1/manifest.xml.
            File manifestXmlFile = _fileUtils.createFile(basePath + File.separatorChar + "manifest.xml");
            InputStream isManifestXml = _streamFactory.createFileInputStream(manifestXmlFile);

            ArticleManifestDescriptor manifest = _articleManifestXmlReader.readArticleManifestXml(isManifestXml);

            // Files are reused from other versions only while this article is not yet installed.
            if (!_article.isInstalled(false)) {
                handleResourceFromOtherVersionIfAny(manifest, _article);
            }

            // For the HTML index type, every manifest resource becomes a shared resource, in the
            // map's iteration order.
            if (manifest.isHtmlIndexType()) {
                Collection<Resource> resources = manifest.resources.values();
                manifest.sharedResources = resources.toArray(new Resource[resources.size()]);
            }

            // The parsed manifest is stored on the article only after the copy step and the
            // shared-resource step have finished.
            _article.setManifest(_key, this, manifest);
            DpsLog.d(DpsLogCategory.ARTICLE_PROCESSING, "Completed manifest parse for article %s at path %s", _article.getId(), basePath);
            DpsLog.i(DpsLogCategory.PERFORMANCE, "Manifest Parse Done: %s", DpsLog.getName(_article));
        }
    }

    @Override
    public String getThreadDescription() {
        return _article.getId();
    }

    /**
     * Builds an href-to-md5-to-resource index over every other version of this entity. It then
     * tries each resource of the new manifest against that index. The purge-size update runs only
     * if at least one file was actually copied. A null or empty resource map returns before any
     * other version is looked up.
     */
    private void handleResourceFromOtherVersionIfAny(ArticleManifestDescriptor manifest, Article article) {
        if (manifest.resources == null || manifest.resources.isEmpty()) {
            return;
        }

        HashMap<String, HashMap<String, ResourceWithBasePath>> priorResourceMap = new HashMap<String, HashMap<String, ResourceWithBasePath>>();

        List<Article> priorArticles = _databaseUtils.getOtherVersionArticles(article.getEntityId(), article.getId());
        if (priorArticles != null && !priorArticles.isEmpty()) {
            for (Article priorArticle : priorArticles) {
                // The blocker is registered before that version's manifest is read, and it stays
                // in place until the copy loop below ends.
                _purgeManager.registerPurgeBlocker(priorArticle, this, false);
                updateOtherResourceMap(priorResourceMap, priorArticle);
            }

            boolean copied = false;
            for (Resource resource : manifest.resources.values()) {
                // The call is evaluated for every resource, so all matches are copied; copied ends
                // up true if any single copy succeeded.
                copied |= copyOtherResourceIfMatch(priorResourceMap, resource, article);
            }

            for (Article priorArticle : priorArticles) {
                _purgeManager.unregisterPurgeBlocker(priorArticle, this, false, false);
            }

            if (copied) {
                _purgeManager.updatePurgeableSize(_article);
            }
        }
    }

    /**
     * Adds one other version's resources to the two-level map, keyed by href and then md5. When
     * two versions list the same href with the same md5, the version added first is kept.
     * Different md5 values under one href are all kept. Any exception, such as a missing or
     * unparsable manifest, is logged, and that version contributes only the entries added before
     * the failure.
     */
    private void updateOtherResourceMap(HashMap<String, HashMap<String, ResourceWithBasePath>> map, Article article) {
        try {
            String basePath = article.getRoot().getAbsolutePath();
            File otherManifestXmlFile = _fileUtils.createFile(basePath + File.separatorChar + "manifest.xml");
            InputStream isManifestXml = _streamFactory.createFileInputStream(otherManifestXmlFile);
            ArticleManifestDescriptor otherManifestDesc = _articleManifestXmlReader.readArticleManifestXml(isManifestXml);

            if (otherManifestDesc != null && otherManifestDesc.resources != null) {

                for (Resource resource : otherManifestDesc.resources.values()) {
                    ResourceWithBasePath resourceWithBasePath = new ResourceWithBasePath(resource, basePath);

                    HashMap<String, ResourceWithBasePath> hRefEntry = map.get(resource.href);
                    if (hRefEntry != null) {
                        ResourceWithBasePath md5Entry = hRefEntry.get(resource.md5);
                        if (md5Entry == null) {
                            hRefEntry.put(resource.md5, resourceWithBasePath);
                        }
                    } else {
                        map.put(resource.href, new HashMap<String, ResourceWithBasePath>());
                        map.get(resource.href).put(resource.md5, resourceWithBasePath);
                    }
                }
            }
        } catch (Exception e) {
            DpsLog.w(DpsLogCategory.ARTICLE_DOWNLOAD, "updateOtherResourceMap failed on %s", article.getId());
        }
    }

    /**
     * Copies one resource from another version when its href and md5 both match an indexed entry.
     * The destination must not exist yet and must resolve inside the current article root. The
     * source must resolve inside its own root, must exist, and its file length must equal the
     * manifest length; the md5 is not recomputed. An IOException during the copy is logged and
     * yields false.
     */
    private boolean copyOtherResourceIfMatch(HashMap<String, HashMap<String, ResourceWithBasePath>> map,
                                                    Resource currentResource, Article currentArticle) {

        boolean copied = false;
        String currentArticleBasePath = currentArticle.getRoot().getAbsolutePath();
        File toFile = _fileUtils.createFile(currentArticleBasePath + File.separatorChar + currentResource.href);
        if (!toFile.exists() && isWithinBasePath(toFile, currentArticleBasePath)) {
            HashMap<String, ResourceWithBasePath> hRefEntry = map.get(currentResource.href);

            if (hRefEntry != null) {
                ResourceWithBasePath md5Entry = hRefEntry.get(currentResource.md5);

                if (md5Entry != null) {
                    String otherArticleBasePath = md5Entry.basePath;
                    File fromFile = _fileUtils.createFile(otherArticleBasePath + File.separatorChar + md5Entry.resource.href);

                    try {
                        if (isWithinBasePath(fromFile, otherArticleBasePath) && fromFile.exists() && fromFile.length() == md5Entry.resource.length) {
                            // Creates the missing intermediate folders of a nested href, for
                            // example img/ for img/a.png, before copying.
                            toFile.getParentFile().mkdirs();
                            _fileUtils.copy(fromFile, toFile);
                            copied = true;
                        }
                    } catch (IOException e) {
                        DpsLog.e(DpsLogCategory.ARTICLE_DOWNLOAD, "Failed to copy %s to %s", fromFile.toString(), toFile.toString());
                    }
                }
            }
        }

        return copied;
    }

    /**
     * Compares canonical paths, so ".." segments are resolved before the prefix test. A separator
     * is appended to the base so that /data/a1 does not accept /data/a10/x. For example, base
     * /data/a1 with href ../a2/x gives /data/a2/x, which fails the test. The base folder itself
     * also fails, because /data/a1 does not start with /data/a1/. Any IOException is treated as
     * outside.
     */
    private static boolean isWithinBasePath(File file, String basePath) {
        try {
            String base = new File(basePath).getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Pairs a resource with the root of the version it came from, since its href is relative to
     * that root.
     */
    private static class ResourceWithBasePath {
        public final String basePath;
        public final Resource resource;

        public ResourceWithBasePath(Resource resource, String basePath) {
            this.basePath = basePath;
            this.resource = resource;
        }
    }
}
