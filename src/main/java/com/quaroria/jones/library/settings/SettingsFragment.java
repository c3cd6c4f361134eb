/*
 * Builds the settings screen from a preference XML, prunes rows according to SettingsService's
 * preview, push and privacy-URL values, and keeps the storage-location summary in step with the
 * current selection. Injection happens in the constructor. onCreate looks up every row by its key
 * string, wires the listeners that forward checkbox changes to the analytics tracker and push
 * service, and subscribes to the storage-changed signal. refreshUi fills the storage summary once
 * the activity exists and again on every dispatch of that signal, and onDestroy unsubscribes.
 * Tapping the storage row opens StorageSelectorFragment as a dialog.
 */
package com.quaroria.jones.library.settings;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.R;
import com.quaroria.jones.analytics.AnalyticsTracker;
import com.quaroria.jones.configuration.SettingsService;
import com.quaroria.jones.push.PushService;
import com.quaroria.jones.signal.Signal;
import com.quaroria.jones.utils.AlertUtils;
import com.quaroria.jones.utils.BackdoorUtils;
import com.quaroria.jones.utils.DeviceUtils;
import com.quaroria.jones.utils.FileUtils;
import com.quaroria.jones.utils.StorageLocation;
import com.quaroria.jones.utils.StorageUtils;
import com.google.common.base.Strings;

import java.io.File;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

/**
 * Settings screen built from R.xml.preferences, then pruned by configuration: privacy policy,
 * analytics and push rows are removed when they don't apply, and metered download and config
 * rows are always removed.
 */
public class SettingsFragment extends PreferenceFragment {

    /**
     * These are set by the application graph during construction, so they are already in place
     * when onCreate runs.
     */
    @Inject SettingsService _settingsService;
    @Inject StorageUtils _storageUtils;
    @Inject FileUtils _fileUtils;
    @Inject BackdoorUtils _backdoorUtils;
    @Inject AnalyticsTracker _analyticsTracker;
    @Inject DeviceUtils _deviceUtils;
    @Inject PushService _pushService;
    @Inject AlertUtils _alertUtils;


    /**
     * References to rows of the inflated XML, null until onCreate looks them up. Rows removed from
     * the screen are still referenced here.
     */
    private PreferenceScreen _mainPreferenceScreen;
    private PreferenceGroup _generalPreferenceGroup;
    private Preference _analyticsEnabledPreference;
    private Preference _pushEnabledPreference;
    private Preference _meteredDownloadPreference;
    private Preference _storageLocationPreference;
    private Preference _privacyPolicyPreference;
    private PreferenceGroup _aboutPreferenceGroup;
    private Preference _versionPreference;
    private Preference _buildPreference;
    private ListPreference _configServiceListPreference;
    private ListPreference _publicationIdListPreference;

    private AlertDialog _clearDataDialog;
    private Toast _clearDataToastReminder;

