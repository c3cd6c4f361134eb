/*
 * Classifies content elements and sideloaded directories, and decides when an article needs
 * refreshing before it is shown. HTML detection accepts a PhoneGap-served article, a manifest
 * whose index is HTML, or a legacy article made of exactly one HTML tile. getHtmlArticleUri
 * resolves the start page by trying those same cases in that order. Entitlement checks combine
 * needsRefresh, needsEntitlementRefresh and needsSynchronousEntitlementRefresh. The last of these
 * uses the injected executor, so it may only be called on an instance whose fields have been
 * injected.
 */
package com.quaroria.jones.collectionview.controller;

import android.net.Uri;

import com.quaroria.jones.articlemodel.HtmlAsset;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.model.Article;
import com.quaroria.jones.model.Collection;
import com.quaroria.jones.model.ContentElement;
import com.quaroria.jones.model.Tile;
import com.quaroria.jones.model.enums.AccessState;
import com.quaroria.jones.model.vo.ArticleManifestDescriptor;
import com.quaroria.jones.utils.concurrent.BackgroundExecutor;

import java.io.File;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ArticleViewUtils
{
    @Inject
    public ArticleViewUtils()
    {
    }

    /**
     * Does this element represent an HTML article?
     */
    public boolean isHtmlArticle(ContentElement<?> element)
    {
        return isJupiterHtmlArticle(element) || isLegacyHtmlArticle(element);
    }

    /**
     * PhoneGap serving takes priority, and the manifest is only consulted otherwise. A missing
     * manifest yields false rather than an exception, and non-article elements are always false.
     */
    public boolean isJupiterHtmlArticle(ContentElement<?> element)
    {
        boolean ret = false;

        if (element instanceof Article)
        {
            Article article = (Article)element;

            if (article.isServedFromPhoneGap())
            {
                ret = true;
            }
            else
            {
                ArticleManifestDescriptor manifest = article.getManifest();

                if ((manifest != null) && manifest.isHtmlIndexType())
                {
                    ret = true;
                }
            }
        }
        return ret;
    }

    public boolean isLegacyHtmlArticle(ContentElement<?> element)
    {
        boolean ret = false;

        if (element instanceof Article)
        {
            List<Tile> tiles = ((Article)element).getTiles();

            // Exactly one tile is required, so an article with two tiles is not treated as legacy
            // HTML even if both hold HTML assets.
            ret = (tiles.size() == 1) && (tiles.get(0).content instanceof HtmlAsset);
        }
        return ret;
    }

    /**
     * Get the URI of the initial HTML page to load for this article.
     *
     * @param article The article. Must be an HTML based article i.e. {@link #isHtmlArticle(com.quaroria.jones.model.ContentElement)}
     * should return true for this article.
     * @return A file URI.
     */
    public Uri getHtmlArticleUri(Article article)
    {
        // Stays null when none of the three cases applies, so callers that skip the isHtmlArticle
        // check can get null back.
        Uri uri = null;

        if (article.isServedFromPhoneGap())
        {
            uri = Uri.parse(article.getContentHref());
        }
        else
        {
            ArticleManifestDescriptor manifest = article.getManifest();

            if ((manifest != null) && "text/html".equals(manifest.indexType))
            {
                // The index path is resolved against the article's root folder.
                File file = new File(article.getRoot(), manifest.indexHRef);

                uri = Uri.fromFile(file);
            }
            else
            {
                List<Tile> tiles = article.getTiles();

                // Same single-HTML-tile test as isLegacyHtmlArticle, with the tile's source path
                // taken relative to the article root.
                if ((tiles.size() == 1) && (tiles.get(0).content instanceof HtmlAsset))
                {
                    File file = new File(article.getRoot(), tiles.get(0).content.source);

                    uri = Uri.fromFile(file);
                }
            }
        }

        return uri;
    }

    /**
     * The type of a directory containing sideloaded content.
     */
    public enum DirectoryType
    {
        /**
         * The directory contains one or more article folders.
         */
        ARTICLE_COLLECTION,

        /**
         * The directory contains a Folio article.
         */
        FOLIO_ARTICLE,

        /**
         * The directory contains a Jupiter article.
         */
        JUPITER_ARTICLE,

        /**
         * The directory doesn't contain valid sideloaded content.
         */
        NONE,
    }

    /**
     * Classifies a folder from its direct children and one level of subfolders, comparing names
     * without regard to case. For example, a folder holding Folio.xml plus a subfolder that also
     * holds Folio.xml is ARTICLE_COLLECTION. Subfolders with Folio.xml but no top-level Folio.xml
     * give NONE.
     */
    public DirectoryType getSideloadedDirectoryType(File directory)
    {
        boolean hasFolioArticleManifest = false;
        boolean hasJupiterArticleManifest = false;
        boolean hasFolioCollectionArticleFolder = false;
        boolean hasJupiterCollectionArticleFolder = false;

        // listFiles returns null when the path is not a readable directory, which leaves every
        // flag false and ends in NONE.
        File[] directoryFiles = directory.listFiles();

        if (directoryFiles != null)
        {
            for (File file : directoryFiles)
            {
                if (file != null)
                {
                    if ("manifest.xml".compareToIgnoreCase(file.getName()) == 0)
                    {
                        hasJupiterArticleManifest = true;
                    }
                    else if ("Folio.xml".compareToIgnoreCase(file.getName()) == 0)
                    {
                        hasFolioArticleManifest = true;
                    }
                    else if (file.isDirectory())
                    {
                        File[] articleDirFiles = file.listFiles();

                        if (articleDirFiles != null)
                        {
                            for (File artFile : articleDirFiles)
                            {
                                if (artFile != null)
                                {
                                    if (!hasFolioCollectionArticleFolder
                                            && ("Folio.xml".compareToIgnoreCase(artFile.getName()) == 0))
                                    {
                                        hasFolioCollectionArticleFolder = true;
                                    }
                                    else if (!hasJupiterCollectionArticleFolder
                                            && ("manifest.xml".compareToIgnoreCase(artFile.getName()) == 0))
                                    {
                                        hasJupiterCollectionArticleFolder = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // A top-level manifest.xml wins over everything else, even when Folio.xml or article
        // subfolders are also present.
        if (hasJupiterArticleManifest)
        {
            return DirectoryType.JUPITER_ARTICLE;
        }
        else if (hasFolioArticleManifest && !hasFolioCollectionArticleFolder)
        {
            // A lone Folio.xml is a single Folio article only if no subfolder holds its own
            // Folio.xml.
            return DirectoryType.FOLIO_ARTICLE;
        }
        else if (hasJupiterCollectionArticleFolder || (hasFolioArticleManifest && hasFolioCollectionArticleFolder))
        {
            // A collection needs either Jupiter article subfolders, or a top-level Folio.xml
            // together with Folio article subfolders.
            return DirectoryType.ARTICLE_COLLECTION;
        }
        else
        {
            return DirectoryType.NONE;
        }
    }

    public boolean needsUpdateOperation(Article article, Collection containingCollection)
    {
        // The || short-circuits, so when needsRefresh is true the collection check is skipped,
        // along with the background refresh it may schedule.
        return (needsRefresh(article)
                || (needsSynchronousEntitlementRefresh(containingCollection, article) && needsEntitlementRefresh(article)));
    }

    public boolean needsRefresh(ContentElement contentElement)
    {
        // Sideloaded shells are never refreshed.
        return contentElement.isShell() && !contentElement.isSideloaded();
    }

    public boolean needsEntitlementRefresh(ContentElement element)
    {
        final boolean ret;

        if (element instanceof Collection)
        {
            // Collections depend only on their own entitlement. Articles, below, are also exempt
            // when free or sideloaded.
            ret = !element.hasEntitlement();
        }
        else if (element instanceof Article)
        {
            // Sideloaded and free articles never need an entitlement refresh
            ret = !element.isSideloaded()
                    && (((Article)element).getAccessState() != AccessState.FREE)
                    && !element.hasEntitlement();
        }
        else
        {
            // Any other ContentElement subtype is rejected rather than given a default answer.
            throw new IllegalArgumentException("Unexpected ContentElement " + element);
        }

        return ret;
    }

    @Inject
    BackgroundExecutor _executor;

    /**
     * Force a cheap refresh of the collection entitlements if the article is free but the collection is not.
     * This forces the possibly expensive server calls to occur asynchronously instead of on the UI thread.
     *
     * @param collection The collection that we might be updating.
     * @param article An article inside the collection. Specifically the article that we might be updating.
     * @return {@code true} if the caller should update the article entitlement.
     */
    public boolean needsSynchronousEntitlementRefresh(final Collection collection, final Article article)
    {
        // There are three outcomes. If the collection is entitled, the result is false. If it is
        // not entitled and the article is free, a background collection refresh is scheduled and
        // the result is false. If it is not entitled and the article is not free, the result is
        // true and nothing is scheduled.
        if (needsEntitlementRefresh(collection))
        {
            if (article.getAccessState() == AccessState.FREE)
            {

                DpsLog.d(DpsLogCategory.ARTICLE_UPDATE, "Asynchronously updating collection entitlements for %s", collection.getId());

                // The refresh runs on the background executor so that this call returns at once,
                // and its result is not awaited.
                _executor.execute(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        collection.refreshEntitlements();
                    }
                });
            }
            else
            {
                return true;
            }
        }

        return false;
    }
}
