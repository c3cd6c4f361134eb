package com.quaroria.jones.preflightview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthIdentityManagementService;
import com.quaroria.jones.MainApplication;
import com.quaroria.jones.R;
import com.quaroria.jones.configuration.SettingsService;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.model.factory.EntityFactory;
import com.quaroria.jones.model.preflight.MasterAccount;
import com.quaroria.jones.model.preflight.PreflightPublication;
import com.quaroria.jones.persistence.PersistenceManager;
import com.quaroria.jones.signal.SignalFactory;
import com.quaroria.jones.utils.AmasParser;
import com.quaroria.jones.utils.HttpUtils;
import com.quaroria.jones.utils.PreferencesService;
import com.quaroria.jones.utils.concurrent.BackgroundExecutor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The Preflight model.  This is created as a singleton and then injected dependencies are
 * populated.
 */
@Singleton
public class PreflightModel {

    /**
     * Dependencies that the preflight model needs.
     */
    @Inject
    @SuppressWarnings("UnusedDeclaration")
    BackgroundExecutor _executor;

    @Inject
    @SuppressWarnings("UnusedDeclaration")
    HttpUtils _httpUtils;

    @Inject
    @SuppressWarnings("UnusedDeclaration")
    AmasParser _amasParser;

    @Inject
    @SuppressWarnings("UnusedDeclaration")
    SettingsService _settingsService;

    @Inject
    @SuppressWarnings("UnusedDeclaration")
    EntityFactory _entityFactory;

    @Inject
    @SuppressWarnings("UnusedDeclaration")
    PersistenceManager _persistenceManager;

    @Inject
    @SuppressWarnings("UnusedDeclaration")
    PreferencesService _preferencesService;

    @Inject
    static SignalFactory _signalFactory;

    /**
     * List of the accounts of the user.
     */
    private List<MasterAccount> _accounts = null;

    /**
     * Set while an AMAS permission refresh is running, so that only one refresh runs at a time.
     */
    private final AtomicBoolean _hasCalledForAmasPermission = new AtomicBoolean(false);

    /**
     * Signal for when the permissions list has been updated.
     */
    private SignalFactory.SignalImpl<List<MasterAccount>> _accountsListRefreshed = null;

    /**
     * Alert dialog to show if the user has been logged out upstream.
     */
    private AlertDialog _alertDialog = null;

    /**
     * Activity that the alert dialog was built on.
     */
    private Activity _alertDialogActivity = null;

    /**
     * Constructor.
     */
    public PreflightModel() {
        // Fills the instance fields before the next two lines read them. _signalFactory is static,
        // so the static injection must already have set it before any instance is built.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _accountsListRefreshed = _signalFactory.createSignal();
        // Starts from the accounts the entity factory returns, so permission checks have data
        // before the first refresh finishes.
        _accounts = _entityFactory.getPreflightMasterAccounts();
    }

    /**
     * Get the signal that we trigger when the permissions have updated.
     *
     * @return Account list refreshed signal.
     */
    public SignalFactory.SignalImpl<List<MasterAccount>> getAccountListRefreshedSignal() {
        return _accountsListRefreshed;
    }

    /**
     * Get the list of accounts that this user is associated with.
     *
     * @return List of accounts.
     */
    @SuppressWarnings("unused")
    public List<MasterAccount> getAccounts() {
        return _accounts;
    }

