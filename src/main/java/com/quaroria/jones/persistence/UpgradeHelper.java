/*
 * Runs one-time upgrade work for the app across two paths. upgradeViewer reads the last recorded
 * app version from the "UpgradePrefs" preferences and queues file cleanups on the background
 * executor. For older versions it also queues device re-registration, and it then records the
 * running version. upgradeDatabase is a stepwise SQLite schema migration in which every
 * `oldVersion < N` block whose bound exceeds the old schema number runs, in ascending order, so
 * the changes build on each other. The cleanup Runnables and the version checks share the same
 * preferences file, where boolean flags stop finished cleanups from running again.
 */
package com.quaroria.jones.persistence;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bumptech.glide.load.engine.cache.DiskCache;
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;
import com.quaroria.jones.MainApplication;
import com.quaroria.jones.configuration.SettingsService;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.entitlement.EntitlementService;
import com.quaroria.jones.persistence.upgrades.TypedIdsUpgrade;
import com.quaroria.jones.persistence.upgrades.UnversionedReferenceUpgrade;
import com.quaroria.jones.utils.FileUtils;
import com.quaroria.jones.utils.SharedPreferencesFactory;
import com.quaroria.jones.utils.StorageUtils;
import com.quaroria.jones.utils.Version;
import com.quaroria.jones.utils.concurrent.BackgroundExecutor;

import java.io.File;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * A single instance per object graph, so the three cleanup Runnable fields below are created once
 * and reused on every call.
 */
@Singleton
public class UpgradeHelper {

    /**
     * Name of the preferences file that holds the recorded app version and the three cleanup
     * flags.
     */
    private static final String UPGRADE_PREFERENCES = "UpgradePrefs";
    /**
     * Key read only to detect an install that existed before version tracking; see
     * oldPreferencesFound.
     */
    private static final String entitlementPrefName = "entitlementTicket";
    private static final String entitlementName = "EntitlementPrefs";
    /**
     * Holds the raw version string last written by setCurrentVersion. When it is absent,
     * getOldVersion falls back to "0.0.0".
     */
    private static final String oldVersionKey = "oldViewerVersion";
    private static final String DEVICE_PREFERENCES = "DevicePrefs";
    /**
     * Each of these three keys marks one background cleanup; a task sets its flag only after it
     * has finished deleting.
     */
    private static final String CLEAN_UP_FOR_IMAGE_TEXT_DOWNSAMPLING_DONE = "cleanUpForImageDownsamplingDone";
    private static final String CLEAN_UP_LEGACY_FOLIOS_DONE = "cleanUpLegacyFoliosDone";
    private static final String CLEAN_UP_CLASSIC_FOLIOS_DONE = "cleanUpClassicFoliosDone";

    @Inject
    SharedPreferencesFactory _sharedPreferencesFactory;
    @Inject
    EntitlementService _entitlementService;
    @Inject
    FileUtils _fileUtils;
    @Inject
    BackgroundExecutor _backgroundExecutor;
    @Inject
    StorageUtils _storageUtils;
    @Inject
    SettingsService _settingsService;

    /**
     * The old version is read once, before any preference writes, so
     * cleanUpClassicViewerFoliosIfNeeded and the comparisons below all see the value from before
     * this launch. On an unchanged version only the cleanup checks run.
     */
    public void upgradeViewer() {
        // Get the version that's currently running
        Version currentVersion = Version.fromString(MainApplication.getViewerVersion());

        // Get the old version
        Version oldVersion = getOldVersion();

        // The three cleanups are handed to the executor and are not awaited, so they may still be
        // deleting files after this method returns.
        cleanUpLegacyViewerFoliosIfNeeded();

        cleanUpForImageDownsamplingIfNeeded();

        cleanUpClassicViewerFoliosIfNeeded(oldVersion);

        // If versions don't match
        if (!oldVersion.equals(currentVersion)) {
            // If old preferences are not found and version indicates initial value, then first release
            if (oldVersion.equals(new Version(0, 0, 0)) && !oldPreferencesFound()) {
                setCurrentVersion();
            } else {
                // Perform upgrades as necessary.
                if (oldVersion.compareTo(new Version(2015, 0)) < 0) {
                    // A version that compares below 2015.0 also compares below 2016.1, so it
                    // reaches both blocks and queueReregisterDevice is called twice. One that lies
                    // between the two bounds gets only the call in the second block.
                    _entitlementService.queueReregisterDevice();
                    // Wipes every key in the "DevicePrefs" file; apply() updates memory at once
                    // and writes to disk asynchronously.
                    _sharedPreferencesFactory.getSharedPreferences(DEVICE_PREFERENCES, 0).edit().clear().apply();
                }
                if (oldVersion.compareTo(new Version(2016, 1)) < 0) {
                    _entitlementService.queueReregisterDevice();
                }
                // Lastly, store current version if not first release
                setCurrentVersion();
            }
        }
    }

