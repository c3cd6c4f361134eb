/*
 * Tests MuPdfLibrary against PDFs written with PDFBox, each a single page of a given size in
 * points with its bottom right quarter filled black. One test checks the page size, then that
 * drawPage fills the bitmap with a chosen rectangle of the page scaled to a given size. The other
 * checks that a document, once opened, keeps answering from the file as it was until
 * releaseResources. setUp sets the library's static FileUtils before each test.
 */
package com.quaroria.jones.pdf;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import com.quaroria.jones.articlemodel.Dimension;
import com.quaroria.jones.utils.FileUtils;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * A plain Application is used instead of the app's own, so only the library and FileUtils take
 * part.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MuPdfLibraryTest {

    @Rule
    public final TemporaryFolder _folder = new TemporaryFolder();

    /**
     * JUnit builds a new test object for each test, so each test has its own library instance.
     */
    private final MuPdfLibrary _library = new MuPdfLibrary();

    @Before
    public void setUp() {
        // The field is static, so it is shared by every MuPdfLibrary and must be set before any
        // call.
        MuPdfLibrary._fileUtils = new FileUtils(RuntimeEnvironment.getApplication());
    }

    /** A one-page PDF of the given size in points, black in its bottom right quarter. */
    private static void writePdf(File file, float width, float height) throws Exception {
        try (PDDocument document = new PDDocument()) {
            PDPage page = new PDPage(new PDRectangle(width, height));
            document.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                content.setNonStrokingColor(0f, 0f, 0f);
                // PDF space has its origin at the bottom left
                content.addRect(width / 2, 0, width / 2, height / 2);
                content.fill();
            }
            document.save(file);
        }
    }

    @Test
    public void drawsTheRequestedPatchOfTheScaledPage() throws Exception {
        final File pdf = new File(_folder.getRoot(), "page.pdf");
        writePdf(pdf, 200, 100);
        final String path = pdf.getAbsolutePath();
        // The size comes back in the same points the page was written with.
        assertEquals(new Dimension(200, 100), _library.getPageSize(path, 0));

        // The page drawn at twice its size; the patch is its bottom right quarter, then its top left
        final Dimension pageSize = new Dimension(400, 200);
        // The bitmap is exactly the size of the patch, so its pixel (100, 50) is the centre of
        // whatever patch is drawn.
        final Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        // On the 400 x 200 page, with y growing downwards, Rect(200, 100, 400, 200) is the bottom
        // right quarter, which maps onto the black area.
        _library.drawPage(path, 0, bitmap, pageSize, new Rect(200, 100, 400, 200));
        assertEquals(Color.BLACK, bitmap.getPixel(100, 50));

        _library.drawPage(path, 0, bitmap, pageSize, new Rect(0, 0, 200, 100));
        // The same bitmap, black a moment ago, now reads white, so drawing the top left patch
        // overwrites every pixel rather than leaving earlier ones.
        assertEquals(Color.WHITE, bitmap.getPixel(100, 50));
    }

    @Test
    public void keepsADocumentOpenUntilResourcesAreReleased() throws Exception {
        final File pdf = new File(_folder.getRoot(), "article.pdf");
        writePdf(pdf, 200, 100);
        final String path = pdf.getAbsolutePath();
        assertEquals(new Dimension(200, 100), _library.getPageSize(path, 0));

        // Replaced as a download replaces a file: the open document still reads the old one
        final File update = new File(_folder.getRoot(), "update.pdf");
        writePdf(update, 300, 500);
        // The move replaces the file at the path, yet the document opened above still gives 200 x
        // 100.
        Files.move(update.toPath(), pdf.toPath(), StandardCopyOption.REPLACE_EXISTING);
        assertEquals(new Dimension(200, 100), _library.getPageSize(path, 0));

        _library.releaseResources();
        // After the release the path is opened again and the new 300 x 500 page is read.
        assertEquals(new Dimension(300, 500), _library.getPageSize(path, 0));
    }
}
