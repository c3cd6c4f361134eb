/*
 * Wraps a crossfade view with overlay identity: every display argument and the crossfade duration
 * go to the superclass, while the collection element, article and overlay are kept only to be
 * returned by the getters.
 */
package com.quaroria.jones.content.overlays;

import android.app.Activity;

import com.quaroria.jones.articlemodel.Overlay;
import com.quaroria.jones.content.CrossfadeView;
import com.quaroria.jones.content.IContent;
import com.quaroria.jones.content.LoadPriority;
import com.quaroria.jones.model.Article;
import com.quaroria.jones.model.joins.CollectionElement;
import com.quaroria.jones.signal.SignalFactory;

public class CrossfadeOverlayView extends CrossfadeView implements IOverlayView {

    /**
     * Apart from collectionElement, article and overlay, each argument is passed to the superclass
     * unchanged.
     */
    public CrossfadeOverlayView(
            Activity context,
            LoadPriority.ContentType showOnContentType,
            IContent background,
            IContent foreground,
            IContent viewport,
            SignalFactory signalFactory,
            CollectionElement collectionElement,
            Article article,
            Overlay overlay,
            int crossfadeDuration
    ) {
        super(context, showOnContentType, background, foreground, viewport, signalFactory, crossfadeDuration);
        _collectionElement = collectionElement;
        _article = article;
        _overlay = overlay;
    }

    @Override
    public Overlay getData() {
        return _overlay;
    }

    @Override
    public Article getArticle() {
        return _article;
    }

    public CollectionElement getCollectionElement() {
        return _collectionElement;
    }

    /**
     * Set once in the constructor and read only by the getters.
     */
    private final CollectionElement _collectionElement;
    private final Article _article;
    private final Overlay _overlay;
}
