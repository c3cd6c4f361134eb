/*
 * Shows the signed-in user's display name under a toolbar with a back arrow, plus a sign-out
 * action. onCreate finds the views, wires the toolbar and sign-out clicks, and builds a logout
 * observer. onResume and onPause register and unregister that observer with the shared auth
 * manager, so it only hears logouts while the screen is in the foreground. Sign-out opens a
 * confirmation dialog whose positive button logs out and unpins all collections, and a successful
 * logout then finishes the activity.
 */
package com.quaroria.jones.preflightview;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.adobe.creativesdk.foundation.auth.AdobeAuthException;
import com.adobe.creativesdk.foundation.auth.AdobeAuthUserProfile;
import com.adobe.creativesdk.foundation.auth.AdobeUXAuthManager;
import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthManager;
import com.adobe.creativesdk.foundation.internal.auth.IAdobeAuthLogoutObserver;
import com.quaroria.jones.MainApplication;
import com.quaroria.jones.R;
import com.quaroria.jones.collectionview.pinning.PinManager;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.utils.DeviceUtils;
import com.quaroria.jones.utils.DpsActivity;

import javax.inject.Inject;

/**
 * Provides account options.
 */
public class PreflightProfileActivity extends DpsActivity {

    /**
     * Dependencies that the preflight profile activity needs.
     */
    @Inject
    @SuppressWarnings("UnusedDeclaration")
    PinManager _pinManager;
    @Inject
    @SuppressWarnings("UnusedDeclaration")
    DeviceUtils _deviceUtils;

    /**
     * UI elements in the action bar.
     */
    private Toolbar _toolbar;
    private TextView _titleTextView;

    /**
     * UI elements in the layout.
     */
    private ImageView _profileAccountImageView;
    private TextView _profileNameTextView;
    private TextView _roleNameTextView;
    private TextView _companyNameTextView;
    private TextView _addressTextView;
    private View _signOutTextView;

    /**
     * Alert dialog to confirm that the user wants to sign out.
     */
    private AlertDialog _logoutDialog;

    /**
     * Receiving client for a IAdobeAuthLogoutObserver.
     */
    IAdobeAuthLogoutObserver _logoutClient = null;

    /**
     * Constructor for the preflight profile activity.
     */
    public PreflightProfileActivity() {
        // Injection runs in the constructor, so _pinManager and _deviceUtils are set before
        // onCreate and before any dialog callback uses them.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preflight_profile);
        _toolbar = (Toolbar) findViewById(R.id.profile_toolbar);
        _titleTextView = (TextView) findViewById(R.id.profile_title);
        _titleTextView.setText(R.string.preflight_my_account);
        _toolbar.setNavigationIcon(R.drawable.ic_action_back_white);
        _toolbar.setNavigationContentDescription(R.string.preflight_drawer_my_projects);
        _toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar arrow behaves like the system back button and returns to the
                // activity that launched this one.
                onBackPressed();
            }
        });

        _profileAccountImageView = (ImageView) findViewById(R.id.drawer_profile_picture);
        _profileNameTextView = (TextView) findViewById(R.id.profile_name_text_view);
        _roleNameTextView = (TextView) findViewById(R.id.role_name_text_view);
        _companyNameTextView = (TextView) findViewById(R.id.company_name_text_view);
        _addressTextView = (TextView) findViewById(R.id.address_text_view);
        _signOutTextView = findViewById(R.id.sign_out);

        _signOutTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logOut();
            }
        });

        AdobeAuthUserProfile profile = AdobeAuthManager.sharedAuthManager().getUserProfile();

        // Only the display name comes from the profile. The role, company and address rows are
        // hidden below, whatever the profile holds.
        _profileNameTextView.setText(profile.getDisplayName());

        _roleNameTextView.setVisibility(View.GONE);
        _companyNameTextView.setVisibility(View.GONE);
        _addressTextView.setVisibility(View.GONE);

        updateProfilePicture();

        // The observer is created here but only attached in onResume, which always comes after
        // onCreate.
        _logoutClient = new IAdobeAuthLogoutObserver() {
            @Override
            public void onSuccess() {

                // Any logout reported while the observer is registered closes this screen, not
                // only a logout started from it.
                finish();
            }

            @Override
            public void onError(AdobeAuthException authError) {
                DpsLog.e(DpsLogCategory.PREFLIGHT, "Error in Logout: %s", authError);
            }
        };
    }

    /**
     * Placeholder for loading the user's profile picture; currently does nothing.
     */
    private void updateProfilePicture() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        AdobeAuthManager.sharedAuthManager().registerLogoutClient(_logoutClient);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // This pairs with the registration in onResume, so a logout while the screen is paused
        // does not reach this observer.
        AdobeAuthManager.sharedAuthManager().unregisterLogoutClient(_logoutClient);
    }

    /**
     * Log the current user out.
     */
    private void logOut() {
        DpsLog.d(DpsLogCategory.PREFLIGHT, "SUSI: Sign out pressed");
        // The dialog is built on first use and kept, so repeated taps reuse one instance with its
        // listeners already attached.
        if (_logoutDialog == null) {
            _logoutDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.preflight_sign_out_confirmation_title)
                    .setMessage(R.string.preflight_sign_out_confirmation)
                    .setNegativeButton(R.string.preflight_sign_out_decline, null)
                    .setPositiveButton(R.string.preflight_sign_out, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Logout is started first and collections are unpinned right after.
                            // The activity closes only when the observer's onSuccess arrives.
                            AdobeUXAuthManager.getSharedAuthManager().logout();
                            _pinManager.unpinAllCollections();
                        }
                    })
                    .create();

            // Dialog buttons exist only once the dialog is shown, so the ids are assigned in
            // onShow rather than after create().
            _logoutDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {

                    Button positiveButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                    positiveButton.setId(R.id.preflight_signout_dialog_positive);

                    Button negativeButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
                    negativeButton.setId(R.id.preflight_signout_dialog_negative);
                }
            });

        }
        // This stops a second show() while the dialog is already visible, for example after a
        // double tap on sign-out.
        if (!_logoutDialog.isShowing()) {
            _logoutDialog.show();
        }
    }
}
