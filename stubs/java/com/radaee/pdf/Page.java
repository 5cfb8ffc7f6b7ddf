// Stand-in for the Radaee PDF SDK's Page (with Annotation): draws a page into a Bitmap through pdfbox-android.
package com.radaee.pdf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.rendering.PDFRenderer;

import java.io.IOException;

public class Page {

    final PDDocument doc;
    final int pageno;

    Page(PDDocument doc, int pageno) {
        this.doc = doc;
        this.pageno = pageno;
    }

    public boolean RenderToBmp(Bitmap bmp) {
        PDRectangle box = doc.getPage(pageno).getCropBox();
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(Color.WHITE);
        // pdfbox fills the page area with this paint before drawing on it.
        Paint white = new Paint();
        white.setColor(Color.WHITE);
        try {
            new PDFRenderer(doc).renderPageToGraphics(pageno, white, canvas,
                    bmp.getWidth() / box.getWidth(), bmp.getHeight() / box.getHeight());
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public class Annotation {
    }
}
