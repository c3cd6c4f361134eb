/*
 * Opens the app's SQLite database through OrmLite, with table configuration read from a raw
 * resource, and passes each version upgrade to the injected UpgradeHelper. A static counter
 * permits one live instance, and any later construction throws.
 */
package com.quaroria.jones.persistence;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.quaroria.jones.R;
import com.quaroria.jones.persistence.datatypes.OperationType;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.field.DataPersisterManager;
import com.j256.ormlite.support.ConnectionSource;

import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ApplicationOpenHelper extends OrmLiteSqliteOpenHelper {
	private static final String DATABASE_NAME = "com.quaroria.jones.db";
	private static final int DATABASE_VERSION = 29;
	private static final AtomicInteger _instanceCount = new AtomicInteger(0);
	@Inject
	UpgradeHelper _upgradeHelper;

	@Inject
	public ApplicationOpenHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION, R.raw.ormlite_config);
		// The count is lowered again before throwing, so the existing instance still holds the
		// count at 1.
		if (_instanceCount.incrementAndGet() != 1) {
			_instanceCount.decrementAndGet();
			throw new IllegalStateException("Only one instance of ApplicationOpenHelper should exist. Use Dagger Injection!");
		}

		// Registers the OperationType persister so OrmLite can map fields of that type.
		DataPersisterManager.registerDataPersisters(OperationType.getSingleton());
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		// Tables are created by the upgrade helper
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		// _upgradeHelper is assigned by field injection after the constructor runs.
		_upgradeHelper.upgradeDatabase(database, oldVersion, newVersion);
	}
}
