/*
 * Holds a parsed manifest: format and target viewer versions, resources keyed by string, a list of
 * shared resources, and a map from each shared resource to its ArticleSharedResource. The three
 * collections are final and created empty, so callers fill them in place. Resource defines neither
 * equals nor hashCode, so the last map matches keys by identity and needs the same Resource
 * instances that sit in sharedResources.
 */
package com.quaroria.jones.model.vo;

import com.quaroria.jones.model.joins.ArticleSharedResource;
import com.quaroria.jones.utils.Version;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ManifestJsonDescriptor extends EntityDescriptor
{
    public Version               formatVersion       = null;
    public Version               targetViewerVersion = null;
    final public HashMap<String, Resource> resources = new HashMap<String, Resource>();
    /**
     * Kept as a list, so duplicates and insertion order are preserved.
     */
    final public List<Resource>  sharedResources     = new ArrayList<Resource>();
    /* Maps a resource from sharedResources to its related ArticleSharedResource */
    final public Map<Resource, ArticleSharedResource>   articleSharedResources    = new HashMap<Resource, ArticleSharedResource>();
}