    /**
     * The integers are schema numbers. A database at schema 22 runs the blocks for 23 through 29,
     * and one at 29 or above runs none. Most statements are guarded by tableExists because a given
     * table may never have been created on that install. newVersion is used only in the block for
     * 25, where it is appended to collection ids.
     */
    public void upgradeDatabase(SQLiteDatabase database, int oldVersion, int newVersion) {
        // The table is rebuilt through a temporary copy: create the new shape, copy the rows, drop
        // the old table, then rename. INSERT ... SELECT * matches columns by position, so the new
        // table must list exactly the old table's columns in the same order, or the insert fails
        // or puts values in the wrong columns.
        if (oldVersion < 2) {
            final String articleTable = "article";
            if (tableExists(database, articleTable)) {
                database.execSQL("CREATE TABLE `article_temp` (`articleScrollPosition` BLOB , `orientations` VARCHAR , `title` VARCHAR , `description` TEXT , `author` VARCHAR , `kicker` VARCHAR , `hasPhoto` SMALLINT , `hasVideo` SMALLINT , `hasAudio` SMALLINT , `hasSlideshow` SMALLINT , `isAdvertisement` SMALLINT , `hideFromToc` SMALLINT , `portraitPages` INTEGER , `landscapePages` INTEGER , `portraitSmoothScrolling` SMALLINT , `landscapeSmoothScrolling` SMALLINT , `targetDimensions` BLOB , `formatVersion` BLOB , `targetViewerVersion` BLOB , `portraitThumbnail` VARCHAR , `landscapeThumbnail` VARCHAR , `tocThumbnail` VARCHAR , `lastUpdated` VARCHAR , `alwaysDisplayOverlays` SMALLINT , `enableZooming` SMALLINT , `collectionData` TEXT , `index` INTEGER , `id` VARCHAR , `folioId` VARCHAR , `section` VARCHAR , `downloadSize` BIGINT , `uncompressedSize` BIGINT , `md5` VARCHAR , `downloadPriority` VARCHAR , `currentServerVersion` INTEGER , `installedVersion` INTEGER , `isInstalled` SMALLINT , `currentStateChangingOperation` VARCHAR , `tempFile` BLOB , `localStorageId` VARCHAR , `localRoot` BLOB , PRIMARY KEY (`localStorageId`) );");
                database.execSQL("INSERT INTO `article_temp` SELECT * FROM `article`;");
                database.execSQL("DROP TABLE `article`;");
                database.execSQL("ALTER TABLE `article_temp` RENAME TO `article`;");
            }

            final String otherFolioPartTable = "otherfoliopart";
            if (tableExists(database, otherFolioPartTable)) {
                database.execSQL("CREATE TABLE `otherfoliopart_temp` (`id` VARCHAR , `folioId` VARCHAR , `section` VARCHAR , `downloadSize` BIGINT , `uncompressedSize` BIGINT , `md5` VARCHAR , `downloadPriority` VARCHAR , `currentServerVersion` INTEGER , `installedVersion` INTEGER , `isInstalled` SMALLINT , `currentStateChangingOperation` VARCHAR , `tempFile` BLOB , `localStorageId` VARCHAR , `localRoot` BLOB , PRIMARY KEY (`localStorageId`) );");
                database.execSQL("INSERT INTO `otherfoliopart_temp` SELECT * FROM `otherfoliopart`;");
                database.execSQL("DROP TABLE `otherfoliopart`;");
                database.execSQL("ALTER TABLE `otherfoliopart_temp` RENAME TO `otherfoliopart`;");
            }

            database.execSQL("DROP TABLE IF EXISTS `partdownload`;");
        }

        // Columns added with ALTER TABLE start as NULL in every existing row.
        if (oldVersion < 3 && tableExists(database, "folio")) {
            database.execSQL("ALTER TABLE `folio` ADD COLUMN `isInstantViewable` SMALLINT;");
            database.execSQL("ALTER TABLE `folio` ADD COLUMN `storeDescription` TEXT;");
        }

        if (oldVersion < 4) {
            final String articleTable = "article";
            if (tableExists(database, articleTable)) {
                database.execSQL("ALTER TABLE `article` ADD COLUMN `isTrustedContent` SMALLINT;");
            }

            final String folioTable = "folio";
            if (tableExists(database, folioTable)) {
                database.execSQL("ALTER TABLE `folio` ADD `downloadEntitlementType` VARCHAR;");
                // Fills the new column only for installed folios (installedVersion above -1).
                // isFree 1 gives 'free', isFree 0 copies entitlementType, and any other isFree
                // value, including NULL, leaves NULL because the CASE has no ELSE. Rows with
                // installedVersion -1 also keep NULL.
                database.execSQL("UPDATE `folio` SET `downloadEntitlementType` = CASE `isFree` WHEN 1 THEN 'free' WHEN 0 THEN `entitlementType` END WHERE `installedVersion` > -1;");
            }
        }

        if (oldVersion < 5) {
            final String folioTable = "folio";
            if (tableExists(database, folioTable)) {
                database.execSQL("ALTER TABLE `folio` ADD `priceAmountMicros` VARCHAR;");
                database.execSQL("ALTER TABLE `folio` ADD `priceCurrencyCode` VARCHAR;");
            }
        }

        if (oldVersion < 6) {
            final String folioTable = "folio";
            if (tableExists(database, folioTable)) {
                // Each new shouldPersist column is backfilled to 1 so that existing rows are kept.
                // volumeId is added without a backfill, except for folios.
                database.execSQL("ALTER TABLE `folio` ADD `shouldPersist` SMALLINT;");
                database.execSQL("UPDATE `folio` SET `shouldPersist` = 1;");
                database.execSQL("ALTER TABLE `folio` ADD `volumeId` VARCHAR;");
                // Uninstalled folios (installedVersion -1) lose their local root, and installed
                // ones are tagged with the 'internal' volume.
                database.execSQL("UPDATE `folio` SET `localRoot` = NULL WHERE `installedVersion` == -1;");
                database.execSQL("UPDATE `folio` SET `volumeId` = 'internal' WHERE `installedVersion` > -1;");
            }

            final String articleTable = "article";
            if (tableExists(database, articleTable)) {
                database.execSQL("ALTER TABLE `article` ADD `shouldPersist` SMALLINT;");
                database.execSQL("UPDATE `article` SET `shouldPersist` = 1;");
                database.execSQL("ALTER TABLE `article` ADD `volumeId` VARCHAR;");
            }

            final String sectionTable = "section";
            if (tableExists(database, sectionTable)) {
                database.execSQL("ALTER TABLE `section` ADD `shouldPersist` SMALLINT;");
                database.execSQL("UPDATE `section` SET `shouldPersist` = 1;");
                database.execSQL("ALTER TABLE `section` ADD `volumeId` VARCHAR;");
            }

            final String folioPartTable = "otherfoliopart";
            if (tableExists(database, folioPartTable)) {
                database.execSQL("ALTER TABLE `otherfoliopart` ADD `shouldPersist` SMALLINT;");
                database.execSQL("UPDATE `otherfoliopart` SET `shouldPersist` = 1;");
                database.execSQL("ALTER TABLE `otherfoliopart` ADD `volumeId` VARCHAR;");
            }
        }

        // Drops every table the earlier blocks changed, so for a database below schema 20 the
        // changes from blocks 2–6 are thrown away along with the data. Nothing in this method
        // recreates these tables, and the guarded blocks that follow skip them.
        if (oldVersion < 20) {
            database.execSQL("DROP TABLE IF EXISTS `foliopreviewrecord`;");
            database.execSQL("DROP TABLE IF EXISTS `folio`;");
            database.execSQL("DROP TABLE IF EXISTS `article`;");
            database.execSQL("DROP TABLE IF EXISTS `section`;");
            database.execSQL("DROP TABLE IF EXISTS `otherfoliopart`;");
            database.execSQL("DROP TABLE IF EXISTS `sectiondownload`;");
            database.execSQL("DROP TABLE IF EXISTS `foliodownload`;");
            database.execSQL("DROP TABLE IF EXISTS `folioupdate`;");
            database.execSQL("DROP TABLE IF EXISTS `folioarchive`;");
            database.execSQL("DROP TABLE IF EXISTS `sectionupdate`;");
            database.execSQL("DROP TABLE IF EXISTS `subscription`;");
        }

        // A second reset for the next table layout. `article` is dropped again, which covers a
        // database that reached schema 20 with the article table recreated.
        if (oldVersion < 21) {
            database.execSQL("DROP TABLE IF EXISTS `article`;");
            database.execSQL("DROP TABLE IF EXISTS `banner`;");
            database.execSQL("DROP TABLE IF EXISTS `cardtemplate`;");
            database.execSQL("DROP TABLE IF EXISTS `collection`;");
            database.execSQL("DROP TABLE IF EXISTS `collectionelement`;");
            database.execSQL("DROP TABLE IF EXISTS `layout`;");
            database.execSQL("DROP TABLE IF EXISTS `layoutcardtemplate`;");
            database.execSQL("DROP TABLE IF EXISTS `publication`;");
            database.execSQL("DROP TABLE IF EXISTS `pagedchunk`;");
            database.execSQL("DROP TABLE IF EXISTS `tile`;");
        }

        if (oldVersion < 22) {
            updateContentHref(database);
        }

        if (oldVersion < 23){
            // Runs before the collection columns are added; the later blocks read tables such as
            // unversionedreference only when they exist.
            TypedIdsUpgrade.execute(database);
            UnversionedReferenceUpgrade.execute(database);

            if (tableExists(database, "collection")) {
                // ALTER TABLE leaves the new column NULL, so each ADD is followed by an UPDATE
                // that sets the default for existing rows.
                database.execSQL("ALTER TABLE `collection` ADD `pinState` INTEGER;");
                database.execSQL("UPDATE `collection` SET `pinState` = 0;");
                database.execSQL("ALTER TABLE `collection` ADD `allowDownload` SMALLINT;");
                database.execSQL("UPDATE `collection` SET `allowDownload` = 1;");
            }
        }

        if (oldVersion < 24) {
            if (tableExists(database, "collection")) {
                database.execSQL("ALTER TABLE `collection` ADD `lastAccessedTime` BIGINT;");
                database.execSQL("UPDATE `collection` SET `lastAccessedTime` = 0;");
                database.execSQL("ALTER TABLE `collection` ADD `tempRoot` BLOB;");
                database.execSQL("UPDATE `collection` SET `tempRoot` = NULL;");
                database.execSQL("ALTER TABLE `collection` ADD `localStorageId` VARCHAR;");
                database.execSQL("UPDATE `collection` SET `localStorageId` = NULL;");
                database.execSQL("ALTER TABLE `collection` ADD `localRoot` BLOB;");
                database.execSQL("UPDATE `collection` SET `localRoot` = NULL;");
                database.execSQL("ALTER TABLE `collection` ADD `downloadFlags` INTEGER;");
                database.execSQL("UPDATE `collection` SET `downloadFlags` = 0;");
            }

            //Build Glide's internal disk cache
            DiskCache.Factory diskCacheFactory = new InternalCacheDiskCacheFactory(MainApplication.getAppContext());
            DiskCache diskCache = diskCacheFactory.build();

            //Flush cache
            diskCache.clear();
        }

        if (oldVersion < 25) {
            if (tableExists(database, "article")) {
                database.execSQL("ALTER TABLE `article` ADD `importance` VARCHAR;");
                database.execSQL("ALTER TABLE `article` ADD `advertiser` VARCHAR;");
            }
            if (tableExists(database, "banner")) {
                database.execSQL("ALTER TABLE `banner` ADD `importance` VARCHAR;");
            }
            if (tableExists(database, "collection")) {
                database.execSQL("ALTER TABLE `collection` ADD `restrictedContentMetadataMap` BLOB;");
                database.execSQL("UPDATE `collection` SET `restrictedContentMetadataMap` = NULL;");
                // SQLite's SUBSTR is 1-based, so this keeps everything from the 15th character on.
                // An id of 'Collection::::abc' would give 'abc'. This must run before the next
                // statement, which appends a suffix to id.
                database.execSQL("UPDATE `collection` SET `latestVersion` = SUBSTR(`id`, 15) WHERE `latestVersion` IS NULL;");
                // Appends '-' and the new schema number to every collection id. With newVersion
                // 29, 'X' becomes 'X-29'. The same suffix is applied to
                // collectionelement.collectionId and pagedchunk.collectionId so that those
                // references still match.
                database.execSQL("UPDATE `collection` SET `id` = `id` || '-" + newVersion + "';");
            }
            if (tableExists(database, "collectionelement")) {
                database.execSQL("UPDATE `collectionelement` SET `collectionId` = `collectionId` || '-" + newVersion + "';");
                // Renames the element type from VIEW and prefixes article and banner element ids
                // with their type and "::::" separators, so that 'a1' of type ARTICLE becomes
                // 'Article::::a1'.
                database.execSQL("UPDATE `collectionelement` SET `contentElementType` = 'FILTERED_COLLECTION' WHERE `contentElementType` = 'VIEW';");
                database.execSQL("UPDATE `collectionelement` SET `contentElementId` = 'Article::::' || `contentElementId` WHERE `contentElementType` = 'ARTICLE';");
                database.execSQL("UPDATE `collectionelement` SET `contentElementId` = 'Banner::::' || `contentElementId` WHERE `contentElementType` = 'BANNER';");
            }
            if (tableExists(database, "pagedchunk")) {
                database.execSQL("UPDATE `pagedchunk` SET `collectionId` = `collectionId` || '-" + newVersion + "';");
            }
            if (tableExists(database, "unversionedreference")) {
                // The two new flags default to 0, and both are set to 1 for references whose
                // currentVersion starts with 'Collection::::'. This has to happen before the
                // rewrite below, because afterwards those values start with 'FilteredCollection'
                // and no longer match the pattern.
                database.execSQL("ALTER TABLE `unversionedreference` ADD `tryAutoUpdate` SMALLINT;");
                database.execSQL("UPDATE `unversionedreference` SET `tryAutoUpdate` = 0;");
                database.execSQL("UPDATE `unversionedreference` SET `tryAutoUpdate` = 1 WHERE `currentVersion` LIKE 'Collection::::%';");
                database.execSQL("ALTER TABLE `unversionedreference` ADD `forceAutoUpdate` SMALLINT;");
                database.execSQL("UPDATE `unversionedreference` SET `forceAutoUpdate` = 0;");
                database.execSQL("UPDATE `unversionedreference` SET `forceAutoUpdate` = 1 WHERE `currentVersion` LIKE 'Collection::::%';");
                // Traced with newVersion 29, 'Collection::::x' becomes 'Filtered' +
                // 'Collection::::x' + '-29' + '::::NO_HASH', which is
                // 'FilteredCollection::::x-29::::NO_HASH'. latestVersion gets the same change on
                // the next line.
                database.execSQL("UPDATE `unversionedreference` SET `currentVersion` = 'Filtered' || `currentVersion` || '-" + newVersion + "' || '::::NO_HASH' WHERE `currentVersion` LIKE 'Collection::::%';");
                database.execSQL("UPDATE `unversionedreference` SET `latestVersion` = 'Filtered' || `latestVersion` || '-" + newVersion + "' || '::::NO_HASH' WHERE `latestVersion` LIKE 'Collection::::%';");
            }
            if (tableExists(database, "collection")) {
                database.execSQL("CREATE TABLE `filteredcollectiondata` (`collectionId` VARCHAR , `pinState` INTEGER , `lastAccessedTime` BIGINT , `tempRoot` BLOB , `localStorageId` VARCHAR , `localRoot` BLOB , `downloadFlags` INTEGER , `visibilityMap` BLOB , `visibilityHash` VARCHAR , PRIMARY KEY (`collectionId`) );");
                database.execSQL("INSERT INTO 'filteredcollectiondata' (`collectionId`, `pinState`, `lastAccessedTime`, `tempRoot`, `localStorageId`, `localRoot`, `downloadFlags`) SELECT `id`, `pinState`, `lastAccessedTime`, `tempRoot`, `localStorageId`, `localRoot`, `downloadFlags` FROM `collection`;");
                // For an id 'Collection::::x-29', this produces
                // 'FilteredCollection::::x-29::::NO_HASH', the same form as the rewritten
                // unversionedreference values. The subquery in the block for 26 relies on that
                // match.
                database.execSQL("UPDATE `filteredcollectiondata` SET `collectionId` = 'Filtered' || `collectionId` || '::::NO_HASH';");
                database.execSQL("UPDATE `filteredcollectiondata` SET `visibilityMap` = NULL;");
                database.execSQL("UPDATE `filteredcollectiondata` SET `visibilityHash` = NULL;");
                // Rebuilds collection without the storage columns that were just copied out, which
                // drops them. Because both column lists are named explicitly, the order may differ
                // from the old table, and the new importance and advertiser columns start as NULL.
                database.execSQL("CREATE TABLE `collection_temp` (`openTo` VARCHAR , `allowDownload` SMALLINT , `horizontalNavigation` SMALLINT , `layoutId` VARCHAR , `cardMatrix` BLOB , `readingPosition` VARCHAR , `findElementHref` VARCHAR , `backgroundHref` BLOB , `openCount` INTEGER , `restrictedContentMetadataMap` BLOB , `title` VARCHAR , `shortTitle` VARCHAR , `abstract` TEXT , `shortAbstract` VARCHAR , `category` VARCHAR , `department` VARCHAR , `author` VARCHAR , `authorUrl` VARCHAR , `isAd` SMALLINT , `thumbnailHref` BLOB , `socialSharingUrl` VARCHAR , `productIds` VARCHAR , `isUpgradePending` SMALLINT , `id` VARCHAR , `entityId` VARCHAR , `publicationId` VARCHAR , `latestVersion` VARCHAR , `name` VARCHAR , `version` VARCHAR , `published` VARCHAR , `created` VARCHAR , `modified` VARCHAR , `isShell` SMALLINT , `importance` VARCHAR , `advertiser` VARCHAR , PRIMARY KEY (`id`) );");
                database.execSQL("INSERT INTO `collection_temp` (`openTo`, `allowDownload`, `horizontalNavigation`, `layoutId`, `cardMatrix`, `readingPosition`, `findElementHref`, `backgroundHref`, `openCount`, `restrictedContentMetadataMap`, `title`, `shortTitle`, `abstract`, `shortAbstract`, `category`, `department`, `author`, `authorUrl`, `isAd`, `thumbnailHref`, `socialSharingUrl`, `productIds`, `isUpgradePending`, `id`, `entityId`, `publicationId`, `latestVersion`, `name`, `version`, `published`, `created`, `modified`, `isShell`) SELECT `openTo`, `allowDownload`, `horizontalNavigation`, `layoutId`, `cardMatrix`, `readingPosition`, `findElementHref`, `backgroundHref`, `openCount`, `restrictedContentMetadataMap`, `title`, `shortTitle`, `abstract`, `shortAbstract`, `category`, `department`, `author`, `authorUrl`, `isAd`, `thumbnailHref`, `socialSharingUrl`, `productIds`, `isUpgradePending`, `id`, `entityId`, `publicationId`, `latestVersion`, `name`, `version`, `published`, `created`, `modified`, `isShell` from `collection`;");
                database.execSQL("DROP TABLE `collection`;");
                database.execSQL("ALTER TABLE `collection_temp` RENAME TO `collection`;");
            }
        }

        if (oldVersion < 26) {
            if (tableExists(database, "publication")) {
                // The single ? is a bound parameter, so the segment text is appended as a value. A
                // latestVersion of 'v1' with segment 'beta' becomes 'v1?deviceSegment=beta'. A
                // NULL latestVersion stays NULL.
                database.execSQL("UPDATE `publication` SET `latestVersion` = `latestVersion` || ?;", new Object[]{"?deviceSegment=" + _settingsService.getSegmentName()});
            }
            if (tableExists(database, "collection")) {
                // The ? inside the quoted LIKE pattern is a literal question mark, not a
                // parameter, so each statement binds one argument. Values that already hold a '?'
                // get '&deviceSegment=…' appended, so 'v1?x=1' becomes
                // 'v1?x=1&deviceSegment=beta'. Running this before the NOT LIKE update means each
                // row gets exactly one suffix: rows changed on the next line did not match here.
                // Rows with NULL match neither pattern.
                database.execSQL("UPDATE `collection` SET `latestVersion` = `latestVersion` || ? WHERE `latestVersion` LIKE '%?%';", new Object[]{"&deviceSegment=" + _settingsService.getSegmentName()});
                database.execSQL("UPDATE `collection` SET `latestVersion` = `latestVersion` || ? WHERE `latestVersion` NOT LIKE '%?%';", new Object[]{"?deviceSegment=" + _settingsService.getSegmentName()});
            }
            if (tableExists(database, "unversionedreference") && tableExists(database, "filteredcollectiondata")) {
                database.execSQL("UPDATE `unversionedreference` SET `tryAutoUpdate` = 1 WHERE `currentVersion` LIKE 'Publication::::%';");
                // Marks publication references, and references to collections that are not pinned
                // (pinState 0), for auto-update. The match works through the collectionId key
                // built in the block for 25.
                database.execSQL("UPDATE `unversionedreference` SET `tryAutoUpdate` = 1 WHERE `currentVersion` IN (SELECT `collectionId` FROM `filteredcollectiondata` WHERE `pinState` == 0);");
            }
        }
        if (oldVersion < 27) {
            if (tableExists(database, "publication")) {
                database.execSQL("ALTER TABLE `publication` ADD `searchHref` VARCHAR;");
                database.execSQL("ALTER TABLE `publication` ADD `isSearchEnabled` SMALLINT;");
                database.execSQL("UPDATE `publication` SET `isSearchEnabled` = 0;");
                // This update runs only when unversionedreference exists. The check right below
                // covers the same update for the case where publication is missing.
                if (tableExists(database, "unversionedreference")) {
                    database.execSQL("UPDATE `unversionedreference` SET `tryAutoUpdate` = 1 WHERE `currentVersion` LIKE 'Publication::::%';");
                }
            }
            if (tableExists(database, "unversionedreference")) {
                database.execSQL("UPDATE `unversionedreference` SET `tryAutoUpdate` = 1 WHERE `currentVersion` LIKE 'Publication::::%';");
            }
            if (tableExists(database, "collection")) {
                // This collection rebuild changes only the column order, moving advertiser and
                // importance. The named column lists copy every value across, so each listed
                // column must exist in the old table.
                database.execSQL("CREATE TABLE `collection_temp` (`openTo` VARCHAR , `allowDownload` SMALLINT , `horizontalNavigation` SMALLINT , `layoutId` VARCHAR , `cardMatrix` BLOB , `readingPosition` VARCHAR , `findElementHref` VARCHAR , `backgroundHref` BLOB , `openCount` INTEGER , `restrictedContentMetadataMap` BLOB , `title` VARCHAR , `shortTitle` VARCHAR , `abstract` TEXT , `shortAbstract` VARCHAR , `category` VARCHAR , `department` VARCHAR , `author` VARCHAR , `authorUrl` VARCHAR , `advertiser` VARCHAR , `isAd` SMALLINT , `thumbnailHref` BLOB , `socialSharingUrl` VARCHAR , `productIds` VARCHAR , `isUpgradePending` SMALLINT , `importance` VARCHAR , `id` VARCHAR , `entityId` VARCHAR , `publicationId` VARCHAR , `latestVersion` VARCHAR , `name` VARCHAR , `version` VARCHAR , `published` VARCHAR , `created` VARCHAR , `modified` VARCHAR , `isShell` SMALLINT , PRIMARY KEY (`id`) )");
                database.execSQL("INSERT INTO `collection_temp` (`openTo`, `allowDownload`, `horizontalNavigation`, `layoutId`, `cardMatrix`, `readingPosition`, `findElementHref`, `backgroundHref`, `openCount`, `restrictedContentMetadataMap`, `title`, `shortTitle`, `abstract`, `shortAbstract`, `category`, `department`, `author`, `authorUrl`, `advertiser`, `isAd`, `thumbnailHref`, `socialSharingUrl`, `productIds`, `isUpgradePending`, `importance`, `id`, `entityId`, `publicationId`, `latestVersion`, `name`, `version`, `published`, `created`, `modified`, `isShell`) SELECT `openTo`, `allowDownload`, `horizontalNavigation`, `layoutId`, `cardMatrix`, `readingPosition`, `findElementHref`, `backgroundHref`, `openCount`, `restrictedContentMetadataMap`, `title`, `shortTitle`, `abstract`, `shortAbstract`, `category`, `department`, `author`, `authorUrl`, `advertiser`, `isAd`, `thumbnailHref`, `socialSharingUrl`, `productIds`, `isUpgradePending`, `importance`, `id`, `entityId`, `publicationId`, `latestVersion`, `name`, `version`, `published`, `created`, `modified`, `isShell` from `collection`;");
                database.execSQL("DROP TABLE `collection`;");
                database.execSQL("ALTER TABLE `collection_temp` RENAME TO `collection`;");
            }
            if (tableExists(database, "banner")) {
                // Same reorder for banner. Every column in the SELECT list must already exist on
                // the old banner table, or the INSERT fails and the migration stops here.
                database.execSQL("CREATE TABLE `banner_temp` (`adType` VARCHAR , `adCategory` VARCHAR , `tapAction` VARCHAR , `webLinkUrl` VARCHAR , `title` VARCHAR , `shortTitle` VARCHAR , `abstract` TEXT , `shortAbstract` VARCHAR , `category` VARCHAR , `department` VARCHAR , `author` VARCHAR , `authorUrl` VARCHAR , `advertiser` VARCHAR , `isAd` SMALLINT , `thumbnailHref` BLOB , `socialSharingUrl` VARCHAR , `productIds` VARCHAR , `isUpgradePending` SMALLINT , `importance` VARCHAR , `id` VARCHAR , `entityId` VARCHAR , `publicationId` VARCHAR , `latestVersion` VARCHAR , `name` VARCHAR , `version` VARCHAR , `published` VARCHAR , `created` VARCHAR , `modified` VARCHAR , `isShell` SMALLINT , PRIMARY KEY (`id`) )");
                database.execSQL("INSERT INTO `banner_temp` (`adType`, `adCategory`, `tapAction`, `webLinkUrl`, `title`, `shortTitle`, `abstract` , `shortAbstract`, `category`, `department`, `author`, `authorUrl`, `advertiser`, `isAd`, `thumbnailHref`, `socialSharingUrl`, `productIds`, `isUpgradePending`, `importance`, `id`, `entityId`, `publicationId`, `latestVersion`, `name`, `version`, `published`, `created`, `modified`, `isShell`) SELECT `adType`, `adCategory`, `tapAction`, `webLinkUrl`, `title`, `shortTitle`, `abstract` , `shortAbstract`, `category`, `department`, `author`, `authorUrl`, `advertiser`, `isAd`, `thumbnailHref`, `socialSharingUrl`, `productIds`, `isUpgradePending`, `importance`, `id`, `entityId`, `publicationId`, `latestVersion`, `name`, `version`, `published`, `created`, `modified`, `isShell` from `banner`;");
                database.execSQL("DROP TABLE `banner`;");
                database.execSQL("ALTER TABLE `banner_temp` RENAME TO `banner`;");
            }
            if (tableExists(database, "article")) {
                database.execSQL("CREATE TABLE `article_temp` (`downloadSize` BIGINT , `lastAccessedTime` BIGINT , `hideFromBrowsePage` SMALLINT , `pages` INTEGER , `smoothScrolling` SMALLINT , `dimensions` BLOB , `formatVersion` BLOB , `tempRoot` BLOB , `localStorageId` VARCHAR , `migrated` SMALLINT , `localRoot` BLOB , `collectionData` TEXT , `contentHref` VARCHAR , `manifestHref` VARCHAR , `productIdsHref` VARCHAR , `downloadFlags` INTEGER , `accessState` VARCHAR , `title` VARCHAR , `shortTitle` VARCHAR , `abstract` TEXT , `shortAbstract` VARCHAR , `category` VARCHAR , `department` VARCHAR , `author` VARCHAR , `authorUrl` VARCHAR , `advertiser` VARCHAR , `isAd` SMALLINT , `thumbnailHref` BLOB , `socialSharingUrl` VARCHAR , `productIds` VARCHAR , `isUpgradePending` SMALLINT , `importance` VARCHAR , `id` VARCHAR , `entityId` VARCHAR , `publicationId` VARCHAR , `latestVersion` VARCHAR , `name` VARCHAR , `version` VARCHAR , `published` VARCHAR , `created` VARCHAR , `modified` VARCHAR , `isShell` SMALLINT , PRIMARY KEY (`id`) )");
                database.execSQL("INSERT INTO `article_temp` (`downloadSize` , `lastAccessedTime` , `hideFromBrowsePage`, `pages` , `smoothScrolling`, `dimensions`, `formatVersion`, `tempRoot`, `localStorageId`, `migrated`, `localRoot`, `collectionData` , `contentHref`, `manifestHref`, `productIdsHref`, `downloadFlags`, `accessState`, `title`, `shortTitle`, `abstract` , `shortAbstract`, `category`, `department`, `author`, `authorUrl`, `advertiser`, `isAd`, `thumbnailHref`, `socialSharingUrl`, `productIds`, `isUpgradePending`, `importance`, `id`, `entityId`, `publicationId`, `latestVersion`, `name`, `version`, `published`, `created`, `modified`, `isShell`)SELECT `downloadSize` , `lastAccessedTime` , `hideFromBrowsePage`, `pages` , `smoothScrolling`, `dimensions`, `formatVersion`, `tempRoot`, `localStorageId`, `migrated`, `localRoot`, `collectionData` , `contentHref`, `manifestHref`, `productIdsHref`, `downloadFlags`, `accessState`, `title`, `shortTitle`, `abstract` , `shortAbstract`, `category`, `department`, `author`, `authorUrl`, `advertiser`, `isAd`, `thumbnailHref`, `socialSharingUrl`, `productIds`, `isUpgradePending`, `importance`, `id`, `entityId`, `publicationId`, `latestVersion`, `name`, `version`, `published`, `created`, `modified`, `isShell` from `article`;");
                database.execSQL("DROP TABLE `article`;");
                database.execSQL("ALTER TABLE `article_temp` RENAME TO `article`;");
            }
            if (tableExists(database, "article")) {
                // The table was just rebuilt, so these ADDs start from the reordered layout. Every
                // new column is NULL in existing rows.
                database.execSQL("ALTER TABLE `article` ADD `articleText` VARCHAR;");
                database.execSQL("ALTER TABLE `article` ADD `adType` VARCHAR;");
                database.execSQL("ALTER TABLE `article` ADD `adCategory` VARCHAR;");
                database.execSQL("ALTER TABLE `article` ADD `socialSharingImageHref` BLOB;");
                database.execSQL("ALTER TABLE `article` ADD `availabilityDate` VARCHAR;");
                database.execSQL("ALTER TABLE `article` ADD `keywords` BLOB;");
                database.execSQL("ALTER TABLE `article` ADD `url` VARCHAR;");
                database.execSQL("ALTER TABLE `article` ADD `isTrustedContent` INTEGER;");
            }
            if (tableExists(database, "collection")) {
                database.execSQL("ALTER TABLE `collection` ADD `socialSharingImageHref` BLOB;");
                database.execSQL("ALTER TABLE `collection` ADD `availabilityDate` VARCHAR;");
                database.execSQL("ALTER TABLE `collection` ADD `keywords` BLOB;");
                database.execSQL("ALTER TABLE `collection` ADD `url` VARCHAR;");
                database.execSQL("ALTER TABLE `collection` ADD `isIssue` INTEGER;");
            }
        }
        if(oldVersion < 28){
            // SQLite rejects ADD for a column that already exists, so the presence of
            // socialSharingImageHref is taken to mean all four columns are there, and the whole
            // group is skipped.
            if (tableExists(database, "banner") && !columnExists(database, "banner", "socialSharingImageHref")) {
                database.execSQL("ALTER TABLE `banner` ADD `socialSharingImageHref` BLOB;");
                database.execSQL("ALTER TABLE `banner` ADD `availabilityDate` VARCHAR;");
                database.execSQL("ALTER TABLE `banner` ADD `keywords` BLOB;");
                database.execSQL("ALTER TABLE `banner` ADD `url` VARCHAR;");
            }
        }
        if (oldVersion < 29) {
            database.execSQL("DROP TABLE IF EXISTS `tile`;");
            if (tableExists(database, "article")) {
                database.execSQL("ALTER TABLE `article` ADD `isFitToScreen` INTEGER;");
                // Existing articles are set to fit to screen; rows inserted later get whatever the
                // writer supplies.
                database.execSQL("UPDATE `article` SET `isFitToScreen` = 1;");
            }
        }
    }

