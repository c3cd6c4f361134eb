/*
 * Puts Glide's disk cache on a DiskLruCache that opens on first use and that clear drops so the
 * next use reopens it. Every key is hashed to a file name before any read, write or delete. Writes
 * to one key take turns through a per-key lock, and a count of its writers lets that lock leave
 * the map once the last one finishes. Cache errors are logged under the pinning category and
 * become a null result or a skipped write.
 */
package com.quaroria.jones.glide;

import com.bumptech.glide.disklrucache.DiskLruCache;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.cache.DiskCache;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Glide's disk cache: a size-limited LRU cache in one directory, one file per key, named by
 * {@link DpsSafeKeyGenerator}. There is one for the process, made by the Glide module; pinning
 * copies cached thumbnails out of it through {@link #get()}.
 */
public class DpsDiskLruCacheWrapper implements DiskCache {

    /**
     * Passed to DiskLruCache.open; a VALUE_COUNT of one gives each entry a single file, always
     * read and written at index 0.
     */
    private static final int APP_VERSION = 1;
    private static final int VALUE_COUNT = 1;

    /**
     * Set once by the first get(File, int) and read by get(); both are synchronized on the class,
     * so no caller sees a half-made instance.
     */
    private static DpsDiskLruCacheWrapper _wrapper = null;

    private final File _directory;
    private final int _maxSize;
    private final DpsSafeKeyGenerator _safeKeyGenerator = new DpsSafeKeyGenerator();
    private DiskLruCache _diskLruCache = null;
    /** The lock of each key being written, with the number of writers holding or awaiting it. */
    private final Map<String, WriteLock> _writeLocks = new HashMap<String, WriteLock>();

    /**
     * writers counts the threads registered for the key, including the one holding lock; it is
     * only changed inside synchronized (_writeLocks).
     */
    private static class WriteLock {
        final ReentrantLock lock = new ReentrantLock();
        int writers = 0;
    }

    /**
     * The cache of the process, made on the first call; later calls return it whatever they pass.
     */
    public static synchronized DpsDiskLruCacheWrapper get(final File directory, final int maxSize) {
        if (_wrapper == null) {
            _wrapper = new DpsDiskLruCacheWrapper(directory, maxSize);
        }
        return _wrapper;
    }

    /**
     * @return the cache of the process, or null while Glide has not made it
     */
    public static synchronized DpsDiskLruCacheWrapper get() {
        return _wrapper;
    }

    private DpsDiskLruCacheWrapper(final File directory, final int maxSize) {
        _directory = directory;
        _maxSize = maxSize;
    }

    /**
     * Synchronized on the instance so two first uses open the journal once; clear takes the same
     * monitor, so it cannot null the field while it is being opened.
     */
    private synchronized DiskLruCache getDiskCache() throws IOException {
        if (_diskLruCache == null) {
            _diskLruCache = DiskLruCache.open(_directory, APP_VERSION, VALUE_COUNT, _maxSize);
        }
        return _diskLruCache;
    }

    /**
     * @return the cached file of the key, or null if there is none
     */
    @Override
    public File get(final Key key) {
        final String safeKey = _safeKeyGenerator.getSafeKey(key);
        try {
            final DiskLruCache.Value value = getDiskCache().get(safeKey);
            return value != null ? value.getFile(0) : null;
        } catch (IOException e) {
            DpsLog.w(DpsLogCategory.PINNING, e, "DpsDiskLruCacheWrapper: cannot read %s", safeKey);
            return null;
        }
    }

    /**
     * Stores what the writer writes under the key. Writers of the same key take turns: Glide reads
     * the entry back right after its put, so a second writer must not return before it is there.
     */
    @Override
    public void put(final Key key, final Writer writer) {
        final String safeKey = _safeKeyGenerator.getSafeKey(key);
        final WriteLock writeLock;
        // Example: two threads put key k; the first makes the lock (writers 1), the second finds
        // it (writers 2) and blocks below; when the first finishes, writers drops to 1 and the
        // entry stays, and when the second finishes it drops to 0 and the entry is removed.
        synchronized (_writeLocks) {
            WriteLock existing = _writeLocks.get(safeKey);
            writeLock = existing != null ? existing : new WriteLock();
            _writeLocks.put(safeKey, writeLock);
            writeLock.writers++;
        }
        writeLock.lock.lock();
        try {
            final DiskLruCache.Editor editor = getDiskCache().edit(safeKey);
            // With a null editor nothing is written and the finally below still releases the key's
            // lock.
            if (editor == null) {
                return;
            }
            try {
                // A false from the writer leaves the edit uncommitted, so it is aborted below.
                if (writer.write(editor.getFile(0))) {
                    editor.commit();
                }
            } finally {
                // After a commit this does nothing; after a false return or an exception from
                // write it aborts, so no partial file remains as the entry.
                editor.abortUnlessCommitted();
            }
        } catch (IOException e) {
            DpsLog.w(DpsLogCategory.PINNING, e, "DpsDiskLruCacheWrapper: cannot write %s", safeKey);
        } finally {
            // The count is lowered inside the map's monitor so a thread registering at the same
            // moment either finds this lock or makes a fresh one, never a removed one it still
            // waits on.
            synchronized (_writeLocks) {
                if (--writeLock.writers == 0) {
                    _writeLocks.remove(safeKey);
                }
            }
            writeLock.lock.unlock();
        }
    }

    @Override
    public void delete(final Key key) {
        final String safeKey = _safeKeyGenerator.getSafeKey(key);
        try {
            getDiskCache().remove(safeKey);
        } catch (IOException e) {
            DpsLog.w(DpsLogCategory.PINNING, e, "DpsDiskLruCacheWrapper: cannot delete %s", safeKey);
        }
    }

    @Override
    public synchronized void clear() {
        try {
            // DiskLruCache.delete closes the cache and deletes its stored values, so the handle
            // cannot be reused and is dropped below.
            getDiskCache().delete();
        } catch (IOException e) {
            DpsLog.w(DpsLogCategory.PINNING, e, "DpsDiskLruCacheWrapper: cannot clear the cache");
        } finally {
            // Opened again on the next use
            _diskLruCache = null;
        }
    }
}
