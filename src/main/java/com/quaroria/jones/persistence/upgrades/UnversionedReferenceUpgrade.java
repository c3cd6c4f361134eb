/*
 * Creates the unversionedreference table and fills it from the publication and collection tables.
 * For each distinct entityId it adds one row whose currentVersion and latestVersion both point at
 * the same version id. Missing tables are skipped, and each cursor is closed in a finally block
 * even when a query or insert throws.
 */
package com.quaroria.jones.persistence.upgrades;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quaroria.jones.persistence.UpgradeHelper;

public class UnversionedReferenceUpgrade {
	
	/**
	 * Executes the upgrade
	 * @param db
	 */
	public static void execute(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS `unversionedreference` " +
				"(`entityId` VARCHAR , `currentVersion` VARCHAR , `latestVersion` VARCHAR , PRIMARY KEY (`entityId`) )" +
				";");
		
		upgradeTable(db, "publication");
		upgradeTable(db, "collection");
	}
	
	private static void upgradeTable(SQLiteDatabase db, String tableName) {
		if(UpgradeHelper.tableExists(db, tableName)){
			Cursor entityIds = null;
			try {
				entityIds = db.query(true, tableName, new String[]{ "entityId" }, null, null, null, null, null, null);
				while(entityIds.moveToNext()){
					String entityId = entityIds.getString(0);
					Cursor entityResults = null;
					try {
						// the most recently published version becomes both current and latest
						entityResults = db.query(false, tableName, new String[]{ "id", "published" }, "`entityId` = ?", new String[]{ entityId }, null, null, "published DESC", null);
						// The entityId came from this same table, so at least one row matches and
						// moveToFirst lands on a row. Ties on published are ordered by SQLite.
						entityResults.moveToFirst();
						String versionId = entityResults.getString(0);
						db.execSQL("INSERT INTO  `unversionedreference` (`entityId`, `currentVersion`, `latestVersion`) VALUES (?, ?, ?);", new Object[]{ entityId, versionId, versionId });
					}
					finally {
						if (entityResults != null)
							entityResults.close();
					}
				}
			}
			finally {
				if (entityIds != null)
					entityIds.close();
			}
		}
	}
}
