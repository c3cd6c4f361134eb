/*
 * Holds a three-part version number, orders versions part by part, and converts them to and from
 * dotted text and a custom serialized form. Equality, hashing, ordering, parsing and serialization
 * all work on the same three int fields, and writeObject and readObject must keep those fields in
 * the same order.
 */
package com.quaroria.jones.utils;

import android.annotation.SuppressLint;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.regex.Pattern;

/**
 * Class used to represent and compare versions of the form "MAJOR.MINOR.REVISION".
 */
public class Version implements Serializable, Comparable<Version> {

    private static final long serialVersionUID = 1L;

    private int _major;
    private int _minor;
    private int _revision;

    public Version() {
        this(0, 0, 0);
    }

    public Version(int major, int minor) {
        this(major, minor, 0);
    }

    public Version(int major, int minor, int revision) {
        _major = major;
        _minor = minor;
        _revision = revision;
    }

    @Override
    public boolean equals(Object object) {
        boolean result = false;
        if (object instanceof Version) {
            final Version that = (Version) object;
            result = that == this
                    || (_major == that._major && _minor == that._minor && _revision == that._revision);
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Folds the parts together with multiplier 37, so 1.2.3 hashes to (1*37+2)*37+3 = 1446;
        // versions that are equal share a hash because equals compares the same fields.
        int result = _major;
        result = result * 37 + _minor;
        result = result * 37 + _revision;
        return result;
    }

    @Override
    @SuppressLint("DefaultLocale")
    public String toString() {
        return String.format("%d.%d.%d", _major, _minor, _revision);
    }

    private static final Pattern _versionParsePattern = Pattern.compile("\\.");

    public static Version fromString(String string) {
        final Version result = new Version();
        // Splits on a literal dot, so "2.5" gives ["2", "5"] and the revision keeps its default of
        // 0.
        final String[] numbers = _versionParsePattern.split(string);
        // A part that is not a number stops parsing there but keeps the parts already read, so
        // "3.x.1" yields 3.0.0 and an empty string yields 0.0.0.
        try {
            if (numbers.length > 0) {
                result._major = Integer.parseInt(numbers[0]);
                if (numbers.length > 1) {
                    result._minor = Integer.parseInt(numbers[1]);
                    if (numbers.length > 2) {
                        result._revision = Integer.parseInt(numbers[2]);
                    }
                }
            }
        } catch (NumberFormatException e) {
        }

        return result;
    }

    @Override
    public int compareTo(Version that) {
        // Compares major, then minor, then revision; 2.1.0 against 2.3.5 returns 1 - 3 = -2, and
        // only the sign matters to callers.
        return _major != that._major
                ? _major - that._major
                : _minor != that._minor ? _minor - that._minor : _revision - that._revision;
    }

    private void writeObject(ObjectOutputStream stream) throws IOException {
        // The leading long is read back and discarded by readObject before the three ints.
        stream.writeLong(serialVersionUID);
        stream.writeInt(_major);
        stream.writeInt(_minor);
        stream.writeInt(_revision);
    }

    private void readObject(ObjectInputStream stream)
            throws IOException, ClassNotFoundException {
        stream.readLong(); // format version, not used
        _major = stream.readInt();
        _minor = stream.readInt();
        _revision = stream.readInt();
    }
}
