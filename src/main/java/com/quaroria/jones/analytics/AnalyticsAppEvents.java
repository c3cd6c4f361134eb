/*
 * Turns activity lifecycle signals into analytics actions. The constructor injects its fields,
 * builds AppMetrics for the project id, and registers one handler on the started and resumed
 * signals and another on the paused and stopped signals. The first handler records activity names
 * and sends "AppStartup" once per foreground period. The second handler removes names, and when
 * none remain it sends "AppSentToBackground" and rearms the startup event.
 */
package com.quaroria.jones.analytics;

import android.app.Activity;
import android.content.Context;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.analytics.metrics.AppMetrics;
import com.quaroria.jones.configuration.SettingsService;
import com.quaroria.jones.signal.Signal;
import com.quaroria.jones.utils.ActivityLifecycleService;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * AnalyticsAppEvents acts as a wrapper around AnalyticsTracker, tracking app launch, app startup
 * and the app being sent to the background based on activity lifecycle signals.
 */
@Singleton
public class AnalyticsAppEvents {

    /**
     * Both handlers lock on this list. Start and resume each add a name, and each pause or stop
     * removes one occurrence. For activity A: start and resume give [A, A], pause gives [A], and
     * stop gives [], which sends the background event.
     */
    private final List<String> _startedActivities;
    private final AtomicBoolean _shouldDispatchStartupEvent = new AtomicBoolean(true);
    private final AtomicBoolean _needsContext = new AtomicBoolean(true);

    @Inject
    ActivityLifecycleService _activityLifecycleService;
    @Inject
    AnalyticsTracker _tracker;
    @Inject
    SettingsService _settingsService;

    private final Signal.Handler<Activity> _activityStartResumeHandler = new Signal.Handler<Activity>() {
        @Override
        public void onDispatch(Activity parameter) {
            _tracker.onActivityResume(parameter);

            synchronized (_startedActivities) {
                _startedActivities.add(parameter.getLocalClassName());

                // getAndSet(false) returns true only on the first call after the flag was rearmed,
                // so only the first start or resume per foreground period sends AppStartup.
                if (_shouldDispatchStartupEvent.getAndSet(false)) {
                    final Map<String, Object> stateObject = _appMetrics.getMapForObject();
                    _tracker.trackAction("AppStartup", stateObject);
                }
            }
        }
    };

    private final Signal.Handler<Activity> _activityPauseStopHandler = new Signal.Handler<Activity>() {
        @Override
        public void onDispatch(Activity parameter) {
            _tracker.onActivityPause();

            synchronized (_startedActivities) {
                _startedActivities.remove(parameter.getLocalClassName());

                if (_startedActivities.size() == 0) {
                    _shouldDispatchStartupEvent.set(true);
                    final Map<String, Object> stateObject = _appMetrics.getMapForObject();
                    _tracker.trackAction("AppSentToBackground", stateObject);
                }
            }
        }
    };

    private final AppMetrics _appMetrics;

    @Inject
    public AnalyticsAppEvents() {
        // This must run first, because _settingsService and _activityLifecycleService are read on
        // the following lines.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _appMetrics = new AppMetrics(_settingsService.getProjectId());

        _startedActivities = new LinkedList<String>();

        _activityLifecycleService.getActivityStartedSignal().add(_activityStartResumeHandler);
        _activityLifecycleService.getActivityResumedSignal().add(_activityStartResumeHandler);
        _activityLifecycleService.getActivityPausedSignal().add(_activityPauseStopHandler);
        _activityLifecycleService.getActivityStoppedSignal().add(_activityPauseStopHandler);
    }

    /**
     * Notifies Analytics when an activity has been created for context setup
     */
    public void activityCreated(final Context applicationContext) {
        // Only the first call ever reports the launch, since the flag is never set back to true.
        if (_needsContext.getAndSet(false)) {
            _tracker.trackApplicationLaunched(applicationContext);
        }
    }

}
