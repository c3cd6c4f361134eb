/*
 * Builds a Cordova-backed web view for one piece of content. Each call creates a fresh
 * DpsSystemWebView bound to the caller's context and wraps it in a DpsSystemWebViewEngine and then
 * a DpsCordovaWebViewImpl. That view is initialized with preferences and plugin entries. Those
 * come from the Cordova config.xml only when extensibility is enabled for the content element;
 * otherwise they are empty. A counter of active views goes up on each creation and down on each
 * release, and both changes run while holding the _webViewPool lock.
 */
package com.quaroria.jones.webview;

import android.content.Context;

import com.quaroria.jones.collectionview.CollectionActivity;
import com.quaroria.jones.collectionview.CollectionContext;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.model.ContentElement;
import com.quaroria.jones.utils.ExtensibilityUtils;
import com.quaroria.jones.utils.concurrent.BackgroundExecutor;

import java.util.ArrayList;
import java.util.Stack;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.PluginEntry;

@Singleton
public class DpsCordovaWebViewFactory {

    /**
     * Set by the inject adapter right after construction; createDpsCordovaWebView dereferences it,
     * so it must not be called on an instance built without injection.
     */
    @Inject ExtensibilityUtils _extensibilityUtils;

    /**
     * Changed only while _webViewPool is locked: incremented in createWebView, which is reached
     * from getWebView, and decremented in releaseWebView.
     */
    private int                                        _activeWebViews = 0;

    /**
     * Used as the monitor for getWebView and releaseWebView.
     */
    private final Stack<DpsSystemWebView>              _webViewPool = new Stack<>();

    @Inject
    public DpsCordovaWebViewFactory(BackgroundExecutor backgroundExecutor) {
    }

    public void prime(Context context) {
    }

    public DpsCordovaWebView createDpsCordovaWebView(DpsWebViewContext dpsWebViewContext) {

        CordovaPreferences cordovaPreferences = new CordovaPreferences();
        // These empty defaults are what a non-extensible element gets, so such views are
        // initialized with no plugin entries.
        ArrayList<PluginEntry> pluginEntries = new ArrayList<PluginEntry>();

        CollectionContext collectionContext = dpsWebViewContext.getCollectionContext();
        CollectionActivity collectionActivity = collectionContext.getActivity();
        ContentElement contentElement = dpsWebViewContext.getContentElement();

        CordovaInterfaceImpl cordovaInterface = new DpsCordovaInterfaceImpl(collectionActivity);

        boolean isExtensibilityEnabled = _extensibilityUtils.isExtensibilityEnabled(contentElement);
        if (isExtensibilityEnabled) {
            ConfigXmlParser parser = new ConfigXmlParser();
            // Parses the config.xml resource packaged with the activity's app to get preferences
            // and plugin declarations.
            parser.parse(collectionActivity);

            cordovaPreferences = parser.getPreferences();
            // Attaches the launching Intent's extras so Cordova preference lookups can also read
            // values passed in the Intent.
            cordovaPreferences.setPreferencesBundle(collectionActivity.getIntent().getExtras());

            pluginEntries = parser.getPluginEntries();
        }

        // getWebView also counts the new view as active, so every view returned here should later
        // be passed to releaseWebView.
        DpsSystemWebViewEngine dpsSystemWebViewEngine = new DpsSystemWebViewEngine(getWebView(dpsWebViewContext), cordovaPreferences);
        DpsCordovaWebView dpsCordovaWebView = new DpsCordovaWebViewImpl(dpsSystemWebViewEngine);
        if (!dpsCordovaWebView.isInitialized()) {
            dpsCordovaWebView.init(cordovaInterface, pluginEntries, cordovaPreferences);
        }
        // Runs after init because the plugin manager handed to the interface is created during
        // init.
        cordovaInterface.onCordovaInit(dpsCordovaWebView.getPluginManager());

        return dpsCordovaWebView;
    }

    public void releaseWebView(DpsCordovaWebView dpsCordovaWebView) {
        synchronized (_webViewPool) {
            DpsLog.d(DpsLogCategory.WEBVIEW, "WebView Released");

            DpsSystemWebViewEngine dpsSystemWebViewEngine = (DpsSystemWebViewEngine) dpsCordovaWebView.getEngine();
            dpsSystemWebViewEngine.getWebView();
            
            // Balances the increment made in createWebView for the released view.
            _activeWebViews--;
        }
    }

    /*****************/
    /* private methods                                                                                                  */
    /*****************/
    
    private DpsSystemWebView getWebView(DpsWebViewContext dpsWebViewContext) {
        synchronized (_webViewPool) {
            DpsLog.d(DpsLogCategory.WEBVIEW, "WebView Created - Pool Exhausted");

            // The collection activity serves as the Android Context for the new WebView.
            Context context = dpsWebViewContext.getCollectionContext().getActivity();
            DpsSystemWebView newWebView = createWebView(context);
            newWebView.setContext(dpsWebViewContext);
            return newWebView;
        }
    }

    private DpsSystemWebView createWebView(Context context) {
        _activeWebViews++;
        return new DpsSystemWebView(context);
    }
}
