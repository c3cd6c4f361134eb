package com.quaroria.jones.configuration;

import android.content.Context;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.R;
import com.quaroria.jones.model.enums.Marketplace;
import com.quaroria.jones.signal.PropertyChange;
import com.quaroria.jones.signal.Signal;
import com.quaroria.jones.utils.BackdoorUtils;
import com.quaroria.jones.utils.HttpUtils;
import com.quaroria.jones.utils.NetworkUtils;
import com.quaroria.jones.utils.PreferencesService;
import com.quaroria.jones.utils.concurrent.BackgroundExecutor;
import com.google.common.base.Strings;
import com.google.common.primitives.Ints;
import com.google.common.primitives.Longs;

import java.io.IOException;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Provides easy ways to access dev settings inside of the app
 */
@Singleton
public class SettingsService {
    /**
     * Runs on the background executor, both once from the constructor and again on every network
     * change. The network-change handler is removed only after a successful fetch, so failures or
     * offline starts keep retrying.
     */
    private final Runnable _refreshEndpointsRunnable = new Runnable() {
        @Override
        public void run() {
            if ( _networkUtils.isOnline() ) {
                try {
                    _configurationService.getEndpoints(getConfigurationServiceUrl());
                    // Unregister only after the fetch succeeds; if getEndpoints throws, this line
                    // is skipped and the handler stays registered.
                    _networkUtils.getNetworkChangedSignal().remove(_networkChangeHandler);
                } catch ( IOException e ) {
                    // Ignored; the handler stays registered and retries on the next network change
                }
            }
        }
    };
    private LocalSettingsReader _localSettingsReader;
    private ConfigurationService _configurationService;
    private NetworkUtils _networkUtils;
    private Map<String, Object> _settings;
    /**
     * Lazily computed on the first isPreview call and cached for the life of this singleton, so
     * later setting changes are not seen.
     */
    private Boolean _isPreview = null;
    private Boolean _isPushEnabled = null;
    private BackgroundExecutor _backgroundExecutor;
    private HttpUtils _httpUtils;
    private PreferencesService _preferencesService;
    /**
     * Runs on whatever thread dispatches the signal and only hands off to the background executor,
     * so the network fetch never runs on that thread.
     */
    private Signal.Handler<PropertyChange<NetworkUtils>> _networkChangeHandler = new Signal.Handler<PropertyChange<NetworkUtils>>() {
        @Override
        public void onDispatch(PropertyChange<NetworkUtils> data) {
            _backgroundExecutor.execute(_refreshEndpointsRunnable);
        }
    };

    @Inject
    public SettingsService(LocalSettingsReader localSettingsReader, BackgroundExecutor backgroundExecutor, NetworkUtils networkUtils, BackdoorUtils backdoorUtils, ConfigurationService configurationService, HttpUtils httpUtils, PreferencesService preferencesService) {
        _localSettingsReader = localSettingsReader;
        _configurationService = configurationService;
        _networkUtils = networkUtils;
        _backgroundExecutor = backgroundExecutor;
        _httpUtils = httpUtils;
        _preferencesService = preferencesService;

        // Settings are read once here; every getter below reads this snapshot.
        _settings = _localSettingsReader.getSettings();

        // The handler is added before the first refresh is queued, so a refresh that succeeds can
        // always find it to remove.
        _networkUtils.getNetworkChangedSignal().add(_networkChangeHandler);
        _backgroundExecutor.execute(_refreshEndpointsRunnable);
        // isPreview is evaluated here, which fixes its cached value during construction.
        _httpUtils.setIsPreview(isPreview());
    }

    /**
     * Returns the String representation for the setting with the given path, or null if one isn't found.
     */
    public String getString(String path) {
        // The cast throws ClassCastException if the stored value is not a String, for example a
        // number or boolean in the settings map.
        return (String)_settings.get(path);
    }

    /**
     * Returns the Integer representation for the setting with the given path, or null if one isn't found.
     */
    public Integer getInteger(String path) {
        String value = getString(path);
        Integer i = null;
        if ( value != null ) {
            // tryParse returns null for non-numeric text or values outside int range, so callers
            // cannot tell "missing" from "malformed".
            i = Ints.tryParse(value);
        }
        return i;
    }

    public Long getLong(String string) {
        String value = getString(string);
        Long l = null;
        if ( value != null ) {
            l = Longs.tryParse(value);
        }
        return l;
    }

    /**
     * Return the Boolean representation for the setting with the given path, or null if one isn't found
     */
    public Boolean getBoolean(String path) {
        String value = getString(path);
        Boolean b = null;
        if ( value != null ) {
            // Only "true" or "false", in any letter case, are recognised; any other text yields
            // null, not false.
            if ( "true".equalsIgnoreCase(value) ) {
                b = true;
            } else if ( "false".equalsIgnoreCase(value) ) {
                b = false;
            }
        }
        return b;
    }

    public String getProjectId() {
        // In preflight the project id comes from stored preferences rather than the bundled
        // settings.
        if(MainApplication.isPreflight()){
            return _preferencesService.getString("PreflightPublication");
        }else{
            return getString("ProjectId");
        }
    }

    public String getConfigurationServiceUrl() {
        return getString("Endpoints/ConfigurationService");
    }

    public String getDeliveryEndpoint() throws IOException {
        if ( isPreview() ) {
            // Each call fetches endpoints through the configuration service and may do network
            // I/O, so call this off the UI thread.
            return (String) _configurationService.getEndpoints(getConfigurationServiceUrl()).get("preview_edge");
        }
        return (String) _configurationService.getEndpoints(getConfigurationServiceUrl()).get("edge");
    }
    