    /**
     * Do the actual work of refreshing the user's list of accounts
     */
    public void refreshAccounts() {
        // Only the caller that flips the flag from false to true starts a request. Calls made
        // while a refresh is running return at once and receive the result through the refreshed
        // signal.
        if (_hasCalledForAmasPermission.compareAndSet(false, true)) {
            AdobeAuthIdentityManagementService ims = AdobeAuthIdentityManagementService.getSharedInstance();
            // The token is read on the calling thread and captured for the background task.
            final String token = ims.getAccessToken();
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {

                        Request.Builder requestBuilder = _httpUtils.createRequestBuilder();
                        // A GET to the auth endpoint plus "/permissions", authorised with the
                        // bearer token read above.
                        Request request = requestBuilder.url(_settingsService.getAuthEndpoint() + "/permissions")
                                .addHeader("Authorization", "Bearer " + token)
                                .addHeader("x-dps-api-key", "dps-int-Android-previewer")
                                .build();
                        // This is a blocking call, and it only ever runs on the background
                        // executor.
                        Response response = _httpUtils.getHttpClient().newCall(request).execute();
                        ResponseBody body = response.body();
                        try {
                            if (response.isSuccessful()) {
                                ArrayList<MasterAccount> accounts = _amasParser.parsePermissionResponse(body.byteStream());
                                if (accounts != null) {
                                    //sort user's publications and remove those they don't have permission to access
                                    for (MasterAccount ma : accounts) {
                                        List<PreflightPublication> publications = ma.getPublications();
                                        // Sorts in place by the publications' natural order, so
                                        // the list the account holds stays sorted after filtering.
                                        Collections.sort(publications);

                                        //check for overall master admin access to master accounts.
                                        //This permission grants full access to all masters in the publishing account
                                        //and does not support per master configuration of permissions.
                                        if (!ma.getPermissions().contains("master_admin")) { //no master admin access in account

                                            //permissions that grant access to a publication
                                            List<String> grantingPermissions = Arrays.asList(
                                                    "producer_content_add", "producer_content_delete", "producer_content_view", "producer_content_publish",
                                                    "producer_preview", "producer_layout_add", "producer_layout_delete", "producer_layout_view",
                                                    "producer_layout_publish"
                                            );

                                            Iterator<PreflightPublication> publicationIterator = publications.iterator();
                                            while (publicationIterator.hasNext()) {
                                                //only publications where the user has at least one content or layout autoriation will be viewable
                                                PreflightPublication pub = publicationIterator.next();
                                                // A publication stays if it shares at least one
                                                // permission with the list above. For example, one
                                                // holding only "producer_preview" stays, and one
                                                // holding none of the nine is removed. Removing
                                                // through the iterator avoids a
                                                // ConcurrentModificationException.
                                                if (Collections.disjoint(pub.getPermissions(), grantingPermissions)) {
                                                    publicationIterator.remove();
                                                }
                                            }
                                        }
                                    }
                                }
                                // Also reached when parsing returns null, which clears both the
                                // stored accounts and the persisted table.
                                setAccounts(accounts);

                            } else {
                                // Only a 404 clears the accounts; any other failure code keeps the
                                // previous list.
                                if (response.code() == 404) {
                                    setAccounts(null);
                                }
                                DpsLog.e(DpsLogCategory.PREFLIGHT, "Unsuccessful response code %s from AMAS", response.code());
                            }
                        } finally {
                            // The body is closed on both the success and the failure path.
                            if (body != null) {
                                try {
                                    body.close();
                                } catch (IOException e) {
                                    // Ignore
                                }
                            }
                        }

                    } catch (IOException e) {
                        // On a network error _accounts is left unchanged.
                        DpsLog.e(DpsLogCategory.PREFLIGHT, e, "Failed to make AMAS call");
                    }

                    // The signal is dispatched after every attempt, success or failure, with the
                    // current list, which may be null. The flag is reset only after dispatch
                    // returns, so a new refresh cannot start before listeners have run.
                    _accountsListRefreshed.dispatch(_accounts);
                    _hasCalledForAmasPermission.set(false);
                }
            });
        }
    }

    /**
     * Check if the user still has permission to view a given publication id.  This will be used while
     * viewing a collection, and is used to detect if a user's permission has been revoved while consuming an app.
     *
     * @param pubId the publication id in question.
     * @return true if the user still has permission to access this publication id.
     */
    public boolean isPublicationViewPermitted(String pubId) {
        // Returns false for a null id or for null or empty accounts. Otherwise it matches ids by
        // equality against the publications left after filtering.
        if (pubId != null && _accounts != null && !_accounts.isEmpty()) {
            for (MasterAccount account : _accounts) {
                for (PreflightPublication publication : account.getPublications()) {
                    if (publication.getId().equals(pubId)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Show the user a prompt that their access has been revoked.
     *
     * @param activity the activity on which to show the prompt.
     */
    public void showRevokeAccessPrompt(final Activity activity) {
        // The dialog is reused while the same activity is passed, and rebuilt when another activity
        // is passed. Later calls on the same activity only re-show it if it is hidden.
        if (_alertDialog != null && _alertDialogActivity != activity) {
            if (_alertDialog.isShowing() && !_alertDialogActivity.isFinishing() && !_alertDialogActivity.isDestroyed()) {
                _alertDialog.dismiss();
            }
            _alertDialog = null;
            _alertDialogActivity = null;
        }
        if (_alertDialog == null) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
            alertDialogBuilder.setTitle(activity.getResources().getString(R.string.preflight_access_removed_title));
            alertDialogBuilder.setMessage(activity.getResources().getString(R.string.preflight_access_removed_body));
            alertDialogBuilder.setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Clears the saved preflight selection before returning to the drawer.
                    _preferencesService.setString("PreflightOrientation", null);
                    _preferencesService.setString("PreflightPublication", null);
                    PreflightNavigator.goToDrawerActivity(activity);
                    _alertDialog = null;
                    _alertDialogActivity = null;
                }
            });
            // Not cancelable, so the OK button, with the cleanup above, is the only way out.
            alertDialogBuilder.setCancelable(false);
            _alertDialog = alertDialogBuilder.show();
            _alertDialogActivity = activity;
        } else if (!_alertDialog.isShowing()) {
            _alertDialog.show();
        }
    }

    /**
     * Clear the account information stored on this user.
     */
    public void clearAccounts() {
        setAccounts(null);
    }

    /**
     * Replace the stored accounts with the given list and persist it.
     *
     * @param accounts the new accounts list to set.
     */
    private void setAccounts(List<MasterAccount> accounts) {
        try {
            // The table is cleared only if it exists. An SQL error is logged, and the in-memory
            // list is still replaced.
            if (MasterAccount.getDao().isTableExists()) {
                _persistenceManager.clearTable(MasterAccount.class);
            }
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.PREFLIGHT, e, "Error clearing MasterAccount table");
        }

        if (accounts != null) {
            for (MasterAccount account : accounts) {
                // Each account is persisted in the background, so the table may still be filling
                // when this method returns.
                account.backgroundPersist();
            }
        }

        // May be null, which callers such as isPublicationViewPermitted treat as no access.
        _accounts = accounts;
    }

}
