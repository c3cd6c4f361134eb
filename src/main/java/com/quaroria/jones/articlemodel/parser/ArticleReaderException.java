/*
 * The checked exception the readers throw, either with a message for a content problem or wrapping
 * the underlying parse or I/O failure.
 */
package com.quaroria.jones.articlemodel.parser;

/**
 * An article document (manifest, article, overlays or folio XML) could not be read.
 */
public class ArticleReaderException extends Exception {

    private static final long serialVersionUID = 1L;

    public ArticleReaderException(String message) {
        super(message);
    }

    public ArticleReaderException(Throwable cause) {
        super(cause);
    }
}