    /**
     * Reads only cached endpoints, with no I/O. It returns null if no cached entry exists for the
     * key.
     */
    public String getCachedDeliveryEndpoint() {
        if (isPreview()) {
            return (String) _configurationService.getCachedEndpoints().get("preview_edge");
        }
        return (String) _configurationService.getCachedEndpoints().get("edge");
    }

    public String getEntitlementEndpoint() throws IOException {
        return (String) _configurationService.getEndpoints(getConfigurationServiceUrl()).get("entitlement");
    }

    public String getLoggingEndpoint() throws IOException {
        return (String) _configurationService.getEndpoints(getConfigurationServiceUrl()).get("logging");
    }

    public String getAuthEndpoint() throws IOException {
        return (String) _configurationService.getEndpoints(getConfigurationServiceUrl()).get("amas");
    }

    public boolean isProduction() {
        // Throws NullPointerException when the configuration service URL is not set.
        String csUrl = getConfigurationServiceUrl().toLowerCase();
        // A URL containing "stage" or "jupiter", in any letter case, counts as non-production;
        // every other URL counts as production.
        boolean isStageOrDev = csUrl.contains("stage") || csUrl.contains("jupiter");
        return !isStageOrDev;
    }


    /**
     * @return The path to the publication for this device segment
     */
    public String getPublicationHref() {
        // Example: project id 42 on a phone gives "/publication/42?deviceSegment=phone_android".
        return "/publication/" + getProjectId() + "?deviceSegment=" + getSegmentName();
    }


    /**
     * Creates a new URL to the desired resource using the given relative path.
     * @param relativePath - relative path to the desired resource
     * @return The fully qualified path to the resource
     */
    public String createDeliveryUrl(String relativePath) throws IOException {
        if (relativePath == null || relativePath.isEmpty()) {
             throw new IllegalArgumentException("Provided relative paths must be " +
                     "non-null and non-empty");
        }

        String baseUrl = getDeliveryEndpoint();
        if (baseUrl == null) {
            throw new IllegalStateException("The app doesn't appear to have a delivery endpoint!");
        }

        return baseUrl + relativePath;
    }

    /**
     * Creates a new URL to the desired resource using the given relative path.  This function
     * pulls the endpoints from the cached endpoints of the configuration service.
     * @param relativePath - relative path to the desired resource
     * @return The fully qualified path to the resource or null if no cached delivery endpoint exists
     */
    public String createDeliveryUrlOnUiThread(String relativePath) {
        if (relativePath == null || relativePath.isEmpty()) {
            throw new IllegalArgumentException("Provided relative paths must be " +
                    "non-null and non-empty");
        }

        String baseUrl = getCachedDeliveryEndpoint();
        if (baseUrl == null) {
            return null;
        }

        return baseUrl + relativePath;
    }

    /**
     * Takes in a compiled url, and a relative uri to some other object, and creates a relative
     * url.  The relative uri can be a fully qualified URL, an absolute path from the root, or
     * a relative path from the currently compiled path.  This method handles all cases and returns
     * a full url for the relative uri.
     * @param currentPath The current compiled url.
     * @param relativePath A relative url to another object.
     * @return The full url for the relative uri.
     */
    public String createDeliveryUrl(String currentPath, String relativePath) throws IOException{
        // Any ":" marks the path as already fully qualified, and it is returned unchanged.
        if(!relativePath.contains(":")){
            if(relativePath.startsWith("/")){
                // A root path like "/a/b.png" is joined to the delivery endpoint.
                relativePath = this.createDeliveryUrl(relativePath);
            }else{
                String basePath = currentPath.substring(0, currentPath.lastIndexOf("/") + 1);
                relativePath = basePath + relativePath;
            }
        }
        return relativePath;
    }

    public Marketplace getMarketplace() {
        Marketplace marketplace;
        try {
            // A missing Marketplace setting causes a NullPointerException here; the catch turns it
            // into NONE.
            if(getString("Marketplace").equals("GooglePlay"))
            {
                marketplace = Marketplace.GOOGLE;
            }
            else {
                marketplace =  Marketplace.NONE;
            }
        } catch (Throwable e) {
            marketplace = Marketplace.NONE;
        }
        return marketplace;
    }

    public boolean isPreview() {
        if ( _isPreview == null ) {
            if(MainApplication.isPreflight()) {
                _isPreview = true;
            }
            else{
                // Preflight always counts as preview; otherwise a missing or unrecognised setting
                // counts as false.
                _isPreview = getBoolean("ShowUnpublishedContent");
                if (_isPreview == null) {
                    _isPreview = false;
                }
            }
        }
        return _isPreview;
    }

    public boolean isPushEnabled() {
        if ( _isPushEnabled == null ) {
            Context context = MainApplication.getAppContext();
            Boolean overrideOnBlankSenderId = getBoolean("PushEnabled");
            String gcmSenderId = context.getString(R.string.gcm_defaultSenderId);
            String googleAppId = context.getString(R.string.google_app_id);

            // Push is on only when both Google ids are non-empty. The PushEnabled setting can turn
            // push off but cannot turn it on without those ids. The result is cached after the
            // first call.
            _isPushEnabled = ( overrideOnBlankSenderId == null || overrideOnBlankSenderId )
                    && !Strings.isNullOrEmpty(gcmSenderId)
                    && !Strings.isNullOrEmpty(googleAppId);
        }

        return _isPushEnabled;
    }

    public String getSegmentName() {
        return MainApplication.isTablet() ? "tablet_android" : "phone_android";
    }
}
