/*
 * Holds the app's single MuPDF-backed PDF library, created with the manager so every caller shares
 * its open documents.
 */
package com.quaroria.jones.pdf;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Owns the one PDF library that every PDF renderer shares, and with it the open documents.
 */
@Singleton
public class PdfManager {

    private final PdfLibrary _pdfLibrary;

    @Inject
    public PdfManager() {
        _pdfLibrary = new MuPdfLibrary();
    }

    public PdfLibrary getPdfLibrary() {
        return _pdfLibrary;
    }
}
