/*
 * Describes a collection of content: search, download, issue and navigation flags, reading
 * position, its elements and layout, card templates, a string map of restricted collections, and
 * an optional content visibility response.
 */
package com.quaroria.jones.model.vo;

import com.quaroria.jones.entitlement.ContentVisibilityResponse;

import java.util.HashMap;
import java.util.List;

public class CollectionDescriptor extends ContentDescriptor
{
    /**
     * Starts as false rather than null, unlike the other flags, so an unfilled collection reads as
     * not a search.
     */
    public Boolean             isSearch                     = false;
    public String              searchKeyword                = null;
    public String              openTo                       = null;
    public Boolean             allowDownload                = null;
    public Boolean             isIssue                      = null;
    public Integer             maxSize                      = null;
    public Boolean             horizontalNavigation         = null;
    public String              readingPosition              = null;
    public ElementsDescriptor  elements                     = null;
    public LayoutDescriptor    layout                       = null;
    public List<CardTemplateDescriptor>     cardTemplates                = null;
    public HashMap<String, String>  restrictedCollectionMap      = null;
    public ContentVisibilityResponse contentVisibilityResponse   = null;

    /**
     * Any non-null visibility response makes the collection filterable, whatever the response
     * contains; a null one means it is not.
     */
    public boolean isFilterable()
    {
        return (contentVisibilityResponse != null);
    }
}