    /**
     * Sets each article's contentHref to its manifestHref with the trailing manifest path trimmed off.
     */
    private void updateContentHref(SQLiteDatabase database) {
        final String articleTable = "article";
        if (tableExists(database, articleTable)) {
            // 19 characters. The substring below removes that many from the end without checking
            // that the value really ends with this text, so 'abc/folio/manifest.xml' gives 'abc'.
            // A value shorter than 19 characters throws StringIndexOutOfBoundsException.
            String trimOff = "/folio/manifest.xml";
            Cursor c = null;
            try {
                // The WHERE clause excludes NULL manifestHref, so getString(1) never returns null
                // inside the loop. Each row is updated by id with bound parameters, one statement
                // per row.
                c = database.query(articleTable, new String[]{"id", "manifestHref"}, "manifestHref IS NOT NULL", null, null, null, null);
                while (c.moveToNext()) {
                    String id = c.getString(0);
                    String manifestHref = c.getString(1);
                    String contentHref = manifestHref.substring(0, manifestHref.length() - trimOff.length());
                    database.execSQL("UPDATE `article` SET `contentHref` = ? WHERE `id` = ?;", new Object[]{contentHref, id});
                }
            } finally {
                // Closing in finally releases the cursor even when an update throws partway
                // through the loop.
                if (c != null) {
                    c.close();
                }
            }
        }
    }

