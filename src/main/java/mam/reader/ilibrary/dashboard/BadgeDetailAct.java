/*
 * Shows a user's current badge and the achievements that lead to the next one. onCreate reads the
 * avatar URL, the current badge and the ordered badge list from the launching intent, and labels
 * the button with the badge name. It then compares the badge code with the list entries to decide
 * which badge sections stay visible and whose achievements fill the list. AchievementAdapter draws
 * each achievement row, reusing row views through the Holder kept in each view's tag.
 */
package mam.reader.ilibrary.dashboard;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import mam.reader.ikaltara.R;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.model.user.Achievement;
import mam.reader.ilibrary.model.user.Badge;
import mam.reader.ilibrary.view.MocoButton;
import mam.reader.ilibrary.view.MocoTextView;

public class BadgeDetailAct extends AppCompatActivity {
    AksaramayaApp app;
    MocoButton btnMyBadge;
    View bookworm, bookwormLine;
    View socializer, socializerLine;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.badge_detail);

        app = ((AksaramayaApp)getApplication());

        String avatar = getIntent().getStringExtra("avatar");
        ImageView ivAvatar = (ImageView)findViewById(R.id.badge_detail_ivAvatar);
        // An empty or missing avatar URL skips loading, so the layout's own image stays in place.
        if (avatar != null && avatar.length() > 0) {
            app.getUniversalImageLoader().displayImage(avatar, ivAvatar, app.getCircleDisplayOption(AksaramayaApp.USER_AVATAR), app.getFirstAnimationDisplay());
        }

        btnMyBadge = (MocoButton)findViewById(R.id.badge_detail_btnUserBadge);

        bookworm = findViewById(R.id.badge_detail_badgeBookworm);
        bookwormLine = findViewById(R.id.badge_detail_badgeBookwormLine);

        socializer = findViewById(R.id.badge_detail_badgeSocializer);
        socializerLine = findViewById(R.id.badge_detail_badgeSocializerLine);

        // The intent must carry a "badge" parcelable and a "badges" list of at least three
        // entries, because indices 0 to 2 are read below.
        Bundle bundle = getIntent().getExtras();
        Badge b = bundle.getParcelable("badge");
        btnMyBadge.setText(getResources().getString(R.string.you_are) + " " + b.getName());

        ArrayList<Badge> badges = getIntent().getParcelableArrayListExtra("badges");

        ListView lvAchievements = (ListView)findViewById(R.id.badge_detail_lvAchievements);


        AchievementAdapter adapter = new AchievementAdapter(BadgeDetailAct.this, R.layout.achievement_adapter);
        lvAchievements.setAdapter(adapter);

        // The code comparison ignores case. With badges [A, B, C]: if the current badge is A, the
        // list shows B's achievements. If it is B, or any code other than A or C, the bookworm row
        // is hidden and the list shows C's achievements. If it is C, both badge rows and the list
        // are hidden.
        if (b.getCode().equalsIgnoreCase(badges.get(2).getCode())) {
            bookworm.setVisibility(View.GONE);
            socializer.setVisibility(View.GONE);
            bookwormLine.setVisibility(View.GONE);
            socializerLine.setVisibility(View.GONE);
            lvAchievements.setVisibility(View.GONE);
        } else {
            if (b.getCode().equalsIgnoreCase(badges.get(0).getCode())) {
                adapter.addAll(badges.get(1).getAchievements());
            } else {
                bookworm.setVisibility(View.GONE);
                bookwormLine.setVisibility(View.GONE);
                adapter.addAll(badges.get(2).getAchievements());
            }
        }
    }

    /**
     * Closes this screen and returns to the one below it in the task.
     */
    public void back(View v){
        finish();
    }

    /**
     * Caches a row's indicator and text views, so findViewById runs only when a row is first
     * inflated.
     */
    class Holder {
        ImageView ivIndicator;
        MocoTextView tvText;
    }

    class AchievementAdapter extends ArrayAdapter<Achievement> {
        Holder holder;
        public AchievementAdapter(Context context, int resource) {
            super(context, resource);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A recycled row already carries its Holder in its tag; only a new row is inflated and
            // tagged.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.achievement_adapter, null);
                holder = new Holder();
                holder.ivIndicator = (ImageView)convertView.findViewById(R.id.achievement_ivIndicator);
                holder.tvText = (MocoTextView)convertView.findViewById(R.id.achievement_tvAchievement);
                convertView.setTag(holder);
            }

            holder = (Holder)convertView.getTag();
            Achievement a = getItem(position);
            // A reached achievement shows the check drawable; any other shows the empty circle.
            holder.ivIndicator.setImageResource(a.isHasReached() ? R.drawable.chekstats : R.drawable.ic_circle_badges);
            holder.tvText.setText(a.getName());
            return convertView;
        }
    }
}
