/*
 * Creates ORMLite DAOs that share one object cache and makes sure each class's table exists before
 * its DAO is used. clearTable empties a table and its cached objects together. All DAOs run on the
 * open helper's connection source.
 */
package com.quaroria.jones.persistence;

import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Hands out the ORMLite DAOs of the persisted classes over the application's database. Each DAO
 * reads and writes through the shared {@link ModelObjectCache}, and its table is created on first
 * use (the open helper creates none; the upgrade helper only migrates existing tables).
 */
@Singleton
public class PersistenceManager {

    private final ApplicationOpenHelper _openHelper;
    private final ModelObjectCache _modelObjectCache;

    @Inject
    public PersistenceManager(ApplicationOpenHelper openHelper, ModelObjectCache modelObjectCache) {
        _openHelper = openHelper;
        _modelObjectCache = modelObjectCache;
    }

    public <T, ID> Dao<T, ID> createDao(Class<T> clazz) throws SQLException {
        final ConnectionSource connectionSource = _openHelper.getConnectionSource();
        // The lock keeps two threads from creating the same table or setting up the same DAO at
        // once.
        synchronized (this) {
            final Dao<T, ID> dao = DaoManager.createDao(connectionSource, clazz);
            // DaoManager returns one cached DAO per class, so a DAO that already holds this cache
            // was set up before, and the table step is skipped.
            if (dao.getObjectCache() != _modelObjectCache) {
                TableUtils.createTableIfNotExists(connectionSource, clazz);
                dao.setObjectCache(_modelObjectCache);
            }
            return dao;
        }
    }

    /** The DAO of the entity type of the given name. */
    public <T, ID> Dao<T, ID> createDao(Class<T> clazz, String typeName) throws SQLException {
        // Same as createDao(clazz), with a debug log line naming the type.
        final Dao<T, ID> dao = createDao(clazz);
        DpsLog.d(DpsLogCategory.DATABASE, "Dao for %s entities ready", typeName);
        return dao;
    }

    /** The DAO of a class whose id is of the given type. */
    public <T, ID> Dao<T, ID> createDao(Class<T> clazz, Class<ID> idClass) throws SQLException {
        return createDao(clazz);
    }

    /** Deletes every row of the class's table and drops its objects from the cache. */
    public void clearTable(Class<?> clazz) throws SQLException {
        // Rows go first, then cached objects, so no cached object outlives its row.
        TableUtils.clearTable(_openHelper.getConnectionSource(), clazz);
        _modelObjectCache.clear(clazz);
    }
}
