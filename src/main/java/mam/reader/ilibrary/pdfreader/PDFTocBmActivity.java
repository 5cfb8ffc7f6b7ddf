/*
 * Shows a book's table of contents and bookmarks as two swipeable pages, both built from the
 * "tocs" and "bms" lists that PDFReaderAct puts in the launching intent. Each page is a
 * PDFTocBmFragment told by its "show_what" argument which list to show. An underline indicator
 * tracks the pager, and header views switch pages through onBtnClick. Tapping an entry calls
 * onItemClick, which returns the zero-based page as "page_no" with RESULT_OK and finishes.
 */
package mam.reader.ilibrary.pdfreader;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.viewpagerindicator.UnderlinePageIndicator;

import java.util.ArrayList;

import mam.reader.ikaltara.R;
import mam.reader.ilibrary.view.MocoTextView;

public class PDFTocBmActivity extends FragmentActivity implements ViewPager.OnPageChangeListener,
        PDFTocBmFragment.PDFTocFragmentListener {

    /**
     * Underline under the active tab; it is linked to the pager and also forwards page-change
     * events to this activity.
     */
    UnderlinePageIndicator mIndicator;
    ViewPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.pdf_toc_bm_activity);

        /***
         * Page Indicator
         */
        mIndicator = (UnderlinePageIndicator) findViewById(R.id.pdf_toc_bm_activity_pagerIndicator);
        /***
         * Pager with 2 view to show
         * Table Of Content and Bookmark
         */
        pager = (ViewPager) findViewById(R.id.pdf_toc_bm_activity_pager);

        //GET INTENT
        Intent intent = getIntent();
        // Each fragment gets only its own list, under the key that PDFTocBmFragment reads for its
        // show_what value.
        Fragment pdfTocBmFragment = new PDFTocBmFragment();
        Bundle args_1 = new Bundle();
        args_1.putInt("show_what", PDFTocBmFragment.SHOW_TOC);
        args_1.putParcelableArrayList("tocs", intent.getParcelableArrayListExtra("tocs"));
        pdfTocBmFragment.setArguments(args_1);

        Fragment pdfBmFragment = new PDFTocBmFragment();
        Bundle args_2 = new Bundle();
        args_2.putInt("show_what", PDFTocBmFragment.SHOW_BOOKMARK);
        args_2.putParcelableArrayList("bms", intent.getParcelableArrayListExtra("bms"));
        pdfBmFragment.setArguments(args_2);

        //SET PAGER FRAGMENT
        ArrayList<Fragment> pager_fragments = new ArrayList<>();
        // Order sets the page index: 0 is TOC and 1 is bookmarks, which onBtnClick and
        // onPageSelected rely on.
        pager_fragments.add(pdfTocBmFragment);
        pager_fragments.add(pdfBmFragment);

        //SET TITLES
        String titles[] = new String[]{"TOC", "Bookmark"};

        //PAGER ADAPTER
        PDFPagerAdapter pagerAdapter = new PDFPagerAdapter(getSupportFragmentManager(), pager_fragments, titles);
        pager.setAdapter(pagerAdapter);
        // With only two pages, a limit of 2 keeps both fragments alive while the user swipes
        // between them.
        pager.setOffscreenPageLimit(2);

        /***
         * Attach Pager to Indicator
         */
        mIndicator.setViewPager(pager);
        /***
         * Set Listener of Pager
         */
        mIndicator.setOnPageChangeListener(this);


    }

    public void onBtnClick(View view) {
        // Any view other than the TOC tab selects the bookmark page.
        if (view.getId() == R.id.pdf_toc_bm_activity_vTOC) {
            pager.setCurrentItem(0);
        } else {
            pager.setCurrentItem(1, true);
        }
    }

    public void back(View view) {
        // Finishing without setResult gives the caller RESULT_CANCELED, so the reader stays on its
        // current page.
        finish();
    }


    @Override
    public void onPageScrollStateChanged(int state) {

    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }


    @Override
    public void onPageSelected(int pos) {
        if (pos == 0) {
            ((MocoTextView) findViewById(R.id.pdf_toc_bm_activity_tvTOC)).setTextColor(Color.parseColor("#ffffff"));
            ((MocoTextView) findViewById(R.id.pdf_toc_bm_activity_tvBookmark)).setTextColor(Color.parseColor("#ffffff"));
        } else {
            ((MocoTextView) findViewById(R.id.pdf_toc_bm_activity_tvTOC)).setTextColor(Color.parseColor("#ffffff"));
            ((MocoTextView) findViewById(R.id.pdf_toc_bm_activity_tvBookmark)).setTextColor(Color.parseColor("#ffffff"));

        }
    }


    @Override
    public void onItemClick(int page_no) {
        // "page_no" is the key PDFReaderAct reads for request code 1; the value is the zero-based
        // page from the tapped entry.
        Intent intent = new Intent();
        intent.putExtra("page_no", page_no);
        setResult(RESULT_OK, intent);
        finish();
    }
}
