package com.quaroria.jones.preflightview;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Pair;
import android.widget.TextView;

import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthManager;
import com.quaroria.jones.MainApplication;
import com.quaroria.jones.R;
import com.quaroria.jones.proofing.ProofingService;
import com.quaroria.jones.utils.DpsActivity;
import com.quaroria.jones.utils.PreferencesService;
import com.quaroria.jones.utils.UriUtils;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 *
 * Drawerized Preflight activity.
 *
 * When the user clicks the hamburger menu, a pop-out drawer displays the profile and legal links.
 * The central screen shows the PreflightProjectsFragment.
 */
public class PreflightDrawerActivity extends DpsActivity {

    /* Drawer */
    private RecyclerView _drawerList;
    private PreflightDrawerAdapter _drawerAdapter;
    private DrawerLayout _drawerLayout;
    private List<Pair<String, Uri>> _drawerOptions;
    private ActionBarDrawerToggle _drawerToggle;

    /* Toolbar */
    private TextView _title;
    private Toolbar _toolbar;

    /* Other */
    @Inject PreferencesService _preferencesService;

    /**
     * Injection runs in the constructor so _preferencesService is set before any lifecycle
     * callback, including the first onResume.
     */
    public PreflightDrawerActivity() {
        // Dependency injection
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preflight_drawer);

        // Handle Drawer actions
        _drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        _drawerList = (RecyclerView) findViewById(R.id.left_drawer);
        // Order matters: the adapter shows these entries in list order between the profile row and
        // the legal row, at positions 1 to 3.
        _drawerOptions = new ArrayList<>();
        _drawerOptions.add(new Pair<>(getResources().getString(R.string.preflight_drawer_terms_of_use),
                                      UriUtils.stringToAndroidUri(getResources().getString(R.string.preflight_drawer_terms_of_use_url))));
        _drawerOptions.add(new Pair<>(getResources().getString(R.string.preflight_drawer_privacy_policy),
                                      UriUtils.stringToAndroidUri(getResources().getString(R.string.preflight_drawer_privacy_policy_url))));
        _drawerOptions.add(new Pair<>(getResources().getString(R.string.preflight_drawer_third_party_notices),
                                      UriUtils.stringToAndroidUri(getResources().getString(R.string.preflight_drawer_third_party_notices_url))));
        // The three options are fixed after creation, so the list's size never depends on its
        // contents.
        _drawerList.setHasFixedSize(true);

        // Use a linear layout manager.
        _drawerList.setLayoutManager(new LinearLayoutManager(this));

        // Specify an adapter.
        _drawerAdapter = new PreflightDrawerAdapter(_drawerOptions, this);
        _drawerList.setAdapter(_drawerAdapter);

        // Set toolbar & main title
        _toolbar = (Toolbar) findViewById(R.id.drawer_toolbar);
        this.setSupportActionBar(_toolbar);
        // The home slot is where the drawer toggle draws its indicator.
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The title is shown in the custom _title view, so the toolbar's own title is hidden.
        this.getSupportActionBar().setDisplayShowTitleEnabled(false);
        _title = (TextView) findViewById(R.id.drawer_title);
        _title.setText(R.string.preflight_my_projects);

        // Drawer toggle
        _drawerToggle = new ActionBarDrawerToggle(this,
                _drawerLayout,
                _toolbar,
                R.string.openDrawer,
                R.string.closeDrawer);
        _drawerToggle.setDrawerIndicatorEnabled(true);
        _drawerLayout.setDrawerListener(_drawerToggle);

        // Display the first fragment
        FragmentManager fragmentManager = getSupportFragmentManager();
        PreflightProjectsFragment fragment = new PreflightProjectsFragment();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // This runs on every onCreate, including recreation, so any fragment restored under
        // "projects_fragment_tag" is replaced by a new one.
        fragmentTransaction.replace(R.id.preflight_fragment_container, fragment, "projects_fragment_tag");
        fragmentTransaction.commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A saved publication sends the user on to the collection screen on every resume. The
        // login screen clears this key on logout.
        if (_preferencesService.getString("PreflightPublication") != null) {
            PreflightNavigator.goToCollectionActivity(this);
        }

        // Return to the login screen if the user is no longer authenticated
        if (!AdobeAuthManager.sharedAuthManager().isAuthenticated()) {
            // Detaching the adapter stops the profile row from being bound again for a signed-out
            // user. The notify below then reaches no list.
            _drawerList.setAdapter(null);
            PreflightNavigator.goToLoginActivity(this);
        } else {
            // A signed-in device can be found for proofing; the service's notification leads to its switch.
            startService(new Intent(this, ProofingService.class).setAction("dps.action.ENABLE_PROOFING"));
        }
        // Refresh the drawer contents
        _drawerAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred
        _drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggles
        _drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        // If the drawer is open, close the drawer, otherwise back-out normally
        if(_drawerLayout.isDrawerOpen(_drawerList)) {
            _drawerLayout.closeDrawer(_drawerList);
        } else
            super.onBackPressed();
    }
}
