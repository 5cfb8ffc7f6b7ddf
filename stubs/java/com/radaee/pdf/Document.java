// Stand-in for the Radaee PDF SDK's Document (with Outline): opening, page count, outline and pages via pdfbox-android.
package com.radaee.pdf;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.encryption.InvalidPasswordException;
import com.tom_roush.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import com.tom_roush.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Document {

    PDDocument doc;

    public int Open(String path, String password) {
        try {
            doc = PDDocument.load(new File(path), password);
            return 0;
        } catch (InvalidPasswordException e) {
            return -1;
        } catch (FileNotFoundException e) {
            return -10;
        } catch (IOException e) {
            return -3;
        }
    }

    public void Close() {
        try {
            if (doc != null)
                doc.close();
        } catch (IOException ignored) {
        }
        doc = null;
    }

    public int GetPageCount() {
        return doc == null ? 0 : doc.getNumberOfPages();
    }

    public float GetPageWidth(int pageno) {
        return doc.getPage(pageno).getCropBox().getWidth();
    }

    public float GetPageHeight(int pageno) {
        return doc.getPage(pageno).getCropBox().getHeight();
    }

    public Page GetPage(int pageno) {
        return new Page(doc, pageno);
    }

    public Outline GetOutlines() {
        PDDocumentOutline outline = doc == null ? null : doc.getDocumentCatalog().getDocumentOutline();
        if (outline == null || outline.getFirstChild() == null)
            return null;
        return new Outline(outline.getFirstChild());
    }

    public class Outline {

        final PDOutlineItem item;

        Outline(PDOutlineItem item) {
            this.item = item;
        }

        public String GetTitle() {
            return item.getTitle();
        }

        public int GetDest() {
            try {
                PDPage page = item.findDestinationPage(doc);
                return page == null ? -1 : doc.getPages().indexOf(page);
            } catch (IOException e) {
                return -1;
            }
        }

        /**
         * The SDK's Outline also reaches child entries; this one only walks siblings from the
         * first top-level item, so nested entries never appear.
         */
        public Outline GetNext() {
            PDOutlineItem next = item.getNextSibling();
            return next == null ? null : new Outline(next);
        }
    }
}
