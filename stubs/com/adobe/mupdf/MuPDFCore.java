// Stand-in for the maker's PDF renderer (com.adobe.mupdf, not served by any registry). No renderer
// is rebuilt here: this small document API hands on to Apache PDFBox, which opens the file, draws
// a page into a java.awt image and reads the page's links; the pixels are copied into the Android
// Bitmap. One document is used from one thread at a time (the methods are synchronized).
package com.adobe.mupdf;

import android.graphics.Bitmap;
import android.graphics.PointF;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.filespecification.PDFileSpecification;
import org.apache.pdfbox.pdmodel.interactive.action.OpenMode;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionRemoteGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDNamedDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MuPDFCore {

    private final PDDocument _document;
    private final PDFRenderer _renderer;

    /**
     * Opens the PDF file at the given path.
     *
     * @throws IOException if the file cannot be read or is no PDF
     */
    public MuPDFCore(String path) throws IOException {
        _document = Loader.loadPDF(new File(path));
        _renderer = new PDFRenderer(_document);
    }

    public synchronized int countPages() {
        return _document.getNumberOfPages();
    }

    /**
     * @return the size of the page as shown (crop box, rotation applied), in points
     */
    public synchronized PointF getPageSize(int page) {
        PDPage pdPage = _document.getPage(page);
        PDRectangle cropBox = pdPage.getCropBox();
        if (isQuarterTurn(pdPage)) {
            return new PointF(cropBox.getHeight(), cropBox.getWidth());
        }
        return new PointF(cropBox.getWidth(), cropBox.getHeight());
    }

    /**
     * Draws a region of a page into the bitmap at its top left: the page is scaled to
     * pageW x pageH pixels, and the patchW x patchH pixels at (patchX, patchY) of it are drawn,
     * on white. The bitmap must be mutable and at least patchW x patchH.
     */
    public synchronized void drawPage(Bitmap bitmap, int page, int pageW, int pageH,
                                      int patchX, int patchY, int patchW, int patchH) throws IOException {
        PointF size = getPageSize(page);
        BufferedImage image = new BufferedImage(patchW, patchH, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        try {
            graphics.setBackground(java.awt.Color.WHITE);
            graphics.clearRect(0, 0, patchW, patchH);
            graphics.translate(-patchX, -patchY);
            _renderer.renderPageToGraphics(page, graphics, pageW / size.x, pageH / size.y);
        } finally {
            graphics.dispose();
        }
        int[] pixels = image.getRGB(0, 0, patchW, patchH, null, 0, patchW);
        bitmap.setPixels(pixels, 0, patchW, 0, 0, patchW, patchH);
    }

    /**
     * @return the links of the page, with rects in the page's points as shown (origin top left)
     */
    public synchronized LinkInfo[] getPageLinks(int page) throws IOException {
        PDPage pdPage = _document.getPage(page);
        List<LinkInfo> links = new ArrayList<>();
        for (PDAnnotation annotation : pdPage.getAnnotations()) {
            if (!(annotation instanceof PDAnnotationLink)) {
                continue;
            }
            PDAnnotationLink link = (PDAnnotationLink) annotation;
            float[] r = toPageRect(pdPage, link.getRectangle());
            PDAction action = link.getAction();
            PDDestination destination = link.getDestination();
            if (action instanceof PDActionURI) {
                links.add(new LinkInfoExternal(r[0], r[1], r[2], r[3], ((PDActionURI) action).getURI()));
            } else if (action instanceof PDActionRemoteGoTo) {
                PDActionRemoteGoTo remote = (PDActionRemoteGoTo) action;
                PDFileSpecification file = remote.getFile();
                links.add(new LinkInfoRemote(r[0], r[1], r[2], r[3], file != null ? file.getFile() : null,
                        remotePageIndex(remote.getD()), remote.getOpenInNewWindow() == OpenMode.NEW_WINDOW));
            } else {
                if (action instanceof PDActionGoTo) {
                    destination = ((PDActionGoTo) action).getDestination();
                }
                int target = pageIndex(destination);
                if (target >= 0) {
                    links.add(new LinkInfoInternal(r[0], r[1], r[2], r[3], target));
                }
            }
        }
        return links.toArray(new LinkInfo[0]);
    }

    /** Closes the document. */
    public synchronized void onDestroy() {
        try {
            _document.close();
        } catch (IOException e) {
            // closing a file that was only read; nothing is lost
        }
    }

    private int pageIndex(PDDestination destination) throws IOException {
        if (destination instanceof PDNamedDestination) {
            destination = _document.getDocumentCatalog().findNamedDestinationPage((PDNamedDestination) destination);
        }
        return destination instanceof PDPageDestination ? ((PDPageDestination) destination).retrievePageNumber() : -1;
    }

    /** A remote destination names its page by index: [index /Fit ...]. */
    private static int remotePageIndex(COSBase destination) {
        if (destination instanceof COSArray && ((COSArray) destination).size() > 0
                && ((COSArray) destination).getObject(0) instanceof COSNumber) {
            return ((COSNumber) ((COSArray) destination).getObject(0)).intValue();
        }
        return 0;
    }

    private static boolean isQuarterTurn(PDPage page) {
        int rotation = ((page.getRotation() % 360) + 360) % 360;
        return rotation == 90 || rotation == 270;
    }

    /** Maps a rectangle in PDF space to {left, top, right, bottom} on the page as shown. */
    private static float[] toPageRect(PDPage page, PDRectangle rect) {
        PDRectangle cropBox = page.getCropBox();
        float w = cropBox.getWidth();
        float h = cropBox.getHeight();
        // unrotated, origin top left
        float l = rect.getLowerLeftX() - cropBox.getLowerLeftX();
        float r = rect.getUpperRightX() - cropBox.getLowerLeftX();
        float t = cropBox.getUpperRightY() - rect.getUpperRightY();
        float b = cropBox.getUpperRightY() - rect.getLowerLeftY();
        switch (((page.getRotation() % 360) + 360) % 360) {
            case 90:
                return new float[] {h - b, l, h - t, r};
            case 180:
                return new float[] {w - r, h - b, w - l, h - t};
            case 270:
                return new float[] {t, w - r, b, w - l};
            default:
                return new float[] {l, t, r, b};
        }
    }
}
