/*
 * Singleton injectable that opens a file as a buffered stream; createFileInputStream passes on
 * FileNotFoundException when the file cannot be opened, and the caller owns and must close the
 * stream.
 */
package com.quaroria.jones.utils.factories;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class StreamFactory {

    @Inject
    public StreamFactory() {
    }

    public InputStream createFileInputStream(File path) throws FileNotFoundException {
        return new BufferedInputStream(new FileInputStream(path));
    }
}
