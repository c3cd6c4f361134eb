package com.quaroria.jones;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.adobe.creativesdk.foundation.AdobeCSDKFoundation;
import com.adobe.creativesdk.foundation.auth.IAdobeAuthClientCredentials;
import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthIMSEnvironment;
import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthIdentityManagementService;
import com.adobe.creativesdk.foundation.internal.common.AdobeCommonApplicationContextHolder;
import com.quaroria.jones.analytics.AnalyticsAppEvents;
import com.quaroria.jones.configuration.SettingsService;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.model.Publication;
import com.quaroria.jones.model.factory.EntityFactory;
import com.quaroria.jones.model.joins.UnversionedReference;
import com.quaroria.jones.persistence.UpgradeHelper;
import com.quaroria.jones.utils.PerformanceLogger;
import com.quaroria.jones.utils.Version;
import com.quaroria.jones.utils.concurrent.BackgroundExecutor;
import com.newrelic.agent.android.NewRelic;

import dagger.ObjectGraph;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The MainApplication class provides the Android application object and helps configure all of the
 * DI resources.
 */
public class MainApplication extends Application implements IAdobeAuthClientCredentials {
    /**
     * Format versions below 1.7 are treated as unparseable by code that compares against this
     * constant.
     */
    public static final Version MINIMUM_PARSEABLE_FORMAT_VERSION = new Version(1, 7);

    private static Context _context;
    private ObjectGraph _graph;
    private static Activity _currentActivity;
    private static MainApplication _application;
    /**
     * Filled lazily by getPublication and replaced by setPublication; both are synchronized on the
     * class.
     */
    private static UnversionedReference<Publication> _publication = null;
    private static boolean _isFirstActivityLaunch = true;
    private static SettingsService _settingsService;
    private static EntityFactory _entityFactory;
    /**
     * Starts false and is never changed by the code in this class.
     */
    private static AtomicBoolean _hasRestrictedCollection = new AtomicBoolean(false);

    /**
     * App launch entry point.
     */
    @Override
    public void onCreate() {
        DpsLog.i(DpsLogCategory.PERFORMANCE, "App launched");

        // The statics are set before init() because isPerformance and the other resource getters
        // go through getAppContext().
        _context = getApplicationContext();
        _application = this;

        if (isPerformance()) {
            PerformanceLogger.init(_context);
            PerformanceLogger.timeStamp("APP_LAUNCH", "App launched");
        }

        // init() runs before super.onCreate(), so the object graph and the statics are ready
        // before the superclass call.
        init();
        super.onCreate();
    }

