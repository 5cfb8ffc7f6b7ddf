/*
 * Shows a follower or following list by placing a UserFollowingFragment in its container, with a
 * title chosen from the loadWhat extra. The loadWhat and key extras are copied into a new argument
 * bundle for the fragment, and the adapter's load-more callback is forwarded to that fragment.
 */
package mam.reader.ilibrary.bookdetail;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import mam.reader.ikaltara.R;
import mam.reader.ilibrary.adapter.UserAdapter;
import mam.reader.ilibrary.view.MocoTextView;

public class UserFollowingActivity extends AppCompatActivity
  implements UserFollowingFragment.UserFollowingFragmentListener, UserAdapter.UserAdapterListener {

  UserFollowingFragment fragment;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.user_following_activity);

    Bundle extra = getIntent().getExtras();
    TextView tvTitle = (MocoTextView) findViewById(R.id.user_following_activity_title);
    // Any loadWhat other than LOAD_USER_FOLLOWING, including a missing value read as 0, is titled
    // Follower. The intent must have extras, or this call throws.
    if (getIntent().getExtras().getInt(UserFollowingFragment.BUNDLE_PARAM_LOAD_WHAT) != UserFollowingFragment.LOAD_USER_FOLLOWING) {
      tvTitle.setText("Follower");
    } else {
      tvTitle.setText("Following");
    }

    Bundle bundle = new Bundle();
    bundle.putInt(UserFollowingFragment.BUNDLE_PARAM_LOAD_WHAT,
      getIntent().getExtras().getInt(UserFollowingFragment.BUNDLE_PARAM_LOAD_WHAT));
    // Only these two values reach the fragment, and the key is read and passed as an int.
    bundle.putInt(UserFollowingFragment.BUNDLE_PARAM_KEY,
      getIntent().getExtras().getInt(UserFollowingFragment.BUNDLE_PARAM_KEY));
    fragment = new UserFollowingFragment();
    fragment.setArguments(bundle);
    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    transaction.replace(R.id.user_following_activity_container, fragment);
    transaction.commit();
  }

  @Override public void onDoneLoadingUser(int totalResult, int loadWhat) {
  }

  @Override public void onUserAdapterAdd(int index) {

  }

  @Override public void onUserAdapterRemoved(int index) {

  }

  /**
   * Forwards to the fragment created in onCreate, so paging state lives there.
   */
  @Override public void onLoadMore() {
    fragment.loadMore();
  }

  public void back(View view){
    finish();
  }
}
