package com.quaroria.jones.collectionview.controller;

import com.quaroria.jones.collectionview.CollectionContext;
import com.quaroria.jones.model.Collection;
import com.quaroria.jones.model.Publication;
import com.quaroria.jones.model.vo.ArticleDescriptor;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Describes how and where a ViewController should be loaded.
 */
public class LoadAt implements Serializable {
    /**
     * The approach for loading the ViewController into the view.
     */
    public enum Type {
        /**
         * This approach happens when the ViewController is part of the top level Collection
         * and therefore does not have any Collection context.
         */
        LOAD_VIA_TOP_LEVEL_CONTENT,

        /**
         * The normal, cascading open-to approach.
         */
        LOAD_VIA_ELEMENT_ID,

        // This approach is provided to enable a ViewController to load itself
        // by scanning the collection links.
        LOAD_VIA_FIND_ELEMENT,

        /**
         * The full cascading approach.
         */
        LOAD_VIA_GET_ENTITY,

        /**
         * Attempt loading from the local cache.
         */
        LOAD_VIA_LOCAL_CACHE,

        /**
         * Attempt loading from sideload directories.
         */
        LOAD_VIA_SIDELOADING,

        /**
         * Attempt loading files from a phonegap server.
         */
        LOAD_VIA_PHONEGAP_SERVER,

        /**
         * An approach via drawer search result.
         */
        LOAD_VIA_SEARCH,

        /**
         * An approach via search result in view.
         */
        LOAD_VIA_SEARCH_RESULT
    }

    /**
     * The approach taken to load the article.
     */
    private final Type _type;

    /**
     * The element to load.
     */
    private Integer _collectionElementId;

    /**
     * The parent target when the ViewController should locate and load itself from a more general
     * location.
     */
    private final Target _parentTarget;

    /**
     * The child target when the ViewController should locate and load itself from a more general
     * location.
     */
    private final Target _childTarget;

    // The following fields are needed to run cascading open-to approaches.

    /**
     * The publication for this item to be loaded from a higher-level collection context.
     */
    private final String _publicationId;

    /**
     * The collection-element-id of the top-level drawer collection element.
     */
    private final Integer _topLevelCollectionElementId;

    /**
     * The collection-id of the top-level drawer collection.
     */
    private final String _topLevelCollectionId;

    /**
     * The relative directory paths for sideloading articles.
     */
    private final ArrayList<String> _sideloadDirs;

    /**
     * The string to search for from the drawer searchbox.
     */
    private final String _searchString;

    /**
     * If this is desired to load articles from a Phonegap server, then the base URL (before each dir) is stored here, e.g.
     * http://203.0.113.19:8080/
     */
    private final String _phonegapServer;

    /**
     * The list of articles to be downloaded from a Phonegap server.
     */
    private final ArrayList<ArticleDescriptor> _articleDescriptors;

    /**
     * The kind of entity a Target refers to.
     */
    public enum TargetType {
        VIEW("view"),
        ARTICLE("article");

        /**
         * This is the lowercase name of the target kind, separate from the enum constant's own
         * name().
         */
        public final String name;
        TargetType(String name) {
            this.name = name;
        }
    }

    /**
     * An entity, given by type and name, at which to locate a ViewController.
     */
    public static class Target implements Serializable {
        // The target type.
        public TargetType type;

        // The target name.
        public String name;

        public Target(TargetType type, String name) {
            this.type = type;
            this.name = name;
        }

        @Override
        public String toString() {
            // Type and name are printed as they are, so a null name shows up as "null".
            return "[ " + getClass().getSimpleName() + ":" + hashCode() +
                    " type=" + type +
                    ", name=" + name + " ]";
        }
    }
    public static class CollectionTarget extends Target {
        // The openTo block from the drawer.
        public Collection.OpenTo openTo;
        /**
         * A collection target is always of type VIEW; the openTo block from the drawer says how to
         * open it.
         */
        public CollectionTarget(String name, Collection.OpenTo openTo) {
            super(TargetType.VIEW, name);
            this.openTo = openTo;
        }
    }
    public static class ArticleTarget extends Target {
        // The article fragment.
        public String fragment;
        /**
         * An article target is always of type ARTICLE; the fragment is kept separately from the
         * article name.
         */
        public ArticleTarget(String name, String fragment) {
            super(TargetType.ARTICLE, name);
            this.fragment = fragment;
        }
    }

    /**
     * An explicit collection element id approach.
     */
    public LoadAt(Type type,
                  Integer collectionElementId) {
        // Only the type and element id are kept; every other field is null, so getters for
        // targets, context ids, sideload dirs, search and server all return null.
        _type = type;
        _collectionElementId = collectionElementId;
        _parentTarget = null;
        _childTarget = null;
        _publicationId = null;
        _topLevelCollectionElementId = null;
        _topLevelCollectionId = null;
        _sideloadDirs = null;
        _searchString = null;
        _articleDescriptors = null;
        _phonegapServer = null;
    }

