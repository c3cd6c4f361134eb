/*
 * Shows the preflight sign-in screen: a learn-more link, and a sign-in button that either sends an
 * already signed-in user straight to the drawer or starts the login flow. When
 * MainApplication.isPreflight() holds, an auth session helper is created, fed every lifecycle call
 * and activity result, and reports status changes to _statusCallback. On login that callback
 * checks the account before opening the drawer. On logout it clears the stored accounts and the
 * saved publication.
 */
package com.quaroria.jones.preflightview;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.adobe.creativesdk.foundation.auth.AdobeAuthException;
import com.adobe.creativesdk.foundation.auth.AdobeAuthSessionHelper;
import com.adobe.creativesdk.foundation.auth.AdobeAuthSessionLauncher;
import com.adobe.creativesdk.foundation.auth.AdobeUXAuthManager;
import com.quaroria.jones.MainApplication;
import com.quaroria.jones.R;
import com.quaroria.jones.collectionview.pinning.PinManager;
import com.quaroria.jones.configuration.SettingsService;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.utils.DpsActivity;
import com.quaroria.jones.utils.ExternalIntentHandler;
import com.quaroria.jones.utils.PreferencesService;

import javax.inject.Inject;

/**
 * Preflight login activity.
 *
 * Provides limited functionality, including user log in via SUSI and a link for more information.
 */
public class PreflightLoginActivity extends DpsActivity {

    /* Used for DI */
    @Inject
    PreferencesService _preferenceService;
    @Inject
    ExternalIntentHandler _externalIntentHandler;
    @Inject
    SettingsService _settingsService;
    @Inject
    PreflightModel _preflightModel;
    @Inject
    PinManager _pinManager;

    /* Used for SUSI login */
    private final AdobeUXAuthManager _uxAuthManager = AdobeUXAuthManager.getSharedAuthManager();
    /**
     * Stays null outside preflight mode, which is why every lifecycle forwarder below checks it
     * first.
     */
    public AdobeAuthSessionHelper _authSessionHelper = null;


    public PreflightLoginActivity() {
        // Dependency injection
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Let the layout go under a translucent status bar
        Window window = getWindow();
        // Passing the flag as both value and mask changes only that bit and leaves the window's
        // other flags alone.
        window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                        WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        setContentView(R.layout.activity_preflight_login);

        /* Open the learn more page */
        View learnMoreButton = findViewById(R.id.button_learn_more);
        learnMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _externalIntentHandler.handleUri(Uri.parse(getResources().getString(R.string.preflight_learn_more_url)));
            }
        });

        /* Launch SUSI to sign in */
        View signInButton = findViewById(R.id.button_sign_in);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPreflightSignInPressed();
            }
        });

        if (MainApplication.isPreflight()) {
            // _statusCallback is an instance field initializer, so it is already set here even
            // though it is declared further down.
            _authSessionHelper = new AdobeAuthSessionHelper(_statusCallback);
            _authSessionHelper.onCreate(savedInstanceState);
        }
    }

    public void onPreflightSignInPressed() {
        DpsLog.d(DpsLogCategory.PREFLIGHT, "SUSI: Sign in pressed");

        // Check if user is already logged in
        if(_uxAuthManager.isAuthenticated()){
            // This path skips _statusCallback, so the saved account is not compared and no
            // collections are unpinned.
            PreflightNavigator.goToDrawerActivity(this);
        }

        else {
            // The login result comes back through onActivityResult with request code 2002, which
            // hands it to the session helper when one exists.
            _uxAuthManager.login(new AdobeAuthSessionLauncher.Builder()
                    .withActivity(this)
                    .withRequestCode(2002)
                    .build());
        }
    }

    public AdobeAuthSessionHelper.IAdobeAuthStatusCallback _statusCallback =
            new AdobeAuthSessionHelper.IAdobeAuthStatusCallback() {
                @Override
                public void call(AdobeAuthSessionHelper.AdobeAuthStatus authStatus, AdobeAuthException authException) {
                    if(authStatus == AdobeAuthSessionHelper.AdobeAuthStatus.AdobeAuthLoggedIn) {
                        DpsLog.d(DpsLogCategory.PREFLIGHT, "SUSI: AdobeAuthLoggedIn");

                        // If the user has logged into a different account than is saved in memory then we need to
                        // unpin any collections they may have.
                        String savedAccountID = _preferenceService.getString("PreflightAccountInfo");
                        String currentAccountID = _uxAuthManager.getUserProfile().getAdobeID();
                        // A missing saved ID counts as a different account: saved null unpins,
                        // saved A with current B unpins, and A with A keeps the pins.
                        if (savedAccountID == null || !savedAccountID.equals(currentAccountID)) {
                            _pinManager.unpinAllCollections();
                        }

                        // Go directly to the preflight drawer view
                        PreflightNavigator.goToDrawerActivity(PreflightLoginActivity.this);
                    } else if(authStatus == AdobeAuthSessionHelper.AdobeAuthStatus.AdobeAuthLoggedOut) {
                        DpsLog.d(DpsLogCategory.PREFLIGHT, "SUSI: AdobeAuthLoggedOut");
                        _preflightModel.clearAccounts();
                        // PreflightDrawerActivity.onResume jumps to the collection activity
                        // whenever this key is non-null, so clearing it keeps a later sign-in on
                        // the projects screen.
                        _preferenceService.setString("PreflightPublication", null);
                    } else if(authStatus == AdobeAuthSessionHelper.AdobeAuthStatus.AdobeAuthLoginAttemptFailed) {
                        // Failed attempts are only logged; the screen stays as it is and the user
                        // can press sign in again.
                        DpsLog.d(DpsLogCategory.PREFLIGHT, "SUSI: AdobeAuthLoginAttemptFailed");
                    } else if(authStatus == AdobeAuthSessionHelper.AdobeAuthStatus.AdobeAuthLogoutAttemptFailed) {
                        DpsLog.d(DpsLogCategory.PREFLIGHT, "SUSI: AdobeAuthLogoutAttemptFailed");

                    }
                }
            };

    /**
     * Each lifecycle override calls super first and then forwards the same event to the helper,
     * keeping its session state in step with the activity.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (_authSessionHelper != null) {
            _authSessionHelper.onStart();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (_authSessionHelper != null) {
            _authSessionHelper.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (_authSessionHelper != null) {
            _authSessionHelper.onResume();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (_authSessionHelper != null) {
            _authSessionHelper.onStop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (_authSessionHelper != null) {
            _authSessionHelper.onDestroy();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is forwarded, not just request code 2002, before the superclass sees it.
        if (_authSessionHelper != null) {
            _authSessionHelper.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode,resultCode, data);
    }
}
