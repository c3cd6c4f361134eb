/*
 * Lists the log categories DpsLog accepts, each with a LogCat tag and an enabled flag fixed at
 * construction. DpsLog reads isEnabled to drop messages and getTag to label them. Categories built
 * with the one-argument constructor are enabled, and those passing false are muted at every level.
 */
package com.quaroria.jones.debug.log;

public enum DpsLogCategory
{
    // LogCat allows only 23-character limits by default.

    // Dataflow Categories

    ACTIVITY("ACTIVITY"),

    /**
     * Muted, so every DpsLog call with this category returns without logging.
     */
    ANALYTICS("ANALYTICS", false),

    ARTICLE_CONTROLLER("ARTICLE_CONTROLLER"),

    ARTICLE_DOWNLOAD("ARTICLE_DOWNLOAD"),

    ARTICLE_PROCESSING("ARTICLE_PROCESSING"),

    ARTICLE_UPDATE("ARTICLE_UPDATE"),

    ARTICLE_VIEW("ARTICLE_VIEW"),

    AUDIO("AUDIO"),

    AUTHENTICATION("AUTHENTICATION"),

    AUTH_VIEW("AUTH_VIEW"),

    BACKDOOR("BACKDOOR"),

    BITMAP_POOLING("BITMAP_POOLING", false),

    BROWSE_PAGE_DOWNLOAD("BROWSE_PAGE_DOWNLOAD"),

    BROWSE_VIEW("BROWSE_VIEW"),

    CHUNKS("CHUNKS"),

    CONFIG("CONFIG"),

    CONTENT_LIFECYCLE("CONTENT_LIFECYCLE"),

    DATABASE("DATABASE"),

    DELIVERY("DELIVERY"),

    DOWNLOAD("DOWNLOAD"),

    /**
     * At exactly 23 characters, this tag fits without truncation.
     */
    IMAGE_SIZE_OPTIMIZATION("IMAGE_SIZE_OPTIMIZATION", false),

    DRAWER("DRAWER"),

    ENTITLEMENT("ENTITLEMENT"),

    ENTITY_DOWNLOAD("ENTITY_DOWNLOAD"),

    EXTERNAL_INTENT_HANDLER("EXTERNAL_INTENT_HANDLER"),

    FILE_PURGE("FILE_PURGE"),

    FILTERED_COLLECTIONS("FILTERED_COLLECTIONS"),

    FRAGMENT("FRAGMENT"),

    GESTURE("GESTURE", false),

    HTML("HTML"),

    HUD("HUD"),

    HYPERLINKS("HYPERLINKS"),

    JS_BRIDGE("JS_BRIDGE"),

    LIBRARY_VIEW("LIBRARY_VIEW"),

    LOGGING("LOGGING"),

    LOG_TEST("LOG_TEST"),

    MEMORY("MEMORY"),

    METERING("METERING"),

    MODEL("MODEL"),

    MSO("MSO"),

    NAVIGATION_CONTROLLER("NAVIGATION_CONTROLLER"),

    NETWORK("NETWORK"),

    OFFERS("OFFERS"),

    OPERATIONS("OPERATIONS"),

    OVERLAYS("OVERLAYS"),

    PARSING("PARSING"),

    PAYWALL("PAYWALL"),

    PDF("PDF"),

    PDF_FIT_WIDTH("PDF_FIT_WIDTH"),

    PDF_HYPER_LINK("PDF_HYPER_LINK"),

    PERFORMANCE("PERFORMANCE", false),

    PINNING("PINNING"),

    PLUGIN("PLUGIN"),

    PLUGIN_APPLICATION("PLUGIN_APPLICATION"),

    PLUGIN_CONTEXT("PLUGIN_CONTEXT"),

    PLUGIN_DEVICE("PLUGIN_DEVICE"),

    PLUGIN_USER("PLUGIN_USER"),

    PREFETCH("PREFETCH"),

    PREFLIGHT("PREFLIGHT"),

    PROOFING("PROOFING"),

    PURCHASING("PURCHASING"),

    PUSH("PUSH"),

    RENDERER("RENDERER", false),

    SCROLL_VIEW("SCROLL_VIEW"),

    SETTINGS("SETTINGS"),

    SHARED_RESOURCE("SHARED_RESOURCE"),

    TEMPORARY("TEMPORARY"),

    UPGRADE("UPGRADE"),

    UTILS("UTILS"),

    VIDEO("VIDEO"),

    VIEW_CONTROLLER("VIEW_CONTROLLER"),

    WEBVIEW("WEBVIEW");

    private final String _tag;
    /**
     * Defaults to true and is changed only by the two-argument constructor; the enum has no
     * setter.
     */
    private boolean _isEnabled = true;

    DpsLogCategory(String tag)
    {
        if (tag == null)
        {
            // A null tag becomes a placeholder so the length check below does not fail.
            tag = "INVALIDTAG";
        }
        // Tags longer than 23 characters keep their first 23; for example, a 26-character tag
        // loses its last three characters.
        _tag = tag.length() > 23 ? tag.substring(0, 23) : tag;
    }


    DpsLogCategory(String tag, boolean enabled)
    {
        this(tag);
        // Assigned after the chained constructor runs, so it overwrites the default of true.
        _isEnabled = enabled;
    }


    public boolean isEnabled()
    {
        return _isEnabled;
    }


    public String getTag()
    {
        return _tag;
    }
}
