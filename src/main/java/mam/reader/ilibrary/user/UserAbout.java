/*
 * Shows the name and HTML "about" text of either a user or an author passed in the fragment
 * arguments, and turns long vertical swipes on its scroll view into callbacks to the host
 * activity. onAttach keeps the application and casts the activity to UserAboutListener, so the
 * host activity has to implement that interface. onCreateView reads "loadwhat" to choose between
 * the "user" and "author" parcelables. onTouch compares the finger's Y position at press and at
 * release. setBadges and setAbout change the views afterwards and have no effect until
 * onCreateView has assigned them.
 */
package mam.reader.ilibrary.user;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;

import mam.reader.ikaltara.R;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.model.author.Author;
import mam.reader.ilibrary.model.user.User;
import mam.reader.ilibrary.view.MocoTextView;

public class UserAbout extends Fragment implements View.OnTouchListener{
    UserAboutListener listener;
    public static int LOAD_USER = 1;
    public static int LOAD_AUTHOR = 2;
    int loadWhat;

    float yStart;
    float yEnd;
    View v;
    MocoTextView tvBadge;
    MocoTextView tvDesc;
    MocoTextView tvName;
    ScrollView scroll;

    AksaramayaApp app;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        app = (AksaramayaApp) activity.getApplication();
        listener = (UserAboutListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState){
        v = LayoutInflater.from(getActivity()).inflate(R.layout.user_about, null);

        String name = "";
        String about = "";

        // Any value other than LOAD_USER, including a missing key (Bundle.getInt gives 0), takes
        // the author branch.
        loadWhat = getArguments().getInt("loadwhat");
        if (loadWhat == LOAD_USER) {
            User user = (User) getArguments().getParcelable("user");
            user.getAvatar();
            name = user.getName();
            about = user.getAbout();

        } else {
            Author author = (Author) getArguments().getParcelable("author");
            author.getAvatar();
            name = author.getName();
            about = author.getAbout();
        }

        scroll = (ScrollView) v.findViewById(R.id.user_about_Scroll);

        tvBadge = (MocoTextView) v.findViewById(R.id.user_about_tvBadge);
        tvBadge.setText(name);

        tvName = (MocoTextView) v.findViewById(R.id.user_about_tvName);
        if (isAdded())
            tvName.setText(getResources().getString(R.string.about) + " " + name);

        tvDesc = (MocoTextView) v.findViewById(R.id.user_about_tvDesc);
        // An empty about string shows the no_description resource; otherwise the text is rendered
        // as HTML.
        if (isAdded())
            tvDesc.setText(about.length() == 0 ? getResources().getString(R.string.no_description) : Html.fromHtml(about));

        // onTouch returns false, so the ScrollView still scrolls normally while swipes are being
        // measured.
        scroll.setOnTouchListener(this);

        return v;
    }

    /**
     * Before onCreateView has run, tvBadge is null and the call is ignored.
     */
    public void setBadges(String badges) {
        if (tvBadge != null)
            tvBadge.setText(badges);
    }

    /**
     * Stores Y on ACTION_DOWN and compares it with Y on ACTION_UP. Moving up more than 150 px
     * calls onScrollUpFromAbout; moving down more than 300 px calls onScrollDownFromAbout. For
     * example, down at 800 and up at 600 gives 200, which is over 150, so the scroll-up callback
     * fires.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN :
                app.log(this, "DOWN");
                yStart = event.getY();
                break;

            case MotionEvent.ACTION_UP :
                app.log(this, "UP");
                yEnd = event.getY();
                if (yEnd < yStart) {
                    if (yStart - yEnd > 150) listener.onScrollUpFromAbout();
                } else if (yEnd > yStart){
                    if (yEnd - yStart > 300) listener.onScrollDownFromAbout();
                }
                break;
        }
        return false;
    }

    public interface UserAboutListener {
        void onScrollUpFromAbout();
        void onScrollDownFromAbout();
    }

    /**
     * Null or empty text shows no_description. Nothing happens if the view has not been created.
     */
    public void setAbout(String about) {
        if (tvDesc != null)
            if (about != null && about.length() > 0)
                tvDesc.setText(Html.fromHtml(about));
            else
                tvDesc.setText(getResources().getString(R.string.no_description));
    }
}
