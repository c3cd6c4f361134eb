/*
 * Content that also exposes an Article and the Overlay data it holds.
 */
package com.quaroria.jones.content.overlays;

import com.quaroria.jones.articlemodel.Overlay;
import com.quaroria.jones.content.IContent;
import com.quaroria.jones.model.Article;

public interface IOverlayView extends IContent {
  Article getArticle();
  Overlay getData();
}
