// Stand-in for PDFium's PdfiumSDK: opening, page count, metadata, contents and rendering via pdfbox-android.
package org.benjinus.pdfium;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.ParcelFileDescriptor;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDDocumentInformation;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import com.tom_roush.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import com.tom_roush.pdfbox.rendering.PDFRenderer;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PdfiumSDK {

    PDDocument doc;

    public void newDocument(ParcelFileDescriptor fd, String password) throws IOException {
        doc = PDDocument.load(new FileInputStream(fd.getFileDescriptor()), password);
    }

    public int getPageCount() {
        return doc.getNumberOfPages();
    }

    public PDDocumentInformation getDocumentMeta() {
        return doc.getDocumentInformation();
    }

    /**
     * The library returns native page handles; this returns the page indices themselves, so
     * fromIndex 2 and toIndex 4 give {2, 3, 4}.
     */
    public long[] openPage(int fromIndex, int toIndex) {
        long[] pages = new long[toIndex - fromIndex + 1];
        for (int i = 0; i < pages.length; i++)
            pages[i] = fromIndex + i;
        return pages;
    }

    public void renderPageBitmap(Bitmap bitmap, int pageIndex, int startX, int startY, int drawSizeX,
                                 int drawSizeY, boolean renderAnnot) throws IOException {
        PDRectangle box = doc.getPage(pageIndex).getCropBox();
        Canvas canvas = new Canvas(bitmap);
        canvas.translate(startX, startY);
        canvas.clipRect(0, 0, drawSizeX, drawSizeY);
        canvas.drawColor(Color.WHITE);
        PDFRenderer renderer = new PDFRenderer(doc);
        if (!renderAnnot)
            renderer.setAnnotationsFilter(annotation -> false);
        // pdfbox fills the page area with this paint before drawing on it.
        Paint white = new Paint();
        white.setColor(Color.WHITE);
        renderer.renderPageToGraphics(pageIndex, white, canvas, drawSizeX / box.getWidth(),
                drawSizeY / box.getHeight());
    }

    public List<Bookmark> getTableOfContents() throws IOException {
        List<Bookmark> bookmarks = new ArrayList<Bookmark>();
        PDDocumentOutline outline = doc.getDocumentCatalog().getDocumentOutline();
        if (outline != null) {
            // Only top-level entries are read here, where the library's bookmarks also carry their
            // children.
            for (PDOutlineItem item : outline.children()) {
                PDPage page = item.findDestinationPage(doc);
                bookmarks.add(new Bookmark(item.getTitle(), page == null ? -1 : doc.getPages().indexOf(page)));
            }
        }
        return bookmarks;
    }

    public void closeDocument() throws IOException {
        doc.close();
    }
}