    protected void init() {
        // Builds the DI graph from getModules() and injects statics; everything fetched from the
        // graph below depends on this step.
        _graph = ObjectGraph.create(getModules().toArray());
        _graph.injectStatics();

        _entityFactory = getApplicationGraph().get(EntityFactory.class);
        _settingsService = getApplicationGraph().get(SettingsService.class);

        // The endpoint lookup runs off the launch thread, and an IOException from it is dropped
        // without retry.
        getApplicationGraph().get(BackgroundExecutor.class).execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // prefetch the delivery endpoint in the background
                    _settingsService.getDeliveryEndpoint();
                }
                catch (IOException e) {
                    // ignore
                }
            }
        });

        // Upgrade old app data as necessary
        getApplicationGraph().get(UpgradeHelper.class).upgradeViewer();

        // track application starts.
        getApplicationGraph().get(AnalyticsAppEvents.class).activityCreated(this);

        // Preflight builds start the Creative SDK; non-production ones first point identity
        // management at the stage US environment.
        if (isPreflight()) {
            if (!_settingsService.isProduction()) {
                AdobeCommonApplicationContextHolder applicationContextHolder = AdobeCommonApplicationContextHolder.getSharedApplicationContextHolder();
                applicationContextHolder.setApplicationContext(getApplicationContext());
                AdobeAuthIdentityManagementService.getSharedInstance().setEnvironment(AdobeAuthIMSEnvironment.AdobeAuthIMSEnvironmentStageUS);
            }
            AdobeCSDKFoundation.initializeCSDKFoundation(getApplicationContext());
        }

        // NewRelic starts only when a token resource is present, and the token is read again for
        // the builder.
        if (getNewRelicToken() != null) {
            DpsLog.i(DpsLogCategory.SETTINGS, "Starting NewRelic");
            if (isPerformance()) {
                PerformanceLogger.startTimeStamp("NEW_RELIC", "NewRelic init");
            }

            NewRelic.withApplicationToken(getNewRelicToken()).withApplicationVersion(getViewerVersion())
                    .withInteractionTracing(false)
                    .withLoggingEnabled(false)
                    .start(this);

            if (isPerformance()) {
                PerformanceLogger.endTimeStamp("NEW_RELIC", "NewRelic init");
            }
        }
    }

    /**
     * Utility method to get the configured list of modules used with DI.
     * 
     * @return The list of modules for DI configuration.
     */
    protected List<Object> getModules() {
        // The list holds a single ApplicationModule bound to this application; subclasses may
        // override it to supply other modules.
        return Arrays.asList(new Object[]{new ApplicationModule(this)});
    }

    /**
     *
     * @return A Context object that can be used when a specific app context is not available.
     */
    public static Context getAppContext() {
        return _context;
    }

    /**
     * @return The current Activity being displayed to the user, or null if there is none.
     */
    public static Activity getCurrentActivity() {
        return _currentActivity;
    }

    /**
     * Set the current activity
     * 
     * @param currentActivity
     */
    public static void setCurrentActivity(final Activity currentActivity) {
        DpsLog.d(DpsLogCategory.ACTIVITY, "MainApplication.setCurrentActivity(): %s", currentActivity);
        _currentActivity = currentActivity;
    }

    /**
     * Synchronized, lazily created access to the app's publication. It is loaded from the database
     * or created and persisted if none exists yet.
     * 
     * @return Will return an {@link UnversionedReference} that points to the app's current publication.
     */
    public synchronized static UnversionedReference<Publication> getPublication() {
        // The id is the project id with "urn:" in front; for a project id p the lookup key is
        // "urn:p".
        if (_publication == null) {
            String projectId = "urn:" + _settingsService.getProjectId();
            // Database access is serialized on the shared lock; the outer synchronized only guards
            // _publication.
            synchronized (UnversionedReference.DATABASE_LOCK) {
                try {
                    _publication = UnversionedReference.getDao()
                            .queryForId(projectId);
                }
                catch (SQLException e) {
                    // A SQL failure is logged and leaves _publication null, so the code falls
                    // through and creates a new publication.
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load unversioned Publication reference from database");
                }
            }
            // With no stored reference, a publication is created and persisted in the background,
            // and its reference is cached.
            if (_publication == null) {
                Publication publication = _entityFactory.createPublication(_settingsService.getProjectId(), _settingsService.getPublicationHref());
                publication.backgroundPersist();
                _publication = _entityFactory.getOrCreateUnversionedReference(publication.getEntityId(), publication);
            }
        }
        return _publication;
    }

    public synchronized static void setPublication(UnversionedReference<Publication> publication) {
        // Every reference passed in is marked for auto-update and persisted before it becomes the
        // current one.
        publication.setTryAutoUpdate(true);
        publication.backgroundPersist();

        _publication = publication;
    }

    /**
     * 
     * @return Returns a reference to the single instance of the MainApplication Object
     */
    public static MainApplication getApplication() {
        return _application;
    }

    /**
     * Convenience method used to be able to look up a string by id from other classes.
     * 
     * @param stringId
     *            The id value of the string to display.
     * @return The desired string
     */
    public static String getResourceString(int stringId) {
        Context context = getAppContext();
        return context.getResources().getString(stringId);
    }

    public ObjectGraph getApplicationGraph() {
        return _graph;
    }

    public static boolean getIsFirstActivityLaunch() {
        return _isFirstActivityLaunch;
    }

    /**
     * Stores that the first activity has launched, useful for screen tracking as
     * this callback will also fire when the app is unpaused.
     * 
     * @param value
     *            true if an activity has been tracked as created, otherwise false
     */
    public static void setIsFirstActivityLaunch(boolean value) {
        _isFirstActivityLaunch = value;
    }

    @Override
    public String getClientID() {
        return "YOUR_CLIENT_ID";
    }

    @Override
    public String getClientSecret() {
        // The secret returned depends on whether the settings report production or stage.
        return _settingsService.isProduction() ? "YOUR_PRODUCTION_CLIENT_SECRET" : "YOUR_STAGE_CLIENT_SECRET";
    }

    public static boolean isPreflight() {
        return getAppContext().getResources().getBoolean(R.bool.isPreflight);
    }

    public static boolean isPerformance() {
        return getAppContext().getResources().getBoolean(R.bool.isPerformance);
    }

    public static String getViewerVersion() {
        return getAppContext().getResources().getString(R.string.viewerVersion);
    }

    static String getNewRelicToken() {
        return getAppContext().getResources().getString(R.string.newRelicToken);
    }

    public static String getGitHash() {
        return getAppContext().getResources().getString(R.string.gitHash);
    }

    public static boolean isTablet() {
        return getAppContext().getResources().getBoolean(R.bool.isTablet);
    }

}
