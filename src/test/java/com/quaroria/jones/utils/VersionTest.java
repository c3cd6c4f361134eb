/*
 * Checks that Version.fromString pads missing parts with zeros and that comparison goes part by
 * part, numerically.
 */
package com.quaroria.jones.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VersionTest {

    @Test
    public void fromStringFillsMissingPartsAndComparesPartByPart() {
        assertEquals(new Version(2, 0, 0), Version.fromString("2"));
        assertEquals(new Version(1, 10, 3), Version.fromString("1.10.3"));
        // 1.10 is newer than 1.9.9 because 10 > 9 as numbers, though "10" sorts before "9" as
        // text.
        assertTrue(Version.fromString("1.10").compareTo(Version.fromString("1.9.9")) > 0);
        assertTrue(Version.fromString("1.6.9").compareTo(new Version(1, 7)) < 0);
    }
}
