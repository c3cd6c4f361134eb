/*
 * Runs the app as a performance build and drives its debug screens. A Resources shadow makes
 * R.bool.isPerformance read true, and the collection screen is launched before each test. The
 * tests cover the performance log (write, delete, disable, enable), the network log and the
 * drawer's Test Activity, with its settings list and download test. select picks a toolbar item by
 * title through the activity, and shows looks for a row's text in the row or the whole list. Tests
 * that need a server start the local services and stop them in finally.
 */
package com.quaroria.jones.placeholder;

import static com.quaroria.jones.JobTestSupport.find;
import static com.quaroria.jones.JobTestSupport.findText;
import static com.quaroria.jones.JobTestSupport.idle;
import static com.quaroria.jones.JobTestSupport.startLocalServices;
import static com.quaroria.jones.JobTestSupport.waitFor;
import static com.quaroria.jones.JobTestSupport.waitForFirstStartCleanUps;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Intent;
import android.content.res.Resources;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.R;
import com.quaroria.jones.collectionview.CollectionActivity;
import com.quaroria.jones.configuration.SettingsService;
import com.quaroria.jones.utils.PerformanceLogger;
import com.quaroria.jones.utils.PreferencesService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import localservices.LocalServices;

/**
 * The debug screens of a performance build: the collection screen's performance menu, and the
 * drawer's test screen with its settings and its download test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DebugScreensTest.PerformanceBuild.class)
public class DebugScreensTest {

    /** R.bool.isPerformance as the performance flavour (src/performance/res) sets it. */
    @Implements(Resources.class)
    public static class PerformanceBuild extends ShadowResources {
        /**
         * Robolectric injects the Resources instance being shadowed.
         */
        @RealObject
        Resources _resources;

        @Implementation
        protected boolean getBoolean(int id) {
            // Every other id goes to the real method, so only this one flag changes.
            return id == R.bool.isPerformance || reflector(ResourcesReflector.class, _resources).getBoolean(id);
        }

        @ForType(Resources.class)
        interface ResourcesReflector {
            @Direct
            boolean getBoolean(int id);
        }
    }

    /**
     * The activity launched before each test; select sends menu items to it.
     */
    private CollectionActivity _collection;

    @Before
    public void startTheApp() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        _collection = Robolectric.buildActivity(CollectionActivity.class, launcher).setup().get();
        // The test waits for the start's clean-ups, then idles, before touching the menu or the
        // drawer.
        waitForFirstStartCleanUps();
        idle();
    }

    @Test
    public void performanceMenuWritesAndDeletesTheLog() throws Exception {
        Menu menu = ((Toolbar) _collection.findViewById(R.id.toolbar)).getMenu();
        File log = new File(_collection.getExternalFilesDir(null), "performance_log.xml");

        select(menu, "Write Performance Log");
        // The written log must already hold the launch of the app.
        assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("<action>APP_LAUNCH</action>"));

        select(menu, "Delete Performance Log");
        assertFalse(log.exists());

        select(menu, "Disable Performance Log");
        // The flag is static, so its state carries over to later code in the same process until it
        // is set again.
        assertFalse(PerformanceLogger.isPerformanceLogEnabled);
        select(menu, "Enable Performance Log");
        assertTrue(PerformanceLogger.isPerformanceLogEnabled);

        // This build gathers no coverage data, so there is nothing to write.
        select(menu, "Write Code Coverage Data");
        // No coverage file is written, because this build gathers no coverage data.
        assertFalse(new File(_collection.getExternalFilesDir(null), "coverage.ec").exists());
    }

    @Test
    public void networkLogHoldsTheAppsRequests() throws Exception {
        Menu menu = ((Toolbar) _collection.findViewById(R.id.toolbar)).getMenu();
        // The log is enabled before the request below so that the request is recorded; the log is
        // written after the server has stopped.
        select(menu, "Enable Performance Log");
        LocalServices server = startLocalServices(new File("stubs/server/content"));
        try {
            // Getting the delivery endpoint makes the request the log must list.
            MainApplication.getApplication().getApplicationGraph().get(SettingsService.class).getDeliveryEndpoint();
        } finally {
            server.stop();
        }
        select(menu, "Write Network Log");
        File log = new File(_collection.getExternalFilesDir(null), "network_log.txt");
        // The line must match exactly: method, local address, query and status 200.
        assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("GET http://127.0.0.1:8765/config/1?role=viewer 200"));
    }

    @Test
    public void testScreenFromTheDrawer() throws Exception {
        // The drawer row is found by its text, and null means the drawer has no Test Activity
        // entry.
        TextView row = findText(_collection.findViewById(R.id.drawer_list_container), "Test Activity");
        assertNotNull(row);
        row.performClick();
        idle();
        // Robolectric records the started intent without launching it, so the test builds
        // TestActivity from that intent itself.
        Intent started = shadowOf(_collection).getNextStartedActivity();
        assertEquals(TestActivity.class.getName(), started.getComponent().getClassName());
        TestActivity test = Robolectric.buildActivity(TestActivity.class, started).setup().get();
        idle();

        // The settings list: one checkbox a debug preference.
        ListView settings = find(test.findViewById(android.R.id.content), ListView.class);
        // The list has 8 rows, and position 2 must be the EnablePeekabooView preference.
        assertEquals(8, settings.getAdapter().getCount());
        View peekaboo = settings.getAdapter().getView(2, null, settings);
        assertEquals("EnablePeekabooView", find(peekaboo, TextView.class).getText().toString());
        // Checking the box must write the preference at once, which is then read back through
        // PreferencesService.
        find(peekaboo, CheckBox.class).setChecked(true);
        assertTrue(MainApplication.getApplication().getApplicationGraph().get(PreferencesService.class).getBoolean("EnablePeekabooView", false));

        // The download test fetches its samples from this machine's server (the settings'
        // Backdoor/DownloadTestServer), here one that has the 5 MB sample only.
        File content = RuntimeEnvironment.getTempDirectory().create("download-samples").toFile();
        // Only the 5MB.zip sample exists on this server; it holds 100 kB, and the download writes
        // exactly that many bytes.
        new File(content, "publication").mkdir();
        Files.write(new File(content, "5MB.zip").toPath(), new byte[100 * 1024]);
        LocalServices server = startLocalServices(content);
        try {
            ((Toolbar) test.findViewById(R.id.action_bar)).getMenu().performIdentifierAction(2, 0);
            // The menu action swaps in the download fragment, so pending transactions are run
            // before its list is looked up.
            test.getSupportFragmentManager().executePendingTransactions();
            ListView downloads = find(test.findViewById(android.R.id.content), ListView.class);
            assertTrue(downloads.getAdapter() instanceof TestDpsDownloadTaskFragment.DownloadListAdapter);

            // A row shows its download's state; the list may have drawn the row again meanwhile.
            View fiveMegabytes = downloads.getAdapter().getView(5, null, downloads);
            // Position 5 is the row of the 5 MB sample, and its button starts the download.
            find(fiveMegabytes, Button.class).performClick();
            // The state text is polled in the row and in the whole list, since the list may have
            // drawn a fresh row view meanwhile.
            waitFor(() -> shows(downloads, fiveMegabytes, "Download_6_5M(completed)"));
            // The saved file is as long as the 100 kB served.
            assertEquals(100 * 1024, new File(test.getExternalFilesDir(null), "TestDpsDownloadTask/Download_6_5M.zip").length());

            // Position 3 is the 10 MB sample, which this server doesn't have, so its download must
            // fail.
            View tenMegabytes = downloads.getAdapter().getView(3, null, downloads);
            find(tenMegabytes, Button.class).performClick();
            waitFor(() -> shows(downloads, tenMegabytes, "Download_4_10M(failed)"));
            // A failed download leaves no file behind.
            assertFalse(new File(test.getExternalFilesDir(null), "TestDpsDownloadTask/Download_4_10M.zip").exists());
        } finally {
            server.stop();
        }
    }

    private static boolean shows(ListView list, View row, String text) {
        // A row view that was drawn again no longer shows the text, which is why the whole list is
        // searched too.
        return findText(row, text) != null || findText(list, text) != null;
    }

    /**
     * Titles are compared in full, and the first match is chosen; the activity must report the
     * item as handled, and no match throws with the menu's size.
     */
    private void select(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            if (title.equals(menu.getItem(i).getTitle().toString())) {
                assertTrue(_collection.onOptionsItemSelected(menu.getItem(i)));
                return;
            }
        }
        throw new AssertionError("No menu item " + title + " in a menu of " + menu.size());
    }
}
