/*
 * An IHtmlContract whose isViewerNavigationEnabled always returns true, regardless of page script.
 */
package com.quaroria.jones.webview;

public class MigratedHtmlContract implements IHtmlContract
{
    private final DpsSystemWebView _webView;

    public MigratedHtmlContract(final DpsSystemWebView dpsAbstractWebView)
    {
        _webView = dpsAbstractWebView;
    }

    @Override
    public boolean isViewerNavigationEnabled()
    {
        return true;
    }
}
