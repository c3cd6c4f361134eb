/*
 * Maps requested URLs to bundled Cordova JavaScript assets. On the first lookup it builds a static
 * list holding cordova.js, cordova_plugins.js and every plugin file named in
 * www/cordova_plugins.js. Each later lookup then returns the www/ asset path of the first list
 * entry the URL ends with, or null when none match.
 */
package com.quaroria.jones.webview;

import android.content.res.AssetManager;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class DpsPluginJSInterceptor {
    /**
     * Static, so the list built once is shared by every instance and lookup.
     */
    private static List<String> _pluginJSList = new ArrayList<>();

    private static final Pattern _p = Pattern.compile("\"file\": ");
    /**
     * A single reusable matcher; it is only reset and used inside the synchronized initialize.
     */
    private static final Matcher _m = _p.matcher("");
    private static final AtomicBoolean _initialized = new AtomicBoolean(false);

    @Inject
    public DpsPluginJSInterceptor() {
    }

    public String getPluginJSAssetPath(String url) {
        initialize();
        for (String pluginJS : _pluginJSList) {
            // Suffix test, so a URL ending in cordova.js maps to "www/cordova.js" whatever its
            // host or directory.
            if (url.endsWith(pluginJS)) {
                return "www/" + pluginJS;
            }
        }
        return null;
    }

    private synchronized void initialize() {
        // The flag is set before loading, so if the asset cannot be read the list keeps just the
        // two core entries and loading is not tried again.
        if (!_initialized.getAndSet(true)) {
            InputStream is = null;
            try {
                _pluginJSList.add("cordova.js");
                _pluginJSList.add("cordova_plugins.js");
                AssetManager assetManager = MainApplication.getAppContext().getAssets();
                is = assetManager.open("www/cordova_plugins.js");
                if (is != null) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
                    String line;
                    while ((line = br.readLine()) != null) {
                        _m.reset(line);
                        if (_m.find()) {
                            // The start skips the opening quote after the match, and the end drops
                            // the closing quote and trailing comma. For "file": "plugins/a.js",
                            // end() is 8, so substring(9, 21) gives plugins/a.js.
                            String pluginFile = line.substring(_m.end() + 1, line.length() - 2);
                            _pluginJSList.add(pluginFile);
                        }
                    }
                }
            } catch (IOException ioe) {
                DpsLog.e(DpsLogCategory.PLUGIN, "cordova_plugins.js could not be read");
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        DpsLog.e(DpsLogCategory.PLUGIN, e, "InputStream for cordova_pluins.js could not be closed");
                    }
                }
            }
        }
    }
}
