/*
 * Single capability an HTML block reports: whether viewer navigation is enabled.
 */
package com.quaroria.jones.webview;

/**
 * Describes the operations that the HTML block supports.
 */
public interface IHtmlContract {
    boolean isViewerNavigationEnabled();
}
