package mam.reader.ilibrary.pdfreader;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;

import mam.reader.ilibrary.adapter.MocoPagerAdapter;

/**
 * The reader's pager adapter: the app's MocoPagerAdapter under the name the reader uses.
 */
public class PDFPagerAdapter extends MocoPagerAdapter {

    /**
     * This adds nothing: all paging behaviour comes from MocoPagerAdapter.
     */
    public PDFPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments, String[] titles) {
        super(fm, fragments, titles);
    }
}
