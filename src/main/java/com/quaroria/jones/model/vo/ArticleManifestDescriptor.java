/*
 * Holds what an article manifest declares: format and target viewer versions, modification date,
 * index type and href, overlays href, and resources keyed by string.
 */
package com.quaroria.jones.model.vo;

import com.quaroria.jones.utils.Version;

import java.util.Date;
import java.util.HashMap;

public class ArticleManifestDescriptor extends EntityDescriptor
{
    public Version formatVersion       = null;
    public Version targetViewerVersion = null;
    public Date    dateModified        = null;
    public String indexType            = null;
    public String indexHRef            = null;
    public String overlaysHRef         = null;
    /**
     * Final and created empty, so callers add entries in place and never meet a null map.
     */
    final public HashMap<String, Resource> resources = new HashMap<String, Resource>();
    public Resource[] sharedResources  = null;

    /**
     * Comparing from the literal keeps a null indexType at false instead of throwing.
     */
    public boolean isHtmlIndexType()
    {
        return "text/html".equals(indexType);
    }
}
