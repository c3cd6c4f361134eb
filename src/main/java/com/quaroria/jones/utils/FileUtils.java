/*
 * Provides file-system helpers through one injectable object: path building, recursive deletion
 * and directory size with byte counts, lookup of a path across Unicode normal forms, free space on
 * the external files volume, readable size formatting, and thin wrappers over Guava's Files for
 * copy, write, touch and first-line reads. The only state is the Android Context, used to find the
 * external files directory.
 */
package com.quaroria.jones.utils;

import android.content.Context;
import android.util.Pair;

import com.google.common.io.Files;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.Normalizer;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * File and directory helpers for downloaded content, purging and storage locations.
 */
@Singleton
public class FileUtils {

    /**
     * Each unit is 1024 times the one before; sizes beyond TB stay in TB, so 2^50 bytes shows as
     * "1,024" TB.
     */
    private static final String[] SIZE_UNITS = {"B", "KB", "MB", "GB", "TB"};

    private final Context _context;

    @Inject
    public FileUtils(Context context) {
        _context = context;
    }

    public File createFile(String path) {
        return new File(path);
    }

    public File createFile(File parent, String name) {
        return new File(parent, name);
    }

    public File appendPathToFile(File file, String path) {
        return new File(file, path);
    }

    /**
     * Deletes the file, or the directory with everything in it, except the files that keep
     * accepts (a directory holding a kept file stays too). keep may be null.
     *
     * @return the number of bytes in the deleted files
     */
    public long recursiveDelete(File file, FileFilter keep) {
        long bytes = 0;
        // A kept file or directory is never entered, so nothing under a kept directory is deleted.
        if (file == null || !file.exists() || (keep != null && keep.accept(file))) {
            return 0;
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    bytes += recursiveDelete(child, keep);
                }
            }
            // This fails quietly while a kept descendant is still inside, which is how such
            // directories survive; the directory entry itself adds no bytes.
            file.delete();
        } else {
            // The length is read before deleting and counted only if the delete succeeds. For
            // example, a directory holding a kept 100-byte file and a 50-byte file returns 50 and
            // stays.
            long length = file.length();
            if (file.delete()) {
                bytes += length;
            }
        }
        return bytes;
    }

    /**
     * The bytes of all files under the directory; 0 for null or a missing directory.
     */
    public long getDirectorySize(File dir) {
        long size = 0;
        if (dir == null || !dir.exists()) {
            return 0;
        }
        if (dir.isDirectory()) {
            // listFiles returns null when the directory cannot be listed, and that counts as 0.
            File[] children = dir.listFiles();
            if (children != null) {
                for (File child : children) {
                    size += getDirectorySize(child);
                }
            }
        } else {
            size = dir.length();
        }
        return size;
    }

    public void copy(File from, File to) throws IOException {
        Files.copy(from, to);
    }

    /**
     * Paths from article XML and the names of downloaded files may differ in Unicode normal form
     * (composed or decomposed accents). Returns the form of the path that exists on disk, or the
     * path as given when none does.
     */
    public String normalizeUnicodeInFilePath(String path) {
        // The path is tried as given first, then in composed form (NFC), then in decomposed form
        // (NFD).
        if (path == null || new File(path).exists()) {
            return path;
        }
        String composed = Normalizer.normalize(path, Normalizer.Form.NFC);
        if (new File(composed).exists()) {
            return composed;
        }
        String decomposed = Normalizer.normalize(path, Normalizer.Form.NFD);
        if (new File(decomposed).exists()) {
            return decomposed;
        }
        return path;
    }

    /**
     * Usable bytes on the volume that holds downloaded content; 0 when it is not mounted.
     */
    public long getAvailableSpaceOnSdCard() {
        File dir = _context.getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is unavailable.
        return dir == null ? 0 : dir.getUsableSpace();
    }

    /**
     * A size for display, split into the number and its unit, e.g. 1536 gives ("1.5", "KB").
     */
    public Pair<String, String> getReadableFileSize(long bytes) {
        double size = bytes;
        int unit = 0;
        // Divides by 1024 until the value is below 1024 or the last unit is reached, so 1536 gives
        // 1.5 KB; values below 1024, negatives included, stay in B.
        while (size >= 1024 && unit < SIZE_UNITS.length - 1) {
            size /= 1024;
            unit++;
        }
        // Shows at most one decimal, with grouping in the default locale's separators, so 1.0
        // shows as "1".
        return new Pair<String, String>(new DecimalFormat("#,##0.#").format(size), SIZE_UNITS[unit]);
    }

    public void ensureDirExists(File dir) throws IOException {
        // mkdirs returns false when the directory already exists, so the final isDirectory check
        // treats a directory created in the meantime as success.
        if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
            throw new IOException("Can't create directory " + dir);
        }
    }

    /**
     * @return the first line, or null for an empty file
     */
    public String readFirstLine(File file, Charset charset) throws IOException {
        return Files.asCharSource(file, charset).readFirstLine();
    }

    public void write(byte[] data, File file) throws IOException {
        Files.write(data, file);
    }

    public void touch(File file) throws IOException {
        Files.touch(file);
    }

    /**
     * False for null or a directory that is gone (e.g. a removed card).
     */
    public boolean canWriteCompat(File dir) {
        return dir != null && dir.isDirectory() && dir.canWrite();
    }
}