    private boolean oldPreferencesFound() {
        // True only when an entitlement ticket string is stored. upgradeViewer uses this to tell a
        // fresh install from an install that never recorded a version.
        return _sharedPreferencesFactory.getSharedPreferences(entitlementName, 0).getString(entitlementPrefName, null) != null;
    }

    private Version getOldVersion() {
        // A missing key yields "0.0.0", which upgradeViewer compares against new Version(0, 0, 0).
        return Version.fromString(_sharedPreferencesFactory.getSharedPreferences(UPGRADE_PREFERENCES, 0).getString(oldVersionKey, "0.0.0"));
    }

    private void setCurrentVersion() {
        SharedPreferences upgradePrefs = _sharedPreferencesFactory.getSharedPreferences(UPGRADE_PREFERENCES, 0);
        SharedPreferences.Editor upgradePrefsEditor = upgradePrefs.edit();
        // Stores the raw version string, not a Version, so getOldVersion must parse it back.
        // apply() makes the value visible in memory at once and writes it to disk later.
        upgradePrefsEditor.putString(oldVersionKey, MainApplication.getViewerVersion());
        upgradePrefsEditor.apply();
    }

    public static boolean tableExists(SQLiteDatabase database, String tableName) {
        // Matches any sqlite_master entry with that exact name, which covers tables but also any
        // index, view or trigger named the same. The cursor is closed on both paths.
        Cursor cursor = database.rawQuery("SELECT `name` FROM `sqlite_master` WHERE `name` = ?;", new String[]{tableName});
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.close();
                return true;
            }
            cursor.close();
        }
        return false;
    }

    public static boolean columnExists(SQLiteDatabase database, String tableName, String columnName) {
        if (tableExists(database, tableName)) {
            // Reads column names from the cursor's metadata rather than its rows, so this also
            // works on an empty table; getColumnIndex returns -1 when the column is absent. The
            // table name is formatted directly into the SQL.
            Cursor mCursor = database.rawQuery(String.format("SELECT * FROM `%s` LIMIT 1;", tableName), null);
            if (mCursor != null) {
                if (mCursor.getColumnIndex(columnName) >= 0){
                    mCursor.close();
                    return true;
                }
                mCursor.close();
            }
        }
        return false;
    }

    /**
     * Deletes the whole external files directory and cache directory. getExternalFilesDir returns
     * null when external storage is unavailable, hence the null checks.
     */
    Runnable _cleanUpForImageDownsampling = new Runnable() {
        @Override
        public void run() {
            SharedPreferences upgradePrefs = _sharedPreferencesFactory.getSharedPreferences(UPGRADE_PREFERENCES, 0);

            File fileDir = MainApplication.getAppContext().getExternalFilesDir(null);
            File cacheDir = MainApplication.getAppContext().getCacheDir();
            if (fileDir != null) {
                _fileUtils.recursiveDelete(fileDir, null);
            }
            if (cacheDir != null) {
                _fileUtils.recursiveDelete(cacheDir, null);
            }

            // The flag is written only after both deletions, so if the process dies partway
            // through, the task runs again on the next launch.
            SharedPreferences.Editor editor = upgradePrefs.edit();
            editor.putBoolean(CLEAN_UP_FOR_IMAGE_TEXT_DOWNSAMPLING_DONE, true);
            editor.apply();
        }
    };

    protected void cleanUpForImageDownsamplingIfNeeded() {
        // Schedules the task while the flag is absent or false. Because the flag is set only when
        // the task ends, calls made before it completes can queue it more than once.
        if (!_sharedPreferencesFactory.getSharedPreferences(UPGRADE_PREFERENCES, 0).getBoolean(CLEAN_UP_FOR_IMAGE_TEXT_DOWNSAMPLING_DONE, false)) {
            _backgroundExecutor.execute(_cleanUpForImageDownsampling);
        }
    }

    /**
     * Cleans up the legacy viewer directories ".library", ".previews" and ".temp".
     */
    Runnable _cleanUpLegacyFolios = new Runnable() {
        @Override
        public void run() {
            SharedPreferences upgradePrefs = _sharedPreferencesFactory.getSharedPreferences(UPGRADE_PREFERENCES, 0);
            File externalRoot = MainApplication.getAppContext().getExternalFilesDir(null);
            String[] dirNames = {".library", ".previews", ".temp"};
            for (String fn : dirNames) {
                // Each name is resolved under the external files directory and deleted only if it
                // exists as a directory.
                File directory = _fileUtils.createFile(externalRoot, fn);
                if (directory.exists() && directory.isDirectory()) {
                    _fileUtils.recursiveDelete(directory, null);
                }
            }
            SharedPreferences.Editor editor = upgradePrefs.edit();
            // Set after the loop, with the same rerun-on-interruption behaviour as the
            // downsampling cleanup.
            editor.putBoolean(CLEAN_UP_LEGACY_FOLIOS_DONE, true);
            editor.apply();
        }
    };

    protected void cleanUpLegacyViewerFoliosIfNeeded() {
        // Same gate as cleanUpForImageDownsamplingIfNeeded, applied to the legacy-folio flag.
        if (!_sharedPreferencesFactory.getSharedPreferences(UPGRADE_PREFERENCES, 0).getBoolean(CLEAN_UP_LEGACY_FOLIOS_DONE, false)) {
            _backgroundExecutor.execute(_cleanUpLegacyFolios);
        }
    }

    Runnable _cleanUpClassicFolios = new Runnable() {
        @Override
        public void run() {
            SharedPreferences upgradePrefs = _sharedPreferencesFactory.getSharedPreferences(UPGRADE_PREFERENCES, 0);
            SharedPreferences.Editor editor1 = upgradePrefs.edit();
            // Writing false first makes the key present but false. If the task is cut off before
            // the final write, the next launch reruns it through the else-branch of
            // cleanUpClassicViewerFoliosIfNeeded, whatever the stored version is.
            editor1.putBoolean(CLEAN_UP_CLASSIC_FOLIOS_DONE, false);
            editor1.apply();
            String TAG = "CleanUpClassic";
            DpsLog.d(DpsLogCategory.UPGRADE, "[" + TAG + "] Clean up classic thumbnail cache and classic webviewutils related data");
            String[] dirNames = {"FolioPreviewProviderCache", "webview", "webdb"};
            for (String fn : dirNames) {
                // getDir resolves each name to an app-private directory; a match is logged and
                // then deleted recursively.
                File directory = MainApplication.getAppContext().getDir(fn, Context.MODE_PRIVATE);
                if (directory.exists() && directory.isDirectory()) {
                    DpsLog.d(DpsLogCategory.UPGRADE, "[" + TAG + "] Deleting folder: %s", directory.toString());
                    _fileUtils.recursiveDelete(directory, null);
                }
            }

            DpsLog.d(DpsLogCategory.UPGRADE, "[" + TAG + "] Clean up internal sdcard and cache directory");
            File fileDir = MainApplication.getAppContext().getExternalFilesDir(null);
            File cacheDir = MainApplication.getAppContext().getCacheDir();
            if (fileDir != null) {
                DpsLog.d(DpsLogCategory.UPGRADE, "[" + TAG + "] Deleting folder: %s", fileDir.toString());
                _fileUtils.recursiveDelete(fileDir, null);
            }
            if (cacheDir != null) {
                DpsLog.d(DpsLogCategory.UPGRADE, "[" + TAG + "] Deleting folder: %s", cacheDir.toString());
                _fileUtils.recursiveDelete(cacheDir, null);
            }

            DpsLog.d(DpsLogCategory.UPGRADE, "[" + TAG + "] Delete external SD card");
            {
                // Any null entries returned here are skipped.
                List<File> directories = _storageUtils.getExternalStorageDirs(null);

                for (File directory : directories) {
                    if (directory != null && directory.exists() && directory.isDirectory()) {
                        DpsLog.d(DpsLogCategory.UPGRADE, "[" + TAG + "] Deleting folder: %s", directory.toString());
                        _fileUtils.recursiveDelete(directory, null);
                    }
                }
            }

            DpsLog.d(DpsLogCategory.UPGRADE, "[" + TAG + "] Delete Custom store images cache");
            {
                List<File> directories = _storageUtils.getAndroidUniversalImageLoaderCacheDirectories();

                for (File directory : directories) {
                    if (directory != null && directory.exists() && directory.isDirectory()) {
                        DpsLog.d(DpsLogCategory.UPGRADE, "[" + TAG + "] Deleting folder: %s", directory.toString());
                        _fileUtils.recursiveDelete(directory, null);
                    }
                }
            }
            // Reuses the same editor; this second apply() replaces the earlier false with true
            // once every deletion step has returned.
            editor1.putBoolean(CLEAN_UP_CLASSIC_FOLIOS_DONE, true);
            editor1.apply();
        }
    };

    protected void cleanUpClassicViewerFoliosIfNeeded(Version oldVersion) {
        SharedPreferences upgradePrefs = _sharedPreferencesFactory.getSharedPreferences(UPGRADE_PREFERENCES, 0);
        // Three cases. With the key absent, the task runs only if the old version compares below
        // 2015.0. With the key present but false, a previous run was interrupted and the task runs
        // again unconditionally. With the key true, nothing is scheduled. The default of true on
        // the next call is never used, because contains() has already confirmed the key exists.
        if (!upgradePrefs.contains(CLEAN_UP_CLASSIC_FOLIOS_DONE)) {
            if (oldVersion.compareTo(new Version(2015, 0)) < 0) {
                _backgroundExecutor.execute(_cleanUpClassicFolios);
            }
        } else if (!upgradePrefs.getBoolean(CLEAN_UP_CLASSIC_FOLIOS_DONE, true)) {
            _backgroundExecutor.execute(_cleanUpClassicFolios);
        }
    }
}