    /**
     * Alternate form using a simpler list of relative directory paths (for simple sideloading).
     */
    public LoadAt(Type type, ArrayList<String> sideloadDirs) {
        _type = type;
        // Every constructor except the explicit-id ones starts the element id at -1 rather than
        // null, so callers that compare against -1 see "no element chosen yet" until
        // setCollectionElementId supplies one.
        _collectionElementId = -1;
        _parentTarget = null;
        _childTarget = null;
        _publicationId = null;
        _topLevelCollectionElementId = null;
        _topLevelCollectionId = null;
        // The list is stored by reference rather than copied, so a caller who changes it later
        // also changes what this LoadAt holds.
        _sideloadDirs = sideloadDirs;
        _searchString = null;
        _articleDescriptors = null;
        _phonegapServer = null;
    }

    /**
     * Alternate form for loading a list of articles from a Phonegap server.
     */
    public LoadAt(Type type, String phonegapServer, ArrayList<ArticleDescriptor> articleDescriptors) {
        _type = type;
        _collectionElementId = -1;
        _parentTarget = null;
        _childTarget = null;
        _publicationId = null;
        _topLevelCollectionElementId = null;
        _topLevelCollectionId = null;
        _sideloadDirs = null;
        _searchString = null;
        // The server is the base URL that each article's directory is appended to. It and the
        // descriptor list are stored as given.
        _phonegapServer = phonegapServer;
        _articleDescriptors = articleDescriptors;
    }

    /**
     * Alternate form for loading via a search string.
     */
    public LoadAt(Type type, String searchString, Target childTarget) {
        _type = type;
        _collectionElementId = -1;
        _parentTarget = null;
        // A search load carries only the search string and an optional child target; it has no
        // parent target and no context.
        _childTarget = childTarget;
        _publicationId = null;
        _topLevelCollectionElementId = null;
        _topLevelCollectionId = null;
        _sideloadDirs = null;
        _searchString = searchString;
        _articleDescriptors = null;
        _phonegapServer = null;
    }

    /**
     * The full form is for cascading approaches. The context is flattened to plain ids here, so
     * only those ids are kept rather than the live context.
     */
    public LoadAt(Type type,
                  Integer collectionElementId,
                  Target parentTarget,
                  Target childTarget,
                  CollectionContext collectionContext,
                  ArrayList<String> sideloadDirs) {
        // The type.
        _type = type;

        // The id of the matching element.
        _collectionElementId = collectionElementId;

        // The parent target for location through the currently active ViewController.
        _parentTarget = parentTarget;
        _childTarget = childTarget;

        // The context if present; it may be null.
        _publicationId = collectionContext != null ? ((Publication) collectionContext.getPublication().getCurrent()).getId() : null;
        // This records the drawer element's id from the context, so the load can start again from
        // the top-level drawer. It is null whenever there is no context.
        _topLevelCollectionElementId = collectionContext != null ? collectionContext.getDrawerCollectionElement().getId() : null;
        _topLevelCollectionId = collectionContext != null ? collectionContext.getDrawerCollection().getId() : null;

        // Save the directories where sideloaded articles might be located.
        _sideloadDirs = sideloadDirs;

        _searchString = null;
        _articleDescriptors = null;
        _phonegapServer = null;
    }

    /**
     * The type of this open-to method.
     */
    public Type getType() {
        return _type;
    }

    /**
     * When loading via element id, this provides the element id.
     */
    public Integer getCollectionElementId() {
        return _collectionElementId;
    }

    /**
     * When loading from a parent, this is the parent target for location through the currently active ViewController.
     */
    public Target getParentTarget() {
        return _parentTarget;
    }

    /**
     * When loading from a parent, this is the child target for location through the currently active ViewController.
     */
    public Target getChildTarget() {
        return _childTarget;
    }

    /**
     * This is the publication id of the current publication context.
     */
    public String getPublicationId() {
        return _publicationId;
    }

    /**
     * This is the collection element id of the top-level drawer collection element.
     */
    public Integer getTopLevelCollectionElementId() {
        return _topLevelCollectionElementId;
    }

    /**
     * These are the directories to be used when we are loading sideloaded articles.
     */
    public ArrayList<String> getSideloadDirs() {
        return _sideloadDirs;
    }

    /**
     * This is the base URL to be used when we are loading articles from a Phonegap-generated server.
     */
    public String getPhonegapServer() {
        return _phonegapServer;
    }

    /**
     * These are the articles to be loaded from a Phonegap-generated server.
     */
    public ArrayList<ArticleDescriptor> getArticleDescriptors() {
        return _articleDescriptors;
    }

    /**
     * The search string to find for the initial query.
     */
    public String getSearchString() {
        return _searchString;
    }

    /**
     * Set the ID of the collection element to load.
     */
    public void setCollectionElementId(Integer id) {
        // This is the only mutable field, and it is not final, so an element id found later, for
        // example by scanning collection links, can be filled in after construction.
        _collectionElementId = id;
    }

    @Override
    public String toString() {
        // The top-level ids, search, sideload and server fields are left out of this text. It is
        // meant for logging identity and routing, and hashCode marks the instance.
        return "[ " + getClass().getSimpleName() + ":" + hashCode() +
                ", type=" + _type +
                ", collectionElementId=" + _collectionElementId +
                ", parentTarget=" + _parentTarget +
                ", childTarget=" + _childTarget +
                ", publicationId=" + _publicationId +
                ", topLevelCollectionId=" + _topLevelCollectionId +
                ", topLevelCollectionElementId=" + _topLevelCollectionElementId +
                " ]";
    }
}
