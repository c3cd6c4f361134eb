/*
 * Supplies SharedPreferences objects from the application context, either a named preferences file
 * with a given mode or the app's default preferences; PreferencesService reads its default
 * preferences through this factory.
 */
package com.quaroria.jones.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.quaroria.jones.MainApplication;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SharedPreferencesFactory {

    @Inject
    public SharedPreferencesFactory() {
    }

    /**
     * name and mode pass straight to Context.getSharedPreferences, which returns the same instance
     * for the same name within the process.
     */
    public SharedPreferences getSharedPreferences(String name, int mode) {
        return MainApplication.getAppContext().getSharedPreferences(name, mode);
    }

    public SharedPreferences getDefaultSharedPreferencesFromPreferenceManager() {
        return PreferenceManager.getDefaultSharedPreferences(MainApplication.getAppContext());
    }

}
