/*
 * Activity that sets the pdf_reader layout and reads the "bookItem" and "path" extras but doesn't
 * use them further; a missing "path" makes new File(null) throw NullPointerException.
 */
package mam.reader.ilibrary.pdfreader;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import java.io.File;

import mam.reader.ikaltara.R;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.model.book.BookItem;

/**
 * 
 * PDF Reader
 */

public class PDFReaderr extends FragmentActivity {

    String bookPath; // path file book for pdf open

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.pdf_reader);

        AksaramayaApp app = (AksaramayaApp) getApplication();

        BookItem bookItem = getIntent().getParcelableExtra("bookItem");
        bookPath = getIntent().getStringExtra("path");
        File bookFile = new File(bookPath);
    }
}
