/*
 * Builds the settings screen: injection runs before super.onCreate, the action bar gets the
 * settings title and an up arrow, and on a fresh start SettingsFragment fills the content view. Up
 * finishes the activity and returns to the screen below it instead of opening a parent.
 */
package com.quaroria.jones.library.settings;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.R;
import com.quaroria.jones.utils.DpsActivity;

/**
 * The settings screen, opened from the drawer. It hosts {@link SettingsFragment}.
 */
public class SettingsActivity extends DpsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Injected before super.onCreate so fields are set before the base activity's creation
        // code runs.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.pref_title_settings);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // After a restore the fragment manager brings the fragment back itself.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
