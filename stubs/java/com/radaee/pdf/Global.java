// Stand-in for the Radaee PDF SDK's Global: readies pdfbox-android; licence activation always fails.
package com.radaee.pdf;

import android.content.Context;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;

public class Global {

    public static boolean Init(Context context) {
        PDFBoxResourceLoader.init(context.getApplicationContext());
        return false;
    }
}
