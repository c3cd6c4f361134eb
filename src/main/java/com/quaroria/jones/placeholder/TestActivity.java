/*
 * Hosts one debug fragment at a time in the activity's content view, starting with the settings
 * fragment, and swaps fragments from two options menu items.
 */
package com.quaroria.jones.placeholder;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;

import com.quaroria.jones.utils.DpsActivity;

/**
 * Debug screen started from the drawer's test row. It shows the test settings, or the download
 * manager test, as picked from its menu.
 */
public class TestActivity extends DpsActivity {

    /**
     * Menu item ids, matched in onOptionsItemSelected.
     */
    private static final int MENU_SETTINGS = 1;
    private static final int MENU_DOWNLOADS = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a restore the fragment manager brings the shown fragment back itself.
        if (savedInstanceState == null) {
            showFragment(new TestSettingsFragment());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The order values keep Settings before Downloads; both show in the action bar when there
        // is room.
        menu.add(0, MENU_SETTINGS, 0, "Settings").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(0, MENU_DOWNLOADS, 1, "Downloads").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Each pick builds a new fragment, so returning to a screen starts it afresh rather
            // than restoring its earlier state.
            case MENU_SETTINGS:
                showFragment(new TestSettingsFragment());
                return true;
            case MENU_DOWNLOADS:
                showFragment(new TestDpsDownloadTaskFragment());
                return true;
            default:
                // Items not added here go to the superclass.
                return super.onOptionsItemSelected(item);
        }
    }

    private void showFragment(Fragment fragment) {
        // Replacing without a back stack means Back leaves the activity instead of returning to
        // the previous fragment.
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragment)
                .commit();
    }
}
