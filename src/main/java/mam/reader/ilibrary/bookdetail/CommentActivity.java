/*
 * Hosts a CommentFragment that shows the comments on one review, plus a button that loads older
 * comments. The fragment reports scrolling and load completion through CommentFragmentListener.
 * The activity responds by showing, hiding or relabelling the button.
 */
package mam.reader.ilibrary.bookdetail;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import mam.reader.ikaltara.R;
import mam.reader.ilibrary.view.MocoButton;

public class CommentActivity extends FragmentActivity implements CommentFragment.CommentFragmentListener {
	
	MocoButton btnLoadPrevious;
	CommentFragment commentFrag;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comment_activity);

		btnLoadPrevious = (MocoButton) findViewById(R.id.comment_activity_tvLoadPrevious);

		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction trans = manager.beginTransaction();
		commentFrag = new CommentFragment();
		Bundle data = new Bundle();
		data.putString("type", "Review");
		// review_id is read as an int (0 if missing) and widened to the long "key" argument.
		// closeAfterComment is always true.
		data.putLong("key", getIntent().getExtras().getInt("review_id"));
		data.putBoolean("closeAfterComment", true);
		commentFrag.setArguments(data);
		trans.replace(R.id.comment_activity_container, commentFrag);
		trans.commit();
	}

	@Override
	public void onDoneLoadingComments(int code) {
		btnLoadPrevious.setText(getResources().getString(R.string.tap_to_load_previous_comment));
		btnLoadPrevious.setVisibility(View.GONE);
	}

	@Override
	public void onScrollDownComment() {
		btnLoadPrevious.setVisibility(View.VISIBLE);

	}

	@Override
	public void onScrollUpComment() {
		btnLoadPrevious.setVisibility(View.GONE);
	}

	/**
	 * The label switches to a loading text until onDoneLoadingComments restores it and hides the
	 * button.
	 */
	public void loadPrevious(View v) {
		commentFrag.loadMore();
		btnLoadPrevious.setText(getResources().getString(com.folioreader.R.string.loading));
	}

	public void back(View v) {
		finish();
	}
}
