package com.quaroria.jones.utils;

import android.content.Context;

import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The tester's backdoor file: a properties file named "backdoor" in the app's external files
 * directory. The settings screen loads it before building its rows; the rows it would unlock
 * (service endpoint, publication id) are always hidden in this app, so its entries are only
 * logged.
 */
@Singleton
public class BackdoorUtils {

    static final String BACKDOOR_FILE_NAME = "backdoor";

    private final Context _context;

    @Inject
    public BackdoorUtils(Context context) {
        _context = context;
    }

    public void loadBackdoorFile() {
        File dir = _context.getExternalFilesDir(null);
        File file = dir == null ? null : new File(dir, BACKDOOR_FILE_NAME);
        if (file == null || !file.isFile()) {
            return;
        }
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
            DpsLog.d(DpsLogCategory.SETTINGS, "Backdoor file %s holds %s", file, properties.stringPropertyNames());
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.SETTINGS, e, "Can't read backdoor file %s", file);
        }
    }
}
