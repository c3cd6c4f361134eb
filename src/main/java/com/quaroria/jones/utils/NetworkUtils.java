package com.quaroria.jones.utils;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.net.ConnectivityManagerCompat;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.signal.PropertyChange;
import com.quaroria.jones.signal.Signal;
import com.quaroria.jones.signal.SignalFactory;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Provides application wide monitoring of network connection state.
 */
@Singleton
public class NetworkUtils 
{
    /**
     * Kept as the application context passed to the constructor, so registering the receiver does
     * not tie it to any one activity.
     */
    private Context _context;
    /**
     * Cached connectivity flag; isOnline only trusts it while at least one monitor is registered,
     * because otherwise no broadcast keeps it current.
     */
    private boolean _isConnected = false;
    private NetworkInfo _networkInfo = null;
    private ConnectivityManager _connectivityManager;
    /**
     * Identity is by equals and hashCode, so adding the same monitor twice counts once and one
     * stop call removes it.
     */
    private final Set<Object> _networkMonitors = new HashSet<Object>();
    private final SignalFactory.SignalImpl<PropertyChange<NetworkUtils>> _networkChangedSignal;

    /**
     * This broadcast receiver is registered when we need to manage the state of the network. It
     * hooks into the CONNECTIVITY_CHANGE notifications and routes them through our state change
     * detection logic. When the _networkMonitors set is empty, this receiver should not be
     * registered.
     */
    private BroadcastReceiver _connectivityReceiver = new BroadcastReceiver() 
    {
        @Override
        public void onReceive(Context context, Intent intent) 
        {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Runs on each connectivity broadcast; a null active network is passed through and
            // recorded as disconnected.
            updateNetworkInfo(cm.getActiveNetworkInfo());
        }
    };

