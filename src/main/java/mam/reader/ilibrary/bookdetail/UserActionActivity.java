/*
 * Hosts a UserActionFragment that lists users tied to a book and sets a screen title matching the
 * kind of list. The intent must carry a "data" bundle, which becomes the fragment's arguments and
 * whose loadWhat value picks the title.
 */
package mam.reader.ilibrary.bookdetail;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import mam.reader.ikaltara.R;
import mam.reader.ilibrary.adapter.UserAdapter;
import mam.reader.ilibrary.view.MocoTextView;

/**
 * Implements UserAdapterListener as well because the fragment's onAttach casts its host to both
 * listener types and throws ClassCastException otherwise. The callbacks here do nothing.
 */
public class UserActionActivity extends FragmentActivity
  implements UserActionFragment.UserActionListener, UserAdapter.UserAdapterListener {

  MocoTextView tvTitle;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.user_action_activity);

    Fragment userActionFragment = new UserActionFragment();
    Bundle extras = getIntent().getBundleExtra("data");
    userActionFragment.setArguments(extras);
    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    transaction.replace(R.id.user_action_activity_container, userActionFragment);
    transaction.commit();

    tvTitle = findViewById(R.id.user_action_activity_title);

    // Without a "data" bundle, extras is null and this read throws. LOAD_USER_HAS_READ_THIS
    // matches none of the checks below, so that kind keeps the title from the layout.
    int loadWhat = extras.getInt(UserActionFragment.BUNDLE_PARAM_LOAD_WHAT);
    if(loadWhat == UserActionFragment.LOAD_USER_READING_THIS){
      tvTitle.setText(getResources().getString(R.string.read_this_book));
    }
    if(loadWhat == UserActionFragment.LOAD_USER_BORROW_THIS){
      tvTitle.setText(getResources().getString(R.string.borrowers));
    }
    if(loadWhat == UserActionFragment.LOAD_USER_WANT_THIS){
      tvTitle.setText(getResources().getString(R.string.wanted_this_book));
    }
    if(loadWhat == UserActionFragment.LOAD_USER_QUEUE_THIS){
      tvTitle.setText(getResources().getString(R.string.queue_list));
    }
    if(loadWhat == UserActionFragment.LOAD_USER_DONATE_THIS){
      tvTitle.setText(getResources().getString(R.string.donators));
    }
  }

  public void back(View view){
    finish();
  }

  @Override public void onDoneLoadingUser(int totalResult, int loadWhat) {

  }

  @Override public void onUserAdapterAdd(int position) {

  }

  @Override public void onUserAdapterRemoved(int position) {

  }
  @Override public void onLoadMore() {

  }
}
