/*
 * Represents a directory the app can place data in, identified by a volume id. The File
 * constructor injects dependencies and creates the directory. For any location other than the
 * app's external files dir it reads a persisted volume id from .volumeid or writes a new random
 * UUID there, then ensures a .nomedia file exists; the app's own external files dir gets the fixed
 * id "internal". The second constructor rebuilds a location from a stored id and capacity with no
 * backing file. Equality and hashing use the file and volume id together.
 */
package com.quaroria.jones.utils;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.google.common.base.Charsets;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import javax.inject.Inject;

/**
 * Class that describes a point where a user can choose to place data
 * on a local disk
 **/
public class StorageLocation {

    /**
     * Assigned by the members injector during construction; both constructors call inject first
     * because the File constructor uses _fileUtils right away.
     */
    @Inject StorageUtils _storageUtils;
    @Inject FileUtils    _fileUtils;

    private final File    _file;
    private       String  _volumeId   = null;
    /**
     * Boxed so null can mean not yet measured; getTotalBytes fills it on the first call.
     */
    private       Long    _totalBytes = null;
    /**
     * True only when base equals the app's external files dir; the rebuilt constructor always sets
     * false.
     */
    private final boolean _isInternal;

    /**
     * Throws IOException when the .volumeid or .nomedia file cannot be written, so a location
     * returned from here always has a non-null volume id.
     */
    StorageLocation(File base) throws IOException {
        MainApplication.getApplication().getApplicationGraph().inject(this);

        if (base == null) {
            throw new NullPointerException("file must not be null");
        }

        _file = base;
        // File.equals compares abstract pathnames, so a different path spelling for the same
        // directory counts as external.
        _isInternal = _file.equals(MainApplication.getAppContext().getExternalFilesDir(null));

        // need this to extract volume id and write .nomedia file
        _fileUtils.ensureDirExists(_file);

        if (!_isInternal) {
            // attempt to read the file, or write a new one
            File volumeIdFile = _fileUtils.createFile(_file, ".volumeid");

            boolean fileExists = volumeIdFile.exists();

            if (fileExists) {
                try {
                    String firstLine = _fileUtils.readFirstLine(volumeIdFile, Charsets.UTF_8);
                    // A null first line or a read error is treated like a missing file, so a fresh
                    // UUID overwrites it.
                    if (firstLine == null) {
                        fileExists = false;
                    } else {
                        _volumeId = firstLine;
                    }
                } catch (IOException ignored) {
                    DpsLog.e(DpsLogCategory.UTILS,"Can't read volume id file");
                    fileExists = false;
                }
            }

            if (!fileExists) {
                // The id written here is read back as the first line of the file, so later
                // constructions on the same directory get the same id.
                String uuid = UUID.randomUUID().toString();
                try {
                    _fileUtils.write(uuid.getBytes(Charsets.UTF_8), volumeIdFile);
                    _volumeId = uuid;
                } catch (IOException e) {
                    DpsLog.e(DpsLogCategory.UTILS, "Can't write .volumeid file");
                    throw e;
                }
            }
            // A .nomedia file tells Android's media scanner to skip this directory.
            File noMediaFile = _fileUtils.createFile(_file, ".nomedia");
            if (!noMediaFile.exists()) {
                try {
                    _fileUtils.touch(noMediaFile);
                } catch (IOException e) {
                    DpsLog.e(DpsLogCategory.UTILS, "Can't write .nomedia file");
                    throw e;
                }
            }
        }
        else {
            _volumeId = "internal";
        }
    }

    /**
     * volumeId and capacity are stored as given; with _file null, getFreeBytes returns 0 and
     * getTotalBytes returns the stored capacity.
     */
    StorageLocation(String volumeId, long capacity) {
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _volumeId = volumeId;
        _totalBytes = capacity;
        _isInternal = false;
        _file = null; // no file for rebuilt one
    }

    public boolean canWrite() {
        return _fileUtils.canWriteCompat(_file);
    }

    public String getVolumeId() {
        return _volumeId;
    }

    /**
     * Measured once and cached, so later changes in total size are not seen; returns 0 when there
     * is no file.
     */
    public long getTotalBytes() {
        if (_totalBytes == null) {
            _totalBytes = (_file == null) ? 0L : _file.getTotalSpace();
        }
        return _totalBytes;
    }

    /**
     * Not cached, since usable space changes as data is written; File.getUsableSpace returns 0 for
     * a path that does not exist.
     */
    public long getFreeBytes() {
        return (_file == null) ? 0L : _file.getUsableSpace();
    }

    public boolean isInternal() {
        return _isInternal;
    }

    @Override
    public int hashCode() {
        // Kept consistent with equals, which uses the same two fields, so a rebuilt location with
        // a null file never equals a file-based one even when the ids match.
        return Objects.hashCode(_file, _volumeId);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof StorageLocation) {
            StorageLocation other = (StorageLocation) o;
            return Objects.equal(_file, other._file) && Objects.equal(_volumeId, other._volumeId);
        }
        return false;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("file", _file).add("volumedId", _volumeId).toString();
    }

}