    /**
     * Creates an instance of network utils.
     * @param signalFactory A factory... for generating signals!
     * @param app An application instance.
     */
    @Inject
    public NetworkUtils(SignalFactory signalFactory, Application app)
    {
        _context = app;

        // Ensure we stop monitoring network changes when activities pause
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {

            @Override
            public void onActivityStopped(Activity activity) {}

            @Override
            public void onActivityStarted(Activity activity) {}

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

            @Override
            public void onActivityResumed(Activity activity) {

                // Ensure that network monitoring is resumed
                monitorNetworkState(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {

                // Ensure that network monitoring is stopped
                stopMonitoringNetworkState(activity);
            }

            @Override
            public void onActivityDestroyed(Activity activity) {}

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
        });

        // Create the network state change signal
        _networkChangedSignal = 
            signalFactory.<PropertyChange<NetworkUtils>>createSignal();
    }

    /**
     * Sets up network state monitoring. Multiple objects may set up network state monitoring.
     * State monitoring is only initialized when the first object starts monitoring.
     *
     * An exactly matching call to stopMonitoringNetworkState must be made when monitoring is no
     * longer needed.
     *
     * @param monitor An object which requests network state monitoring.
     */
    public synchronized void monitorNetworkState(Object monitor)
    {
        // The receiver is registered only on the transition from zero monitors to one; the fresh
        // query seeds the cache, because no broadcast may arrive until the network changes.
        if (_networkMonitors.isEmpty())
        {
            DpsLog.d(DpsLogCategory.NETWORK, "Registering receiver to monitor network state.");
            _context.registerReceiver(_connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            updateNetworkInfo();
        }

        // Runs after registration so the empty check above still sees the set as it was before
        // this monitor joined.
        if (_networkMonitors.add(monitor))
        {
            DpsLog.d(DpsLogCategory.NETWORK, "Object added to monitor network state: %s", monitor);
        }
    }

    /**
     * Stops network state monitoring for the specified object. There must have been a prior
     * matching call to monitorNetworkState.
     *
     * @param monitor An object that no longer needs to monitor network state.
     */
    public synchronized void stopMonitoringNetworkState(Object monitor)
    {
        // Unregister only when this monitor is the last one left; stopping for an unknown monitor,
        // or with others still present, leaves the receiver registered.
        if (_networkMonitors.size() == 1 && _networkMonitors.contains(monitor))
        {
            DpsLog.d(DpsLogCategory.NETWORK, "Unregistering receiver that monitors network state.");
            _context.unregisterReceiver(_connectivityReceiver);
        }

        // A monitor that was never added is ignored here and only skips the log line.
        if (_networkMonitors.remove(monitor))
        {
            DpsLog.d(DpsLogCategory.NETWORK, "Object no longer needs to monitor network state: %s", monitor);
        }
    }

    /**
     * Queries network state and triggers state change detection logic as appropriate.
     */
    public void updateNetworkInfo()
    {
        // Uses the global application context instead of the stored one; both ask the same system
        // service.
        ConnectivityManager cm = 
            (ConnectivityManager) MainApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        updateNetworkInfo(cm.getActiveNetworkInfo());
    }

    /**
     * Executes state change detection logic for the freshly queried network info, updates the
     * stored network info and dispatches a state change signal if needed.
     * @param newNetworkInfo Updated network info.
     */
    synchronized void updateNetworkInfo(NetworkInfo newNetworkInfo)
    {
        // Fetched lazily and kept only for the metered check in the log output below.
        if (_connectivityManager == null)
        {
            _connectivityManager = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }

        boolean networkChanged = false;

        NetworkInfo oldNetworkInfo = _networkInfo;

        // A different network, or a switch to or from null, replaces the cache and recomputes the
        // connected flag.
        if (!areNetworkInfosEqual(_networkInfo, newNetworkInfo))
        {
            networkChanged = true;
            _networkInfo = newNetworkInfo;
            _isConnected = _networkInfo != null && _networkInfo.isConnected();
        }
        else if (_networkInfo != null && _networkInfo.isConnected() != _isConnected)
        {
            networkChanged = true;
            _isConnected = _networkInfo.isConnected();
        }

        if (networkChanged)
        {
            if (_networkInfo != null)
            {
                DpsLog.d(DpsLogCategory.UTILS, "Network: %s",
                         MoreObjects.toStringHelper(_networkInfo).add("type", _networkInfo.getTypeName())
                                 .add("subtype", _networkInfo.getSubtypeName())
                                 .add("extra", _networkInfo.getExtraInfo())
                                 .add("state", _networkInfo.getState())
                                 .add("detailedState", _networkInfo.getDetailedState())
                                 .add("isAvailable", _networkInfo.isAvailable())
                                 .add("isFailover", _networkInfo.isFailover())
                                 .add("isRoaming", _networkInfo.isRoaming())
                                 .add("reason", _networkInfo.getReason())
                                 .add("isMetered", ConnectivityManagerCompat.isActiveNetworkMetered(_connectivityManager))
                                 .toString());
            }
            else
            {
                DpsLog.d(DpsLogCategory.UTILS, "Network: none");
            }

            // Carries the previous and current info, either of which may be null; listeners run
            // synchronously while this object's lock is held.
            PropertyChange<NetworkUtils> networkChangedChange =
                new PropertyChange<NetworkUtils>(
                    this,
                    null,
                    oldNetworkInfo,
                    _networkInfo,
                    this);

            _networkChangedSignal.dispatch(networkChangedChange);
        }
    }

    /**
     * Checks if the device has Internet connectivity.
     * @return True if Internet Connectivity is available, False otherwise.
     */
    public synchronized boolean isOnline()
    {
        // Answers from the cache only while the receiver keeps it current; otherwise it asks the
        // system directly on every call.
        if (!_networkMonitors.isEmpty())
        {
            // a network monitor has been setup; assume cached value is good
            return _isConnected;
        }
        else
        {
            // no current network monitors; 
            // access current status directly
            ConnectivityManager cm = 
                (ConnectivityManager) MainApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo info = cm.getActiveNetworkInfo();
            
            return info != null && info.isConnected();
        }
    }

    /**
     * Signals a change in network state.
     * @return The signal.
     */
    public Signal<PropertyChange<NetworkUtils>> getNetworkChangedSignal()
    {
        return _networkChangedSignal;
    }

    /**
     * Utility for comparing two network info objects. This only considers fields important
     * to determine state change.
     * @param network1 The first network info to compare.
     * @param network2 The second network info to compare.
     * @return True if the two objects are equal, False if they are not.
     */
    boolean areNetworkInfosEqual(NetworkInfo network1, NetworkInfo network2)
    {
        boolean areEqual = true;

        // The same reference, or two nulls, counts as equal; exactly one null counts as unequal.
        if (network1 != network2)
        {
            if (network1 == null || network2 == null)
            {
                areEqual = false;
            }
            else
            {
                // isConnected is not compared here; the caller checks it separately against the
                // cached flag.
                areEqual = Objects.equal(network1.getType(), network2.getType()) &&
                       Objects.equal(network1.getSubtype(), network2.getSubtype()) &&
                       Objects.equal(network1.getState(), network2.getState()) &&
                       Objects.equal(network1.getDetailedState(), network2.getDetailedState()) &&
                       Objects.equal(network1.isAvailable(), network2.isAvailable()) &&
                       Objects.equal(network1.isFailover(), network2.isFailover()) &&
                       Objects.equal(network1.isRoaming(), network2.isRoaming()) &&
                       Objects.equal(network1.getExtraInfo(), network2.getExtraInfo()) &&
                       Objects.equal(network1.getReason(), network2.getReason());
            }
        }

        return areEqual;
    }
}
