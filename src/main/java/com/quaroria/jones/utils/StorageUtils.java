/*
 * Lists the app's storage locations across volumes and keeps the user's choice of one in
 * preferences. getLocations builds a StorageLocation through the factory for the internal
 * directory and for every mounted external one. getLocation picks one by volume id and, when the
 * saved selection's volume is gone, rebuilds it from the stored capacity. Changing the selected
 * volume id dispatches the storage-changed signal, while the capacity is saved without one.
 */
package com.quaroria.jones.utils;

import android.content.Context;

import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.signal.Signal;
import com.quaroria.jones.signal.SignalFactory;
import com.google.common.base.Objects;
import com.google.common.primitives.Longs;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The storage volumes the app can use and the one the user selected. The app's own external
 * files directory is the internal location; the same directory on other volumes are the external
 * ones. The selection is kept in the default preferences, none stored meaning internal.
 */
@Singleton
public class StorageUtils {

    /**
     * Preference keys; the capacity is stored as a decimal string.
     */
    static final String SELECTED_VOLUME_ID = "SelectedStorageVolumeId";
    static final String SELECTED_CAPACITY = "SelectedStorageCapacity";
    /** The volume id of the internal location (see StorageLocation). */
    static final String INTERNAL_VOLUME_ID = "internal";

    private final Context _context;
    private final PreferencesService _preferencesService;
    private final StorageLocationFactory _storageLocationFactory;
    private final SignalFactory.SignalImpl<Void> _storageChangedSignal;

    @Inject
    public StorageUtils(Context context, PreferencesService preferencesService,
                        StorageLocationFactory storageLocationFactory, SignalFactory signalFactory) {
        _context = context;
        _preferencesService = preferencesService;
        _storageLocationFactory = storageLocationFactory;
        // A Void signal, so dispatch always passes null.
        _storageChangedSignal = signalFactory.<Void>createSignal();
    }

    /**
     * The app's external files directory, or its internal one while external storage is
     * unavailable and getExternalFilesDir returns null. The roots of stored content and the
     * shared resource links are all made in it, so they stay in one place.
     */
    public static File getFilesRoot(Context context) {
        File root = context.getExternalFilesDir(null);
        if (root == null) {
            DpsLog.w(DpsLogCategory.DATABASE, "getExternalFilesDir returns null");
            root = context.getFilesDir();
        }
        return root;
    }

    /**
     * Dispatched when the selected location changes.
     */
    public Signal<Void> getStorageChangedSignal() {
        return _storageChangedSignal;
    }

    /**
     * The app's external files directories on the volumes other than the primary one. An entry is
     * null where a volume is not mounted. The list may be changed by the caller.
     */
    public List<File> getExternalStorageDirs(String type) {
        File[] dirs = _context.getExternalFilesDirs(type);
        List<File> result = new ArrayList<File>();
        // Index 0 is the primary volume, the same directory getExternalFilesDir(null) returns;
        // with one volume or a null array the list is empty.
        if (dirs != null && dirs.length > 1) {
            result.addAll(Arrays.asList(dirs).subList(1, dirs.length));
        }
        return result;
    }

    /**
     * The cache directories used by the image loader of older app versions.
     */
    public List<File> getAndroidUniversalImageLoaderCacheDirectories() {
        List<File> result = new ArrayList<File>();
        File externalCache = _context.getExternalCacheDir();
        if (externalCache != null) {
            result.add(new File(externalCache, "uil-images"));
        }
        // The internal cache dir is always listed; the external one only when it is available.
        result.add(new File(_context.getCacheDir(), "uil-images"));
        return result;
    }

    /**
     * The internal location first, then each mounted external one. Does disk I/O.
     */
    public List<StorageLocation> getLocations() {
        List<File> dirs = new ArrayList<File>();
        // May add null when external storage is unavailable; the loop below skips null entries.
        dirs.add(_context.getExternalFilesDir(null));
        dirs.addAll(getExternalStorageDirs(null));

        List<StorageLocation> locations = new ArrayList<StorageLocation>();
        for (File dir : dirs) {
            if (dir != null) {
                // A directory whose location fails is logged and skipped, so the rest still load
                // and the list can be empty.
                try {
                    locations.add(_storageLocationFactory.createStorageLocation(dir));
                } catch (IOException e) {
                    DpsLog.e(DpsLogCategory.UTILS, e, "Can't use storage location %s", dir);
                }
            }
        }
        return locations;
    }

    /**
     * The location with this volume id (null: the internal one). The selected volume, when it is
     * not mounted, is rebuilt from its saved capacity. Null if neither applies.
     */
    public StorageLocation getLocation(String volumeId) {
        // Each call lists and reads every volume again; a null id matches by isInternal, not by
        // the 'internal' id.
        for (StorageLocation location : getLocations()) {
            if (volumeId == null ? location.isInternal() : volumeId.equals(location.getVolumeId())) {
                return location;
            }
        }
        Long capacity = getSelectedLocationCapacity();
        // volumeId must be non-null, so the internal location is never rebuilt; this only works
        // for the currently selected id with a readable saved capacity.
        if (volumeId != null && capacity != null && Objects.equal(volumeId, getSelectedLocationVolumeId())) {
            return _storageLocationFactory.createStorageLocation(volumeId, capacity);
        }
        return null;
    }

    /**
     * The selected volume id; the internal location's own id when none is stored.
     */
    public String getSelectedLocationVolumeId() {
        String volumeId = _preferencesService.getString(SELECTED_VOLUME_ID);
        // Never null, so callers can compare it directly with a location's volume id.
        return volumeId == null ? INTERNAL_VOLUME_ID : volumeId;
    }

    public void setSelectedLocationVolumeId(String volumeId) {
        // Dispatch follows the write, so listeners already read the new id; save the capacity
        // first if they must be able to rebuild an unmounted selection.
        _preferencesService.setString(SELECTED_VOLUME_ID, volumeId);
        _storageChangedSignal.dispatch(null);
    }

    public void setSelectedLocationCapacity(Long capacity) {
        _preferencesService.setString(SELECTED_CAPACITY, capacity == null ? null : capacity.toString());
    }

    private Long getSelectedLocationCapacity() {
        String capacity = _preferencesService.getString(SELECTED_CAPACITY);
        // A value Longs.tryParse cannot read, such as an empty or non-numeric string, comes back
        // null, so getLocation will not rebuild the selection.
        return capacity == null ? null : Longs.tryParse(capacity);
    }
}
