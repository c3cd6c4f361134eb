/*
 * Hosts one InAppBrowserFragment in the layout's container under the tag "browser_fragment". The
 * first creation adds a new fragment. After recreation, the FragmentManager restores the fragment
 * reference from the saved Bundle, and a fresh fragment is added only when nothing comes back.
 * onSaveInstanceState stores the reference under that same key, so the key string must match in
 * all three places.
 */
package com.quaroria.jones;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.quaroria.jones.utils.DpsActivity;
import com.quaroria.jones.webview.InAppBrowserFragment;

/**
 * A class responsible for displaying a webpage in full screen.
 */
public class InAppBrowserActivity extends DpsActivity {

    /**
     * Set by addFragment or restored in onCreate; it is written to the saved state only when
     * non-null.
     */
    private Fragment _fragment = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_app_browser);

        if (savedInstanceState == null) {
            addFragment();
        }
        else {
            FragmentManager manager = getSupportFragmentManager();
            _fragment = manager.getFragment(savedInstanceState, "browser_fragment");
            if (_fragment == null) {
                addFragment();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void addFragment() {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();

        _fragment = new InAppBrowserFragment();
        // A retained fragment instance is kept across configuration changes rather than rebuilt
        // with the activity.
        _fragment.setRetainInstance(true);
        transaction.add(R.id.in_app_webview_container, _fragment, "browser_fragment");
        transaction.commit();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (_fragment != null) {
            FragmentManager manager = getSupportFragmentManager();
            manager.putFragment(outState, "browser_fragment", _fragment);
        }
    }

}
