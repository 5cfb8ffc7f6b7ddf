/*
 * Hosts a ReviewFragment. onCreate hands it the "data" bundle from the starting intent as its
 * arguments. The scroll and refresh callbacks from the fragment are accepted but do nothing here.
 * When the activity comes back from being stopped, the fragment reloads its comments.
 */
package mam.reader.ilibrary.bookdetail;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import mam.reader.ikaltara.R;

public class ReviewActivity extends FragmentActivity implements ReviewFragment.ReviewFragmentListener{
	ReviewFragment revFrag;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.review_activity);
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		revFrag = new ReviewFragment();
		// A missing "data" extra gives the fragment null arguments.
		revFrag.setArguments(getIntent().getBundleExtra("data"));
		ft.replace(R.id.review_activity_container, revFrag);
		ft.commit();
	}
	
	public void back(View view){
		finish();
	}

	@Override
	public void onScrollDownReview() {
	}

	@Override
	public void onScrollUpReview() {
	}

	@Override
	public void onRefreshReviews(int readId) {
	}

	@Override
	public void onRefreshComments(int id) {
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// The null check covers the case where onCreate has not assigned the fragment.
		if(revFrag != null) revFrag.reloadComments();
	}
}