    /**
     * Held in a final field so that the exact instance added to the signal in onCreate is the one
     * removed in onDestroy.
     */
    private final Signal.Handler<Void> _storageChangedHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(final Void arg) {
            refreshUi();
        }
    };

    /**
     * The framework re-creates fragments through this public no-argument constructor, so injecting
     * here covers restoration as well as direct creation. The resets below only repeat Java's
     * default null.
     */
    public SettingsFragment() {
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _mainPreferenceScreen = null;
        _generalPreferenceGroup = null;
        _analyticsEnabledPreference = null;
        _pushEnabledPreference = null;
        _meteredDownloadPreference = null;
        _storageLocationPreference = null;
        _privacyPolicyPreference = null;
        _aboutPreferenceGroup = null;
        _versionPreference = null;
        _buildPreference = null;
        _configServiceListPreference = null;
        _publicationIdListPreference = null;

        _clearDataDialog = null;
        _clearDataToastReminder = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences);
        _backdoorUtils.loadBackdoorFile();

        // findPreference returns null for a key missing from the XML, and the casts throw if the
        // XML declares another type. The keys and element types must therefore match
        // R.xml.preferences.
        _mainPreferenceScreen = (PreferenceScreen)findPreference(getResources().getString(R.string.pref_screen_main));
        _generalPreferenceGroup = (PreferenceGroup)findPreference(getResources().getString(R.string.pref_category_general));
        _meteredDownloadPreference = findPreference(getResources().getString(R.string.pref_metered_download));
        _analyticsEnabledPreference = findPreference(getResources().getString(R.string.pref_track_usage));
        _pushEnabledPreference = findPreference(getResources().getString(R.string.pref_push_notification));
        _storageLocationPreference = findPreference(getResources().getString(R.string.pref_storage_location));
        _privacyPolicyPreference = findPreference(getResources().getString(R.string.pref_privacy_policy));
        _aboutPreferenceGroup = (PreferenceGroup)findPreference(getResources().getString(R.string.pref_category_about));
        _versionPreference = findPreference(getResources().getString(R.string.pref_version));
        _buildPreference = findPreference(getResources().getString(R.string.pref_build));

        /* Hide the various options based on the content set */

        if(Strings.isNullOrEmpty(_settingsService.getString("PrivacyPolicyUrl"))) {
            // A null or empty PrivacyPolicyUrl removes the row, so the click listener is only
            // attached when there is a URL to open.
            _generalPreferenceGroup.removePreference(_privacyPolicyPreference);

        } else {
            // The URL is read again at click time, and the click is reported to the analytics
            // tracker before the view intent starts. Returning true marks the click as handled.
            _privacyPolicyPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    Uri url = Uri.parse(_settingsService.getString("PrivacyPolicyUrl"));
                    Intent i = new Intent(Intent.ACTION_VIEW, url);
                    _analyticsTracker.trackURLClick(url.toString(), AnalyticsTracker.UrlDestination.IN_DEVICE_BROWSER, null);
                    startActivity(i);
                    return true;
                }
            });
        }

        /* Privacy setting */
        if(_settingsService.isPreview()) {
            // In preview the analytics checkbox is removed. Otherwise it is first set from the
            // tracker's own opt-in state, so the box starts from that value.
            _generalPreferenceGroup.removePreference(_analyticsEnabledPreference);

        } else {
            ((CheckBoxPreference)_analyticsEnabledPreference).setChecked(_analyticsTracker.isOptedIn());
            // Only Boolean values reach the tracker. Returning true in every case lets the
            // preference keep its new value.
            _analyticsEnabledPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    if (o instanceof Boolean) {
                        _analyticsTracker.setPrivacyStatus((Boolean) o);
                    }

                    return true;
                }
            });
        }

        // The push row survives only when both conditions hold. For example, preview false with
        // push enabled keeps it, while preview true or push disabled removes it.
        if (!_settingsService.isPreview() && _settingsService.isPushEnabled()) {
            // Push notification setting
            ((CheckBoxPreference) _pushEnabledPreference).setChecked(_pushService.isUserOptedIn());
            // This follows the analytics pattern: Boolean values go to the push service's user
            // opt-in, and true lets the checkbox keep its new state.
            _pushEnabledPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    if (o instanceof Boolean) {
                        _pushService.setUserPushOptIn((Boolean) o);
                    }

                    return true;
                }
            });
        } else {
            _generalPreferenceGroup.removePreference(_pushEnabledPreference);
        }

        // The metered-download row is always removed; the storage row stays, and its summary
        // follows the selection through the storage-changed signal.
        _generalPreferenceGroup.removePreference(_meteredDownloadPreference);
        // This is paired with the removal in onDestroy. A dispatch that arrives while the fragment
        // is not added does nothing, because refreshUi returns early.
        _storageUtils.getStorageChangedSignal().add(_storageChangedHandler);

        /* Set the versions */
        final String version = _deviceUtils.getMarketingVersion();
        final String build = _deviceUtils.getClientVersion();
        // The marketing version and client build from DeviceUtils are shown only as summaries.
        _versionPreference.setSummary(version);
        _buildPreference.setSummary(build);

        /* Config settings UI elements */

        _configServiceListPreference = (ListPreference) findPreference(getResources().getString(R.string.pref_service_endpoint));
        _publicationIdListPreference = (ListPreference) findPreference(getResources().getString(R.string.pref_publication_id));

        // Config settings are always hidden
        _generalPreferenceGroup.removePreference(_configServiceListPreference);
        _generalPreferenceGroup.removePreference(_publicationIdListPreference);

        // Hide the general section if it's now empty.
        if (_generalPreferenceGroup.getPreferenceCount() == 0) {
            // The count is checked only after every removal above. For example, in preview with no
            // privacy URL, the privacy, analytics, push, metered and both config rows are gone,
            // and the group is removed if it held nothing else.
            _mainPreferenceScreen.removePreference(_generalPreferenceGroup);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The storage summary is filled here for the first time; onCreate only registers for later
        // changes.
        refreshUi();
    }

    @Override
    public void onDestroy() {
        // Unsubscribing before the superclass tears down keeps the signal from holding the
        // handler, and through it this fragment, after destruction.
        _storageUtils.getStorageChangedSignal().remove(_storageChangedHandler);
        super.onDestroy();
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // This compares by identity against the row found in onCreate.
        if (preference == _storageLocationPreference) {
            // The tag check keeps repeated taps from stacking a second dialog.
            // executePendingTransactions commits the show at once, so a quick second tap already
            // finds the tag.
            if(getFragmentManager().findFragmentByTag("storageSelectorFragmentTag") == null) {
                StorageSelectorFragment storageSelectorFragment = new StorageSelectorFragment();
                    storageSelectorFragment.show(getFragmentManager(), "storageSelectorFragmentTag");
                getFragmentManager().executePendingTransactions();
            }
        }

        // The click is reported as not consumed for every row, including the storage row.
        return false;
    }


    private void refreshUi() {
        // This runs from the signal as well as from the lifecycle, so it returns early when the
        // fragment is not attached. getResources below needs an attached fragment.
        if(!isAdded()) {
            return;
        }

        // If no location matches the selected volume id, the summary and enabled state stay as
        // they were. Otherwise there are three cases: internal shows a fixed text, writable
        // external shows its total size through getReadableFileSize, and any other location shows
        // the removed text.
        StorageLocation storageLocation = _storageUtils.getLocation(_storageUtils.getSelectedLocationVolumeId());
        if (storageLocation != null) {
            if (storageLocation.isInternal()) {
                _storageLocationPreference.setSummary(R.string.storage_location_description_internal);
            } else if (storageLocation.canWrite()) {
                _storageLocationPreference.setSummary(String.format(
                        getResources().getString(R.string.storage_location_external),
                        _fileUtils.getReadableFileSize(storageLocation.getTotalBytes()).first,
                        _fileUtils.getReadableFileSize(storageLocation.getTotalBytes()).second));
            } else {
                _storageLocationPreference.setSummary(R.string.storage_location_description_removed);
            }

            // The returned list can hold null entries; they are stripped first so only real
            // directories are counted.
            List<File> externalStorageDirs = _storageUtils.getExternalStorageDirs(null);
            externalStorageDirs.removeAll(Collections.singleton(null));
            // The row stays usable when an external directory exists or the selection is not
            // internal. Example: with internal selected, the list [null] becomes empty and the row
            // is disabled. An external selection with no directories keeps it enabled, so the
            // selection can still be changed.
            _storageLocationPreference.setEnabled((externalStorageDirs.size() > 0 || !storageLocation.isInternal()));
        }
    }

}
