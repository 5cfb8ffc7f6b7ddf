/*
 * Hosts a three-page pager of table of contents, bookmarks and memos for a book, built from the
 * launching intent's "chapters", "bookmarks" and "book_id" extras. The TOC and bookmark fragments
 * call back through their listener interfaces when the user picks an entry. The activity then
 * hands the pick back to its caller as a RESULT_OK intent and finishes with a slide-down
 * animation.
 */
package mam.reader.ilibrary.pdfreader;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import mam.reader.ikaltara.R;
import mam.reader.ilibrary.adapter.MocoPagerAdapter;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.model.Bookmark;
import mam.reader.ilibrary.model.Chapter;

public class TOCActivity extends FragmentActivity implements TOCFragment.TOCFragmentListener, BookmarkFragment.BookmarkFragmentListener{
	
	/**
	 * Pages are indexed in the order they are added in onCreate (0 TOC, 1 bookmarks, 2 memos), and
	 * onBtnClick relies on that order.
	 */
	ViewPager pager;
	private AksaramayaApp app;

	public TOCActivity() {
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (AksaramayaApp)getApplication();
		
		if(getIntent()== null){
			app.goHome(this);
		}
		 
		setContentView(R.layout.toc_activity);
        
        pager = (ViewPager)findViewById(R.id.toc_activity_pager);
        
        ArrayList<Fragment> fragments = new ArrayList<Fragment>();
        
        // Each fragment gets its data through an argument bundle rather than a constructor, so the
        // framework can rebuild it with the same data after recreation.
        ArrayList<Chapter> chapters = getIntent().getParcelableArrayListExtra("chapters");
        
        TOCFragment tocFragment = new TOCFragment();
        Bundle b = new Bundle();
        b.putParcelableArrayList("chapters", chapters);
        tocFragment.setArguments(b);
        
        BookmarkFragment bookmarkFragment = new BookmarkFragment();
        Bundle b2 = new Bundle();
        ArrayList<Bookmark> bookmarks = getIntent().getParcelableArrayListExtra("bookmarks");
        b2.putParcelableArrayList("bookmarks", bookmarks);
        bookmarkFragment.setArguments(b2);
        

        MemoFragment memoFragment = new MemoFragment();
        Bundle b3 = new Bundle();
        long book_id = getIntent().getExtras().getLong("book_id");
        b3.putLong("book_id", book_id);
        memoFragment.setArguments(b3);
        
        fragments.add(tocFragment);
        fragments.add(bookmarkFragment);
        fragments.add(memoFragment);
        
        
        // The titles are listed in the same order as the fragments list, one per page.
        MocoPagerAdapter adapter = new MocoPagerAdapter(getSupportFragmentManager(), fragments, new String[]{"TOC", "Bookmark", "Memo"});
    	pager.setAdapter(adapter);
    	// Keeps every page alive off screen, so a page's view is not torn down when the user
    	// swipes away from it.
    	pager.setOffscreenPageLimit(3);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.to_front, R.anim.slide_out_down);
	}
	
	/**
	 * Puts the chosen chapter under "selectedChapter", and the caller must read that key in its
	 * result handler. overridePendingTransition follows finish() so the exit uses the
	 * slide-out-down animation.
	 */
	void openChapter(Chapter chapter){
    	//return the selection to the calling activity
    	Intent returnIntent = new Intent();
    	returnIntent.putExtra("selectedChapter",chapter);
    	setResult(RESULT_OK,returnIntent);
    	finish();
    	overridePendingTransition(R.anim.to_front, R.anim.slide_out_down);
    	
    }
    
    /**
     * Follows the same flow as openChapter but stores the bookmark under "selectedBookmark", so
     * the caller tells the two results apart by which extra is present.
     */
    void openBookmark(Bookmark bookmark){
    	//return the selection to the calling activity
    	Intent returnIntent = new Intent();
    	returnIntent.putExtra("selectedBookmark",bookmark);
    	setResult(RESULT_OK,returnIntent);
    	
    	finish();
    	overridePendingTransition(R.anim.to_front, R.anim.slide_out_down);
    }
	
	/**
	 * Maps the three header buttons to pager pages. The memo page switch is made without the
	 * smooth-scroll flag, and ids not listed are ignored.
	 */
	public void onBtnClick(View v){
		switch (v.getId()) {
		case R.id.toc_activity_btnTOC:
			pager.setCurrentItem(0, true);
			break;
		case R.id.toc_activity_btnBookmark:
			pager.setCurrentItem(1, true);
			break;
		case R.id.toc_activity_btnNote:
			pager.setCurrentItem(2);
			break;
		}
	}
	
	 /**
	  * TOCFragment calls this when a list row is tapped.
	  */
	 @Override
	    public void onChapterSelected(Chapter chapter) {
	    	openChapter(chapter);
	    }
	    
		@Override
		public void onBookmarkSelected(Bookmark bookmark) {
			openBookmark(bookmark);
		}

}
