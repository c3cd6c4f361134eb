/*
 * Drives the settings screen the way a user reaches it. The collection screen is started and its
 * drawer's settings item is selected, and the settings activity is then built from the intent that
 * selection started. The TwoVolumes shadow decides which external storage volumes the device
 * reports, so the storage test can add and remove an SD card between openings of the screen. Rows
 * are found by their preference keys. Clicks run pending fragment transactions and idle the jobs,
 * so dialogs and asynchronous work have settled before the assertions run.
 */
package com.quaroria.jones.library.settings;

import static com.quaroria.jones.JobTestSupport.find;
import static com.quaroria.jones.JobTestSupport.idle;
import static com.quaroria.jones.JobTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.ListView;
import android.widget.RadioButton;

import com.adobe.mobile.Config;
import com.adobe.mobile.MobilePrivacyStatus;
import com.quaroria.jones.MainApplication;
import com.quaroria.jones.R;
import com.quaroria.jones.collectionview.CollectionActivity;
import com.quaroria.jones.collectionview.drawer.DrawerMenuItem;
import com.quaroria.jones.utils.PreferencesService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.io.File;

/**
 * The settings screen, opened from the drawer as the collection screen opens it, and the storage
 * selection it leads to. The device has a second storage volume (an SD card) here.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = SettingsScreenTest.TwoVolumes.class)
public class SettingsScreenTest {

    /** The device's volumes: the primary one, and an SD card while it is mounted. */
    @Implements(className = "android.app.ContextImpl")
    public static class TwoVolumes extends ShadowContextImpl {
        /**
         * Static so that the shadow Robolectric creates and the tests share one value; null means
         * no card is mounted.
         */
        static File sdCard;

        @Implementation
        protected File[] getExternalFilesDirs(String type) {
            // The primary directory always comes first, and the card, when set, is the second
            // entry, which gives the two rows the storage test waits for.
            File primary = getExternalFilesDir(type);
            return sdCard == null ? new File[]{primary} : new File[]{primary, sdCard};
        }
    }

    private SettingsActivity _settings;
    private PreferenceFragment _fragment;

    @Before
    public void openSettingsFromTheDrawer() throws Exception {
        // The card is a fresh temporary directory, so every test starts with two volumes.
        TwoVolumes.sdCard = RuntimeEnvironment.getTempDirectory().create("sdcard").toFile();

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        CollectionActivity collection = Robolectric.buildActivity(CollectionActivity.class, launcher).setup().get();
        // Selecting the drawer's settings item starts an intent, and the settings activity is then
        // built from that intent by hand.
        collection.onDrawerItemSelected(new DrawerMenuItem(DrawerMenuItem.ItemType.SETTINGS));

        Intent started = shadowOf(collection).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
        _settings = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
        // The preferences live in a PreferenceFragment placed in the activity's content view, and
        // row() and click() both go through it.
        _fragment = (PreferenceFragment) _settings.getFragmentManager().findFragmentById(android.R.id.content);
        idle();
    }

    @After
    public void tearDown() {
        // Clears the static card so that a later test in the same process does not start with a
        // volume left over.
        TwoVolumes.sdCard = null;
    }

    @Test
    public void rowsFollowTheSettingsAndActOnTheApp() throws Exception {
        // Shown: privacy policy (a URL is set), usage tracking (not a preview), notifications
        // (push ids present), storage, version and build; never the metered and endpoint rows.
        assertNull(row(R.string.pref_metered_download));
        assertNull(row(R.string.pref_service_endpoint));
        assertNull(row(R.string.pref_publication_id));
        assertNotNull(row(R.string.pref_push_notification));
        // The build row's summary is the version followed by the build hash from resources in
        // parentheses.
        assertEquals("2016.1.0 (" + _settings.getString(R.string.gitHash) + ")", row(R.string.pref_build).getSummary());

        // The privacy policy opens in the device's browser.
        click(row(R.string.pref_privacy_policy));
        Intent browser = shadowOf(_settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://127.0.0.1:8765/privacy.html", browser.getDataString());

        // Unticking usage tracking opts the analytics library out and keeps the answer.
        CheckBoxPreference tracking = (CheckBoxPreference) row(R.string.pref_track_usage);
        // Ticked first so that the click below is sure to untick it, whatever the stored
        // preference held.
        tracking.setChecked(true);
        click(tracking);
        assertFalse(tracking.isChecked());
        // Polls because the opt-out may reach the analytics library's privacy status after the
        // click returns.
        waitFor(() -> Config.getPrivacyStatus() == MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_OUT);
        assertEquals(Boolean.FALSE, preferences().getBoolean(PreferencesService.ANALYTICS_USAGE_TRACKING_STATUS));
    }

    @Test
    public void storageLocationIsPickedFromTheVolumes() throws Exception {
        Preference storage = row(R.string.pref_storage_location);
        assertTrue(storage.isEnabled());
        assertEquals(_settings.getString(R.string.storage_location_description_internal), storage.getSummary());

        click(storage);
        // The selector is a dialog fragment found by its tag, and its list sits in the dialog's
        // window.
        StorageSelectorFragment selector = (StorageSelectorFragment) _settings.getFragmentManager().findFragmentByTag("storageSelectorFragmentTag");
        ListView list = find(selector.getDialog().getWindow().getDecorView(), ListView.class);
        // The list fills asynchronously, and two rows means the primary volume and the card.
        waitFor(() -> list.getAdapter().getCount() == 2);
        // Nothing chosen yet: the internal storage is the checked row.
        assertTrue(radio(list, 0).isChecked());
        assertFalse(radio(list, 1).isChecked());

        // Clicks position 1, the card; picking a volume is expected to dismiss the selector.
        list.performItemClick(null, 1, 1);
        idle();
        assertFalse(selector.isAdded());
        String sdCardSummary = storage.getSummary().toString();
        // Only the start of the summary is checked, and the text after the opening parenthesis is
        // left unchecked.
        assertTrue(sdCardSummary, sdCardSummary.startsWith("SD card ("));

        // The card taken out: the choice stays, shown as not available, and the row stays enabled
        // so that the internal storage can be picked again.
        TwoVolumes.sdCard = null;
        // A fresh activity is built so that its rows are set up again against the single remaining
        // volume.
        reopen();
        storage = row(R.string.pref_storage_location);
        assertEquals(_settings.getString(R.string.storage_location_description_removed), storage.getSummary());
        assertTrue(storage.isEnabled());
    }

    // ---------------------------------------------------------------------------------------------

    private PreferencesService preferences() {
        return MainApplication.getApplication().getApplicationGraph().get(PreferencesService.class);
    }

    private Preference row(int keyId) {
        // Rows are found by their key strings from resources; null means the fragment does not
        // show that row.
        return _fragment.findPreference(_settings.getString(keyId));
    }

    private void click(Preference preference) {
        // The click goes through the preference screen as a tap would. Pending fragment
        // transactions then run, so a dialog the click opens is attached before the next lookup.
        preference.performClick(_fragment.getPreferenceScreen());
        _settings.getFragmentManager().executePendingTransactions();
        idle();
    }

    private void reopen() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class);
        _settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        _fragment = (PreferenceFragment) _settings.getFragmentManager().findFragmentById(android.R.id.content);
        idle();
    }

    private static RadioButton radio(ListView list, int position) {
        // Builds the row's view from the adapter without a recycled view and finds its radio
        // button, whose checked state marks the current choice.
        return find(list.getAdapter().getView(position, null, list), RadioButton.class);
    }
}
