// Stand-in for PDFium's Bookmark: one table-of-contents entry (title and zero-based page).
package org.benjinus.pdfium;

public class Bookmark {

    final String title;
    final long pageIdx;

    Bookmark(String title, long pageIdx) {
        this.title = title;
        this.pageIdx = pageIdx;
    }

    public String getTitle() {
        return title;
    }

    public long getPageIdx() {
        return pageIdx;
    }
}
