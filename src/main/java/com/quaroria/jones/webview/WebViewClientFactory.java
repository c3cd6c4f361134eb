/*
 * Application-wide singleton factory that creates an InAppBrowserClient bound to a given Article.
 */
package com.quaroria.jones.webview;

import com.quaroria.jones.model.Article;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class WebViewClientFactory
{
    @Inject
    public WebViewClientFactory()
    {
    }


    /**
     * Returns a new client on each call; nothing is cached per article.
     */
    public InAppBrowserClient createInAppBrowserClient(Article article)
    {
        return new InAppBrowserClient(article);
    }
}
