package com.quaroria.jones.persistence.upgrades;

import android.database.sqlite.SQLiteDatabase;

import com.quaroria.jones.persistence.UpgradeHelper;

/**
 * Upgrade to adjust all the existing data in a way that we begin prefixing the identifiers
 * in the database with their types.
 */

public class TypedIdsUpgrade {

	/**
	 * Executes the upgrade
	 * @param db
	 */
	public static void execute(SQLiteDatabase db) {
		
		/**
		 * Connect Collections and their Layouts
		 */
		if(UpgradeHelper.tableExists(db, "collection")){
			// Each UPDATE prefixes unconditionally, so running this upgrade twice doubles the
			// prefix, e.g. 'Layout::::Layout::::7'. It must run exactly once per database.
			db.execSQL("UPDATE `collection` SET `layoutId` = 'Layout::::' || `layoutId`;");
		}
		
		/**
		 * Connect CollectionElements and their Collections & CardTemplates
		 */
		if(UpgradeHelper.tableExists(db, "collectionelement")){
			// Both foreign-key columns change in one statement; the prefix must match the one
			// given to the referenced table's id, or joins stop matching.
			db.execSQL("UPDATE `collectionelement` SET `collectionId` = 'Collection::::' || `collectionId`, `cardTemplateId` = 'CardTemplate::::' || `cardTemplateId`;");
		}
		
		/**
		 * Connect LayoutsCardTemplates(join table) and their Layouts & CardTemplates
		 */
		if(UpgradeHelper.tableExists(db, "layoutcardtemplate")){
			db.execSQL("UPDATE `layoutcardtemplate` SET `layoutId` = 'Layout::::' || `layoutId`, `cardTemplateId` = 'CardTemplate::::' || `cardTemplateId`;");
		}
		
		/**
		 * Connect PagedChunks and their Collections
		 */
		if(UpgradeHelper.tableExists(db, "pagedchunk")){
			db.execSQL("UPDATE `pagedchunk` SET `collectionId` = 'Collection::::' || `collectionId`;");
		}
		
		/**
		 * Connect Tiles and their Articles
		 */
		if(UpgradeHelper.tableExists(db, "tile")){
			db.execSQL("UPDATE `tile` SET `articleId` = 'Article::::' || `articleId`;");
		}
		
		/**
		 * Connect ArticlesSharedResources(join table) and their Articles
		 */
		if(UpgradeHelper.tableExists(db, "articlesharedresource")){
			// Here the columns are named `article` and `sharedResource`, without the usual Id
			// suffix.
			db.execSQL("UPDATE `articlesharedresource` SET `article` = 'Article::::' || `article`, `sharedResource` = 'SharedResource::::' || `sharedResource`;");
		}

        // Update tables
		
		/**
		 * Add typing to Publications: id, publicationId
		 */
		if(UpgradeHelper.tableExists(db, "publication")){
			// Reference columns are prefixed above and primary keys here; both use the same
			// 'Type::::' form so references still match. For example, id 42 becomes
			// 'Publication::::42' and publicationId 'abc' becomes 'urn:abc'.
			db.execSQL("UPDATE `publication` SET `id` = 'Publication::::' || `id`, `publicationId` = 'urn:' || `publicationId`;");
		}
		
		/**
		 * Add typing to Collections: id, publicationId
		 */
		if(UpgradeHelper.tableExists(db, "collection")){
			// Collection is touched twice, layoutId above and id here, and each statement changes
			// different columns.
			db.execSQL("UPDATE `collection` SET `id` = 'Collection::::' || `id`, `publicationId` = 'urn:' || `publicationId`;");
		}

		/**
		 * Add typing to Layouts: id, publicationId
		 */
		if(UpgradeHelper.tableExists(db, "layout")){
			db.execSQL("UPDATE `layout` SET `id` = 'Layout::::' || `id`, `publicationId` = 'urn:' || `publicationId`;");
		}
		
		/**
		 * Add typing to CardTemplates: id, publicationId
		 */
		if(UpgradeHelper.tableExists(db, "cardtemplate")){
			db.execSQL("UPDATE `cardtemplate` SET `id` = 'CardTemplate::::' || `id`, `publicationId` = 'urn:' || `publicationId`;");
		}
		
		/**
		 * Add typing to Articles: id, publicationId
		 */
		if(UpgradeHelper.tableExists(db, "article")){
			db.execSQL("UPDATE `article` SET `id` = 'Article::::' || `id`, `publicationId` = 'urn:' || `publicationId`;");
		}

		/**
		 * Add typing to Banners: id, publicationId
		 */
		if(UpgradeHelper.tableExists(db, "banner")){
			db.execSQL("UPDATE `banner` SET `id` = 'Banner::::' || `id`, `publicationId` = 'urn:' || `publicationId`;");
		}
		
		/**
		 * Add typing to SharedResources: id, publicationId
		 */
		if(UpgradeHelper.tableExists(db, "sharedresource")){
			db.execSQL("UPDATE `sharedresource` SET `id` = 'SharedResource::::' || `id`, `publicationId` = 'urn:' || `publicationId`;");
		}
		
		
	}
}
