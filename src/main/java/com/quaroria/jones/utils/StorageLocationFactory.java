/*
 * An injectable factory for StorageLocation in two forms: one read from a mounted directory, which
 * does disk I/O and can throw, and one rebuilt from saved values without touching the disk.
 */
package com.quaroria.jones.utils;

import java.io.File;
import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Builds StorageLocations, whose constructors are package-private.
 */
@Singleton
public class StorageLocationFactory {

    @Inject
    public StorageLocationFactory() {
    }

    /**
     * A location on a mounted directory; reads or writes its volume id file.
     */
    public StorageLocation createStorageLocation(File dir) throws IOException {
        // An IOException passes to the caller unchanged.
        return new StorageLocation(dir);
    }

    /**
     * A location rebuilt from a saved volume id and capacity, for a volume that is not mounted.
     */
    public StorageLocation createStorageLocation(String volumeId, long capacity) {
        return new StorageLocation(volumeId, capacity);
    }
}
