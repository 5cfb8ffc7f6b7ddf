/*
 * Hosts two paged lists for one user: followers on page 0 and followed users on page 1. Each list
 * is a UserFollowingFragment keyed by the "userid" intent extra. Tab taps, page swipes and the
 * initial setup all go through setActive, which passes the indicator ids, caption ids and pager to
 * the app to highlight a tab. Load-more requests from the fragments go to whichever page the pager
 * is currently showing.
 */
package mam.reader.ilibrary.user;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import mam.reader.ikaltara.R;
import mam.reader.ilibrary.adapter.MocoPagerAdapter;
import mam.reader.ilibrary.adapter.UserAdapter;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.bookdetail.UserFollowingFragment;

public class UserFriendAct extends AppCompatActivity implements ViewPager.OnPageChangeListener, UserFollowingFragment.UserFollowingFragmentListener, UserAdapter.UserAdapterListener {
    /**
     * Both id arrays are index-aligned with the pager pages: index 0 is follower and index 1 is
     * following.
     */
    int[] activeIndicatorIds = {R.id.user_friend_tab_follower_active_indicator, R.id.user_friend_tab_following_active_indicator};
    int[] tabCaptionIds = {R.id.user_friend_tab_follower_tvCaption, R.id.user_friend_tab_following_tvCaption};
    ViewPager pager;
    MocoPagerAdapter pagerAdapter;
    ArrayList<Fragment> fragments;
    UserFollowingFragment followerFragment;
    UserFollowingFragment followingFragment;
    AksaramayaApp app;


    String[] titles;
    int userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_friend);

        // If the extra is missing, the user id is 0.
        userId = getIntent().getIntExtra("userid", 0);

        app = (AksaramayaApp) getApplication();

        pager = (ViewPager) findViewById(R.id.user_friend_pager);
        fragments = new ArrayList<>();

        // follower
        followerFragment = new UserFollowingFragment();
        Bundle followerArgs = new Bundle();
        // Both fragments receive the same "type" and "key"; only the load-what value distinguishes
        // them.
        followerArgs.putInt(UserFollowingFragment.BUNDLE_PARAM_LOAD_WHAT, UserFollowingFragment.LOAD_USER_FOLLOWER);
        followerArgs.putString("type", "User");
        followerArgs.putInt("key", userId);
        followerFragment.setArguments(followerArgs);

        // following
        followingFragment = new UserFollowingFragment();
        Bundle followingArgs = new Bundle();
        followingArgs.putInt(UserFollowingFragment.BUNDLE_PARAM_LOAD_WHAT, UserFollowingFragment.LOAD_USER_FOLLOWING);
        followingArgs.putString("type", "User");
        followingArgs.putInt("key", userId);
        followingFragment.setArguments(followingArgs);

        // pager
        fragments.add(followerFragment);
        fragments.add(followingFragment);
        titles = new String[] {
            "follower",
            "following"
        };
        pagerAdapter = new MocoPagerAdapter(getSupportFragmentManager(), fragments, titles);
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(this);

        setActive(0);
    }


    public void showFollower(View v) {
        setActive(0);
    }

    public void showFollowing(View v) {
        setActive(1);
    }

    /**
     * pos is a page index matching the two id arrays; the highlighting itself is done by the app.
     */
    void setActive(int pos) {
        app.setActiveTab(this, pos, activeIndicatorIds, tabCaptionIds, pager);
    }

    @Override
    public void onPageScrolled(int position, float offset, int pixel) {}

    @Override
    public void onPageSelected(int pos) {
        setActive(pos);
    }

    @Override
    public void onPageScrollStateChanged(int state) {}

    /**
     * Any current item other than 0 is treated as the following page.
     */
    @Override
    public void onLoadMore() {
        if (pager.getCurrentItem() == 0)     followerFragment.loadMore();
        else                                            followingFragment.loadMore();
    }

    public void back(View v) {
        finish();
    }

    /**
     * Adapter add and remove events and user-loading results are accepted here but take no action.
     */
    @Override
    public void onUserAdapterRemoved(int pos) {

    }

    @Override
    public void onUserAdapterAdd(int pos) {

    }

    @Override
    public void onDoneLoadingUser(int statusCode, int totalResult) {

    }
}
