/*
 * Wraps the app's default SharedPreferences for reading and writing string and boolean settings.
 * The preferences object is fetched lazily through the injected SharedPreferencesFactory on first
 * use and reused afterwards. Overloads taking an int treat it as a string resource id, resolve it
 * to the key through the application context and delegate to the String-keyed form; the int
 * constants here are such ids.
 */
package com.quaroria.jones.utils;

import android.content.SharedPreferences;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.R;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PreferencesService {

    public static final int ANALYTICS_USAGE_TRACKING_STATUS               = R.string.pref_track_usage;
    public static final int PUSH_ENABLED_STATUS                           = R.string.pref_push_notification;
    public static final int METERED_DOWNLOAD_STATUS                       = R.string.pref_metered_download;

    /**
     * Cached by getSharedPreferences; null until the first read or write.
     */
    private SharedPreferences        _sharedPreferences                   = null;
    private SharedPreferencesFactory _sharedPreferencesFactory            = null;


    @Inject
    public PreferencesService(SharedPreferencesFactory sharedPreferencesFactory) {
        _sharedPreferencesFactory = sharedPreferencesFactory;
    }

    /**
     * Lazy: the factory is consulted only on the first call, and every getter and setter goes
     * through here.
     */
    public SharedPreferences getSharedPreferences() {
        if (_sharedPreferences == null) {
            _sharedPreferences = _sharedPreferencesFactory.getDefaultSharedPreferencesFromPreferenceManager();
        }
        return _sharedPreferences;
    }

    public void setString(String name, String value) {
        // apply updates the in-memory map at once and writes to disk asynchronously, so a disk
        // failure is not reported to the caller.
        getSharedPreferences().edit().putString(name, value).apply();
    }

    public void setBoolean(int id, boolean value) {
        String name = MainApplication.getAppContext().getString(id);
        setBoolean(name, value);
    }

    public void setBoolean(String name, boolean value) {
        getSharedPreferences().edit().putBoolean(name, value).apply();
    }

    /**
     * Returns null for an absent key instead of a default, so callers can tell unset from set.
     */
    public String getString(String name) {
        return getSharedPreferences().contains(name) ? getSharedPreferences().getString(name, null) : null;
    }

    public Boolean getBoolean(int id) {
        String name = MainApplication.getAppContext().getString(id);
        return getBoolean(name);
    }

    public Boolean getBoolean(String name) {
        // Boxed result: null means the key was never stored, while a stored false returns false;
        // PrimitiveUtils.safeAssign can collapse it to a primitive.
        return getSharedPreferences().contains(name) ? getSharedPreferences().getBoolean(name, false) : null;
    }

    /**
     * Unlike the single-argument form, an absent key yields defValue rather than null.
     */
    public boolean getBoolean(String name, boolean defValue) {
        return getSharedPreferences().getBoolean(name, defValue);
    }

}
