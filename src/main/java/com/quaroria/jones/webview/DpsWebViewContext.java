/*
 * Holds the values a web view needs to render one content element and to report back to it. The
 * values are the view, its collection context, the element, an id, the migrated flag, a lifecycle
 * delegate, and three display flags. All of them are set in the constructor, and the class
 * provides only getters, with no setters.
 */
package com.quaroria.jones.webview;

import com.quaroria.jones.collectionview.CollectionContext;
import com.quaroria.jones.content.delegates.IContentLifecycle;
import com.quaroria.jones.model.ContentElement;

/**
 * Context class holding data needed for web view rendering and communicating back to the content.
 */
public class DpsWebViewContext {
    /**
     * Unlike the other fields, this one is not final.
     */
    private DpsAbstractWebView _dpsAbstractWebView;
    private final CollectionContext _context;
    private final ContentElement _contentElement;
    private final String _id;
    /**
     * This is the flag that the client uses to pick between the migrated and the Jupiter script
     * folders.
     */
    private final boolean _isMigrated;
    private final boolean _scaleContentToFit;
    private final boolean _useTransparentBackground;
    private final boolean _userInteractionEnabled;
    /**
     * Used to report lifecycle events back to the content.
     */
    private final IContentLifecycle _lifecycleDelegate;

    /**
     * The arguments are stored exactly as given, with no null checks or copying.
     */
    public DpsWebViewContext(DpsAbstractWebView dpsAbstractWebView, CollectionContext context, ContentElement contentElement, String id, boolean isMigrated, IContentLifecycle lifecycleDelegate, boolean scaleContentToFit, boolean useTransparentBackground, boolean userInteractionEnabled)
    {
        _dpsAbstractWebView = dpsAbstractWebView;
        _context = context;
        _contentElement = contentElement;
        _id = id;
        _isMigrated=isMigrated;
        _lifecycleDelegate = lifecycleDelegate;
        _scaleContentToFit = scaleContentToFit;
        _useTransparentBackground = useTransparentBackground;
        _userInteractionEnabled = userInteractionEnabled;
    }
    public DpsAbstractWebView getDpsAbstractWebView()
    {
        return _dpsAbstractWebView;
    }

    public CollectionContext getCollectionContext()
    {
        return _context;
    }

    public ContentElement getContentElement()
    {
        return _contentElement;
    }

    public String getId()
    {
        return _id;
    }

    public boolean getIsMigrated()
    {
        return _isMigrated;
    }

    public IContentLifecycle getContentLifecycle(){
        return _lifecycleDelegate;
    }

    public boolean getScaleContentToFit() {
        return _scaleContentToFit;
    }

    /**
     * These two flags only carry the caller's choice. Nothing in this class acts on them.
     */
    public boolean getUseTransparentBackground() { return _useTransparentBackground; }

    public boolean getUserInteractionEnabled() { return _userInteractionEnabled; }
}
