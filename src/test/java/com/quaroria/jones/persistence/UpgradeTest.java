/*
 * Checks two upgrade paths. In the first, the test writes the database file itself with the
 * version 27 schema and one article, then reads through Article.getDao, which opens the file
 * through the app and upgrades it to version 29. The checks are that the row survives with its
 * values, the tile table is dropped and the banner columns are added. In the second, the test sets
 * oldViewerVersion in UpgradePrefs and calls upgradeViewer. That call queues a re-registration,
 * keeps or drops the device preferences depending on the old version, and stores 2016.1.0 back.
 */
package com.quaroria.jones.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.model.Article;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * What an update of the app finds from an older version: its database, opened and upgraded when
 * the app first reads it, and its preferences, upgraded when the app starts.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {

    /**
     * Id of the only article in the hand-made database, and the key that queryForId looks up
     * below.
     */
    private static final String OLD_ARTICLE = "Article::::/publication/localproj/article/old;version=1";

    @Test
    public void databaseOfVersion27IsUpgradedWhenTheAppFirstReadsIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File file = context.getDatabasePath("com.quaroria.jones.db");
        // The hand-made file has to be the first one the app finds, or the schema it opens would
        // not be the version 27 one.
        assertFalse("the app has not opened its database yet", file.exists());
        // Opening a database fails when its folder is missing, so the folder is created first.
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        // Version 27: articles without isFitToScreen, banners without the sharing and
        // availability columns, and the tile table.
        old.execSQL("CREATE TABLE `article` (`lastAccessedTime` BIGINT , `downloadSize` BIGINT , `hideFromBrowsePage` SMALLINT , `pages` INTEGER , `smoothScrolling` SMALLINT , `dimensions` BLOB , `formatVersion` BLOB , `tempRoot` BLOB , `localRoot` BLOB , `collectionData` TEXT , `contentHref` VARCHAR , `manifestHref` VARCHAR , `productIdsHref` VARCHAR , `downloadFlags` INTEGER , `isTrustedContent` SMALLINT , `localStorageId` VARCHAR , `accessState` VARCHAR , `migrated` SMALLINT , `articleText` VARCHAR , `adType` VARCHAR , `adCategory` VARCHAR , `title` VARCHAR , `shortTitle` VARCHAR , `abstract` TEXT , `shortAbstract` VARCHAR , `category` VARCHAR , `author` VARCHAR , `advertiser` VARCHAR , `isAd` SMALLINT , `thumbnailHref` BLOB , `socialSharingUrl` VARCHAR , `socialSharingImageHref` BLOB , `productIds` VARCHAR , `isUpgradePending` SMALLINT , `importance` VARCHAR , `availabilityDate` VARCHAR , `keywords` BLOB , `url` VARCHAR , `department` VARCHAR , `authorUrl` VARCHAR , `id` VARCHAR , `entityId` VARCHAR , `publicationId` VARCHAR , `latestVersion` VARCHAR , `name` VARCHAR , `version` VARCHAR , `published` VARCHAR , `created` VARCHAR , `modified` VARCHAR , `isShell` SMALLINT , PRIMARY KEY (`id`) )");
        // Columns left out of the insert, such as abstract and url, are null in the row the
        // upgrade must read.
        old.execSQL("INSERT INTO `article` (`id`, `entityId`, `name`, `version`, `title`, `collectionData`, `localStorageId`, `downloadFlags`, `lastAccessedTime`, `isShell`) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                new Object[]{OLD_ARTICLE, "urn:localproj:article:old", "old", "1", "An older article", "", "old-1", 8, 42L, 0});
        old.execSQL("CREATE TABLE `banner` (`adType` VARCHAR , `adCategory` VARCHAR , `tapAction` VARCHAR , `webLinkUrl` VARCHAR , `title` VARCHAR , `id` VARCHAR , `entityId` VARCHAR , `name` VARCHAR , `version` VARCHAR , `isShell` SMALLINT , PRIMARY KEY (`id`) )");
        old.execSQL("CREATE TABLE `tile` (`id` VARCHAR , `articleId` VARCHAR , PRIMARY KEY (`id`) )");
        // The stored version 27 is what the app's helper compares with its own to decide that an
        // upgrade is due.
        old.setVersion(27);
        // Closed so that the app's helper opens the file on its own.
        old.close();

        // This first read is what opens the file through the app and runs the upgrade.
        Article article = Article.getDao().queryForId(OLD_ARTICLE);

        assertEquals("An older article", article.getTitle());
        // Version 27 had no isFitToScreen column, so the true value comes from the upgrade.
        assertTrue("articles stored before version 29 were all fit to screen", article.isFitToScreen());
        // 42 is the value written in the insert above, kept through the upgrade.
        assertEquals(42L, article.getLastAccessedTime());
        SQLiteDatabase database = MainApplication.getApplication().getApplicationGraph().get(ApplicationOpenHelper.class).getReadableDatabase();
        // The helper's readable database reports the version the upgrade ended at.
        assertEquals(29, database.getVersion());
        assertFalse(UpgradeHelper.tableExists(database, "tile"));
        // All four columns must exist, and the message names any one that is missing.
        for (String column : new String[]{"socialSharingImageHref", "availabilityDate", "keywords", "url"}) {
            assertTrue(column, UpgradeHelper.columnExists(database, "banner", column));
        }
    }

    @Test
    public void olderInstallsRegisterTheDeviceAgain() {
        // Preferences are read straight from the named files, so the test sees what upgradeViewer
        // wrote.
        Context context = RuntimeEnvironment.getApplication();
        UpgradeHelper upgradeHelper = MainApplication.getApplication().getApplicationGraph().get(UpgradeHelper.class);
        SharedPreferences upgradePrefs = context.getSharedPreferences("UpgradePrefs", Context.MODE_PRIVATE);
        SharedPreferences devicePrefs = context.getSharedPreferences("DevicePrefs", Context.MODE_PRIVATE);
        SharedPreferences entitlementPrefs = context.getSharedPreferences("EntitlementPrefs2", Context.MODE_PRIVATE);

        // The first start of this version kept it, and queued nothing.
        assertEquals("2016.1.0", upgradePrefs.getString("oldViewerVersion", null));
        assertFalse(entitlementPrefs.getBoolean("reregisterQueued", false));

        // A 2015 install keeps its device preferences.
        devicePrefs.edit().putString("deviceName", "phone").commit();
        upgradePrefs.edit().putString("oldViewerVersion", "2015.5.0").commit();
        // With 2015.5.0 stored, the upgrade queues a re-registration, keeps deviceName and writes
        // the current version back.
        upgradeHelper.upgradeViewer();
        assertTrue(entitlementPrefs.getBoolean("reregisterQueued", false));
        assertEquals("phone", devicePrefs.getString("deviceName", null));
        assertEquals("2016.1.0", upgradePrefs.getString("oldViewerVersion", null));

        // One from before 2015 forgets them.
        upgradePrefs.edit().putString("oldViewerVersion", "2014.2.0").commit();
        // reregisterQueued is already true from the step above, so only the removal of the device
        // preferences is checked here.
        upgradeHelper.upgradeViewer();
        assertFalse(devicePrefs.contains("deviceName"));
        assertEquals("2016.1.0", upgradePrefs.getString("oldViewerVersion", null));
    }
}
