/*
 * Singleton that tracks the user's push opt-in and drives GCM registration through
 * RegistrationIntentService. When settings allow push outside preview mode, the constructor
 * registers a local receiver for "PushRegistrationComplete" and a network-change handler;
 * regaining connectivity re-applies the stored opt-in. setUserPushOptIn is the central decision:
 * it caches the opt-in and either starts registration or stops the service and clears the token.
 * _isInitialized keeps registration from starting twice and is reset on failure, on missing Play
 * Services or on opt-out so that a later call can retry; on success the network handler is
 * removed.
 */
package com.quaroria.jones.push;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.analytics.AnalyticsTracker;
import com.quaroria.jones.configuration.SettingsService;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.signal.PropertyChange;
import com.quaroria.jones.signal.Signal;
import com.quaroria.jones.utils.NetworkUtils;
import com.quaroria.jones.utils.PreferencesService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PushService {

  @Inject SettingsService _settingsService;
  @Inject AnalyticsTracker _analyticsTracker;
  @Inject PreferencesService _preferencesService;
  @Inject NetworkUtils _networkUtils;

  private boolean _isReceiverRegistered = false;
  /**
   * Becomes true when registration starts and stays true unless a failure or an opt-out resets it.
   */
  private final AtomicBoolean _isInitialized = new AtomicBoolean(false);
  /**
   * Null until the first isPlayServicesAvailable call; after that the result is kept for the life
   * of this instance.
   */
  AtomicBoolean _isPlayServiceAvailable = null;
  /**
   * Null until the first isUserOptedIn or setUserPushOptIn call, which is how "not yet decided" is
   * distinguished from false.
   */
  private Boolean _isUserOptedIn = null;

  private final Signal.Handler<PropertyChange<NetworkUtils>> _networkChangedHandler =
      new Signal.Handler<PropertyChange<NetworkUtils>>() {
        @Override
        public void onDispatch(PropertyChange<NetworkUtils> data) {
          NetworkInfo oldValue = (NetworkInfo) data.getOldValue();
          NetworkInfo newValue = (NetworkInfo) data.getNewValue();

          // Wait till we have a connection and then attempt to register with GCM
          if ((oldValue == null || !oldValue.isConnected()) && newValue != null
              && newValue.isConnected()) {
            DpsLog.d(DpsLogCategory.PUSH, "We're back online. Attempt to register with GCM.");
            // With an unchanged opt-in of true, setUserPushOptIn still retries registration when
            // _isInitialized is false.
            setUserPushOptIn(_preferencesService.getBoolean(PreferencesService.PUSH_ENABLED_STATUS));
          }
        }
      };

  private final BroadcastReceiver _registrationBroadcastReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      SharedPreferences sharedPreferences =
          PreferenceManager.getDefaultSharedPreferences(context);
      // RegistrationIntentService writes this flag before broadcasting; true means a token was
      // obtained and the topics were subscribed.
      boolean sentToken = sharedPreferences
          .getBoolean("pushTokenSentToServer", false);

      if (sentToken) {
        DpsLog.d(DpsLogCategory.PUSH, "Token retrieved and sent to server! You can now use gcm...");
        // Once registration has succeeded, reconnects no longer need to retry it.
        _networkUtils.getNetworkChangedSignal().remove(_networkChangedHandler);

      } else {
        // Clearing the guard lets the next reconnect or setUserPushOptIn call start registration
        // again.
        _isInitialized.set(false);
        DpsLog.w(DpsLogCategory.PUSH,
            "An error occurred while either fetching the InstanceID token, "
                + "sending the fetched token to the server or subscribing to the PubSub topic.");
      }
    }
  };

  @Inject
  public PushService() {
    // The checks below read _settingsService and _networkUtils, so injection has to happen before
    // them; the adapter assigns the same fields again after construction.
    MainApplication.getApplication().getApplicationGraph().inject(this);

    // In preview mode, or with push disabled, neither the receiver nor the network handler is
    // installed, so registration results and reconnects go unobserved.
    if (!_settingsService.isPreview() && _settingsService.isPushEnabled()) {
      registerReceiver();
      _networkUtils.getNetworkChangedSignal().add(_networkChangedHandler);
    }
  }

  /**
   * Registers the app with GCM by kicking off the {@link RegistrationIntentService}.
   */
  private void registerAppWithGcm() {

    // Of two concurrent callers, only the one that flips false to true starts the service; the
    // other returns without doing anything.
    if (_isInitialized.compareAndSet(false, true)) {

      if (isPlayServicesAvailable()) {
        // Start IntentService to register this application with GCM.
        Intent intent = new Intent(MainApplication.getAppContext(), RegistrationIntentService.class);
        MainApplication.getAppContext().startService(intent);
      } else {
        // The guard is reset, but the cached false availability means retries on this instance
        // keep landing here.
        _isInitialized.set(false);
      }
    }
  }

  private void registerReceiver() {
    // The flag keeps the receiver registered at most once.
    if (!_isReceiverRegistered) {
      LocalBroadcastManager.getInstance(MainApplication.getAppContext())
          .registerReceiver(_registrationBroadcastReceiver,
              new IntentFilter("PushRegistrationComplete"));
      _isReceiverRegistered = true;
    }
  }

  public boolean isPlayServicesAvailable() {

    if (_isPlayServiceAvailable == null) {

      GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
      int resultCode = apiAvailability.isGooglePlayServicesAvailable(MainApplication.getAppContext());
      if (resultCode != ConnectionResult.SUCCESS) {
        // The resolution dialog needs an activity, so with no current activity nothing is shown;
        // either way availability is cached as false.
        if (apiAvailability.isUserResolvableError(resultCode)) {
          Activity currentActivity = MainApplication.getCurrentActivity();
          if (currentActivity != null) {
            apiAvailability.getErrorDialog(currentActivity, resultCode,
                9000).show();
          }
        } else {
          DpsLog.e(DpsLogCategory.PUSH, "This device is not supported.");
        }
        _isPlayServiceAvailable = new AtomicBoolean(false);
      } else {
        _isPlayServiceAvailable = new AtomicBoolean(true);
      }
    }

    return _isPlayServiceAvailable.get();
  }

  public synchronized boolean isUserOptedIn() {

    // Initialize to the last known preference
    if (_isUserOptedIn == null) {
      // Loading goes through setUserPushOptIn, so it can also start registration or run the
      // opt-out path.
      setUserPushOptIn(_preferencesService.getBoolean(PreferencesService.PUSH_ENABLED_STATUS));
    }

    // setUserPushOptIn always assigns a value on the first call, so this unboxing does not meet
    // null.
    return _isUserOptedIn;
  }

  public synchronized void setUserPushOptIn(Boolean userOptIn) {

    // Initialize to the app's push preference if userOptIn is null
    boolean shouldUserOptIn = userOptIn == null
        ? !_settingsService.isPreview() && _settingsService.isPushEnabled()
        : userOptIn;

    // If this is the initial load or the opt-in preference has changed, we need to act on it
    if (_isUserOptedIn == null || _isUserOptedIn != shouldUserOptIn) {
      _isUserOptedIn = shouldUserOptIn;

      if (shouldUserOptIn) {
        registerAppWithGcm();
      } else {
        userOptedOut();
      }
    } else if (_isUserOptedIn && !_isInitialized.get()) {
      // The opt-in settings haven't changed but the app's not initialized, try to initialize it
      registerAppWithGcm();
    }
  }

  public void setGcmToken(String token) {
    // userOptedOut passes null here.
    _analyticsTracker.setPushIdentifier(token);
  }

  private void userOptedOut() {
    // Stop IntentService to register this application with GCM.
    Intent intent = new Intent(MainApplication.getAppContext(), RegistrationIntentService.class);
    // Asks the system to stop any registration that is still running.
    MainApplication.getAppContext().stopService(intent);

    setGcmToken(null);
    // Resetting the guard lets a later opt-in start registration again.
    _isInitialized.set(false);
  }
}
