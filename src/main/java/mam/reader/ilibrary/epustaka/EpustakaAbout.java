/*
 * Fragment that shows a library's description and a join/extend-membership button, keeping the
 * caller's membership flags in step. onAttach takes the ELibrary from the arguments and the host
 * activity as its listeners. onCreateView renders the description and learns membership either
 * from the parcelled LibraryBookUser or by chaining two GET requests, isMember then isExpired,
 * which set the button text and clickability. A click routes by login, membership and expiry to a
 * password or options dialog. Those dialogs call back into onConfirm or the onExtends methods,
 * which POST a sign-up or extension and update the flags on success. Touches on the scroll view
 * are turned into up/down swipe callbacks.
 */
package mam.reader.ilibrary.epustaka;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import mam.reader.ikaltara.R;
import mam.reader.ilibrary.API.API;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.bookdetail.PasswordDialog;
import mam.reader.ilibrary.fragment.AlertDialogFragment;
import mam.reader.ilibrary.fragment.ProgressFragment;
import mam.reader.ilibrary.fragment.SucceedDialogFragment;
import mam.reader.ilibrary.login.LoginActivity;
import mam.reader.ilibrary.model.elibrary.ELibrary;
import mam.reader.ilibrary.model.elibrary.LibraryConfig;
import mam.reader.ilibrary.util.MyTagHandler;
import mam.reader.ilibrary.util.ResponseParser;
import mam.reader.ilibrary.view.MocoTextView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host activity must implement both EpustakaAboutListener and
 * AlertDialogFragment.AlertDialogFragmentListener, or the casts in onAttach throw
 * ClassCastException.
 */
public class EpustakaAbout extends Fragment
        implements View.OnClickListener, View.OnTouchListener, PasswordDialog.PasswordDialogListener,
        ExtendMembershipDialog.ExtendMembershipDialogListener {

    /**
     * Passed to PasswordDialog under PasswordDialog.ACTION and handed back in onConfirm, so one
     * dialog class can serve both joining and extending.
     */
    static int ACTION_SIGN_UP = 1;
    static int ACTION_EXTEND_MEMBERSHIP = 12;

    EpustakaAboutListener listener;
    AlertDialogFragment.AlertDialogFragmentListener alertDialogFragmentListener;
    AksaramayaApp app;

    MocoTextView tvDesc, tvName, tvJoin;
    View vJoin, layout;
    ELibrary elibrary;
    WebView wv;
    ScrollView scroll;

    /**
     * Both start false and are set only by the network responses or the success handlers; onClick
     * decides what to open from them.
     */
    boolean isMember;
    boolean isExpired;

    /**
     * Y positions of the last touch down and up on the scroll view, compared in onTouch to detect
     * a swipe.
     */
    float yEnd, yStart;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        this.listener = (EpustakaAboutListener) activity;
        this.alertDialogFragmentListener = (AlertDialogFragment.AlertDialogFragmentListener) activity;
        this.app = (AksaramayaApp) activity.getApplication();
        // The arguments must carry an ELibrary under "elibrary"; every later method dereferences
        // it.
        this.elibrary = getArguments().getParcelable("elibrary");
    }

    @Override
    public void onConfirm(int action, String password) {

        if (action == ACTION_EXTEND_MEMBERSHIP) {
            extendsMembership(password);
        } else if (action == ACTION_SIGN_UP) {
            // A null unique code makes signUpMember send the password with the library id.
            signUpMember(null, password);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        layout = LayoutInflater.from(getActivity()).inflate(
                R.layout.epustaka_about, null);

        scroll = (ScrollView) layout.findViewById(R.id.epustaka_about_Scroll);
        scroll.setOnTouchListener(this);

        vJoin = layout.findViewById(R.id.epustaka_about_vJoin);
        vJoin.setOnClickListener(this);

        tvJoin = (MocoTextView) layout.findViewById(R.id.epustaka_about_tvJoin);

        // When the parcel already carries user data, membership is taken from it with no request,
        // and isExpired stays false.
        if (elibrary.getLibraryBookUser() != null) {
            isMember = elibrary.getLibraryBookUser().isHasMember();
            listener.setIsMember(isMember);
        } else {
            // membership can only be asked for when logged in
            if (app.isLoggedIn()) {
                // Starts isMember(), whose success chains to isExpired() for members; both update
                // the button when their responses arrive.
                isMember();
            }
        }

        app.log(this, "EPustaka Name : " + elibrary.getLibrary().getName());
        wv = (WebView) layout.findViewById(R.id.epustaka_about_wvDesc);
        tvName = (MocoTextView) layout.findViewById(R.id.epustaka_about_tvName);
        tvDesc = (MocoTextView) layout.findViewById(R.id.epustaka_about_tvDesc);

        // With no library name, the heading and text view are blanked and only the WebView shows
        // the about HTML. Otherwise the HTML is rendered in both the text view, through
        // MyTagHandler, and the WebView.
        if (elibrary.getLibrary().getName()==null){
            tvName.setText("");
            tvDesc.setText("");
            final int color = Color.parseColor("#f4f1f1");
            wv.setBackgroundColor(color);
            wv.loadDataWithBaseURL(null, elibrary.getLibrary().getAbout(), "text/html", "utf-8",
                    null);
        }else {
            tvName.setText(getResources().getString(R.string.about) + " " + elibrary.getLibrary().getName());
            tvDesc.setText(Html.fromHtml(elibrary.getLibrary().getAbout(),
                    null, new MyTagHandler()));
            final int color = Color.parseColor("#f4f1f1");
            wv.setBackgroundColor(color);
            wv.loadDataWithBaseURL(null,elibrary.getLibrary().getAbout(), "text/html",
                    "utf-8", null);
        }
        scroll.setOnTouchListener(this);

        return layout;
    }

    @Override
    public void onClick(View v) {

        // Not logged in: LoginActivity is started from the activity, so the activity receives the
        // LOGIN_REQUEST_CODE result, not this fragment.
        if (app.isLoggedIn()) {
            app.log(this,
                    (isMember ? "member" : "not member") + " - "
                            + (isExpired ? "expired" : "not expired"));
            // A non-member gets the sign-up dialog only when the library has a config; with a null
            // config the click does nothing.
            if (elibrary.getConfig() != null) {
                if (!isMember) {
                    onSignupRegular();
                }
            }

            // An expired member gets the options dialog if the config allows joining by points or
            // unique code, otherwise the password dialog. A member who is not expired gets
            // nothing.
            if (isMember && isExpired) {
                LibraryConfig config = elibrary.getConfig();
                if (config != null && (config.isAllowPointJoin() || config.isAllowUniqueCodeJoin())) {
                    onExtendsOptions();
                } else {
                    onExtendsMembership();
                }

            }
        } else {
            Intent intent = new Intent(getActivity(), LoginActivity.class);
            getActivity().startActivityForResult(intent, AksaramayaApp.LOGIN_REQUEST_CODE);
        }
    }

    /**
     * Opens the password dialog with ACTION_EXTEND_MEMBERSHIP; its confirm arrives in onConfirm
     * and then extendsMembership.
     */
    void onExtendsMembership() {

        PasswordDialog dialog = new PasswordDialog();
        dialog.setListener(this);

        Bundle bundle = new Bundle();
        bundle.putString(PasswordDialog.TITLE, getResources().getString(R.string.extend_your_membership));
        bundle.putInt(PasswordDialog.ACTION, ACTION_EXTEND_MEMBERSHIP);

        dialog.setArguments(bundle);
        dialog.show(getChildFragmentManager(), "signup");
    }

    /**
     * The options dialog gets the library and config and reports the choice back through
     * onExtendsRegular or onExtendsByUniqueCode.
     */
    void onExtendsOptions() {
        ExtendMembershipDialog dialog = new ExtendMembershipDialog();
        dialog.setListener(this);

        Bundle bundle = new Bundle();
        bundle.putParcelable("library", elibrary.getLibrary());
        bundle.putParcelable("config", elibrary.getConfig());

        dialog.setArguments(bundle);
        dialog.show(getChildFragmentManager(), "extend");
    }

    @Override
    public void onExtendsRegular() {
        onExtendsMembership();
    }

    @Override
    public void onExtendsByUniqueCode(String uniqCode) {
        // A unique-code extension goes to the same sign-up endpoint as joining, sending
        // unique_code instead of password and library id.
        signUpMember(uniqCode, null);
    }

    void extendsMembership(final String password) {

        // A JSONException while filling the body is only printed, and the request is still sent
        // with whatever fields were put.
        JSONObject param = new JSONObject();

        try {
            param.put("access_token", app.getToken());
            param.put("password", password);
            param.put("library_id", elibrary.getLibrary().getId());
            param.put("language", getString(R.string.language_param));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                app.log(this, response.toString());

                final ResponseParser parse = new ResponseParser(getActivity(), response);

                // On success the button is greyed and disabled, both flags and the listener are
                // updated, and the server's data string is shown in a SucceedDialogFragment.
                if (parse.getStatusCode() == API.RESPONSE.SUCCESS) {

                    if (isAdded()) {
                        tvJoin.setText(getResources().getString(R.string.you_are_member));
                    }

                    vJoin.setClickable(false);
                    vJoin.setBackgroundResource(R.drawable.grey_button);

                    isMember = true;
                    isExpired = false;

                    EpustakaAbout.this.listener.setIsMember(true);
                    EpustakaAbout.this.listener.setIsExpired(isExpired);

                    SucceedDialogFragment f = new SucceedDialogFragment();

                    Bundle b = new Bundle();
                    b.putString(SucceedDialogFragment.MESSAGE, parse.getDataString());

                    f.setArguments(b);
                    if (isAdded()) {
                        f.show(getChildFragmentManager(), "extends");
                    }

                } else {

                    // Failure shows the server's error text in an alert with action id 0, reported
                    // to the host's alert listener.
                    if (isAdded()) {
                        app.showAlertDialog(getActivity(),
                                alertDialogFragmentListener, 0,
                                getResources().getString(R.string.failed),
                                parse.getErrorMessageString(),
                                getResources().getString(R.string.try_again));
                    }

                }

            }
        };

        // Network errors on extension are only printed; no dialog or message is shown.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();

            }
        };

        Request<JSONObject> request = new JsonObjectRequest(Request.Method.POST,
                app.getBaseUrl() + API.STUDENT_EXTEND_MEMBERSHIP_POST, param,
                listener, errorListener);

        app.getRequestQueue().add(request);

        app.log(this, request.toString());
        app.log(this, param.toString());
    }

    void isMember() {

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                // Reset first so a malformed or failed response leaves the fragment treating the
                // user as a non-member.
                isMember = false;

                try {
                    JSONObject meta = response.getJSONObject("meta");
                    if (meta.getInt("code") == API.RESPONSE.SUCCESS) {
                        app.log(this, "Execute Member");

                        isMember = response.getBoolean("data");
                        EpustakaAbout.this.listener.setIsMember(isMember);

                        if (isMember) {
                            // Expiry is asked for only after membership is confirmed; for
                            // non-members the button is set to "join".
                            isExpired();
                        } else {
                            if (isAdded()) {
                                tvJoin.setText(getResources().getString(R.string.join_epustaka));
                                vJoin.setClickable(true);
                                vJoin.setBackgroundResource(R.drawable.selector_base_button);
                            }
                        }

                    } else {

                        app.shortToast(meta.getString("error_message"));

                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                }

            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Each timeout sends a fresh identical request, with no limit on the number of
                // tries; other errors are shown as a long toast.
                if (error instanceof TimeoutError) {
                    EpustakaAbout.this.isMember();
                } else {
                    app.longToast(app.getVolleyError(error));
                }
            }
        };

        // GET with the token and library id in the query string; the language resource string is
        // appended as-is right after the id.
        Request<JSONObject> request = new JsonObjectRequest(app.getBaseUrl()
                + API.STUDENT_IS_MEMBER_GET
                + "?access_token="
                + app.getSharedPreferences().getString("access_token", "")
                + "&library_id=" + elibrary.getLibrary().getId()+getString(R.string.language), null,
                listener, errorListener);

        app.getRequestQueue().add(request);

        app.log(this, request.getUrl());

    }

    void isExpired() {

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                // Reset first so a failed parse leaves the member treated as not expired.
                isExpired = false;

                try {

                    JSONObject meta = response.getJSONObject("meta");
                    if (meta.getInt("code") == API.RESPONSE.SUCCESS) {
                        isExpired = response.getBoolean("data");
                        EpustakaAbout.this.listener.setIsExpired(isExpired);

                        if (isAdded()) {
                            // Not expired: the button reads "member" and is disabled. Expired: it
                            // reads "membership expired" and stays clickable, so onClick offers an
                            // extension.
                            if (!isExpired) {

                                tvJoin.setText(getResources().getString(R.string.you_are_member));
                                vJoin.setClickable(false);
                                vJoin.setBackgroundResource(R.drawable.grey_button);
                            } else {
                                tvJoin.setText(getResources().getString(R.string.status_member_expired));
                                vJoin.setClickable(true);
                                vJoin.setBackgroundResource(R.drawable.selector_base_button);
                            }

                        }

                    } else {
                        app.shortToast(meta.getString("error_message"));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        };

        // Errors are ignored, so the button keeps whatever state it had before the expiry check.
        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

            }
        };

        Request<JSONObject> request = new JsonObjectRequest(app.getBaseUrl()
                + API.STUDENT_IS_EXPIRED_GET + "?access_token="
                + app.getSharedPreferences().getString("access_token", "")
                + "&library_id=" + elibrary.getLibrary().getId(), null,
                listener, errorListener);

        app.getRequestQueue().add(request);

        app.log(this, request.getUrl());

    }

    void signUpMember(final String uniqueCode, final String password) {

        final ProgressFragment progress = ProgressFragment
                .newInstance(getResources().getString(R.string.register_epustaka));

        // Shown before the request is built; both response listeners dismiss it.
        progress.show(getChildFragmentManager(), "sign-up");

        Request<JSONObject> request;

        JSONObject param = new JSONObject();

        try {
            param.put("access_token", app.getSharedPreferences().getString("access_token", ""));
            // A unique code alone identifies the membership; otherwise the password and library id
            // are sent.
            if (uniqueCode != null) {
                param.put("unique_code", uniqueCode);
            } else {
                param.put("password", password);
                param.put("library_id", elibrary.getLibrary().getId());
            }

            param.put("language", getString(R.string.language_param));

        } catch (JSONException e1) {
            return;
        }

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                progress.dismiss();

                try {
                    JSONObject meta = response.getJSONObject("meta");

                    if (meta.getInt("code") == API.RESPONSE.SUCCESS) {
                        // Analytics: a password sign-up is reported with value 0, a unique-code
                        // sign-up with the config's membership charge cast to long.
                        if (uniqueCode == null) {
                            app.reportEvent("Library", "Joined",
                                    elibrary.getLibrary().getName(), 0);
                        } else {
                            app.reportEvent("Library", "Joined",
                                    elibrary.getLibrary().getName(),
                                    (long) elibrary.getConfig()
                                            .getMembershipCharge());
                        }
                        // The button, flags and listener are updated and the success dialog shown
                        // only while the fragment is still added.
                        if (isAdded()) {
                            tvJoin.setText(getResources().getString(R.string.you_are_member));
                            vJoin.setClickable(false);
                            vJoin.setBackgroundResource(R.drawable.grey_button);
                            isMember = true;
                            isExpired = false;
                            EpustakaAbout.this.listener.setIsMember(isMember);
                            EpustakaAbout.this.listener.setIsExpired(isExpired);
                            app.showSucceedDialog(getActivity(), getResources()
                                    .getString(R.string.succes), getResources()
                                    .getString(R.string.you_success_join_member));
                        }

                    } else {
                        if (isAdded()) {
                            app.showAlertDialog(getActivity(),
                                    alertDialogFragmentListener, 0,
                                    getResources()
                                            .getString(R.string.failed),
                                    meta.getString("error_message"), getResources()
                                            .getString(R.string.try_again));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // Dismissed first so no progress dialog stays open after a failure.
                progress.dismiss();

                // Timeouts are reported too, not resent, since the server may already have
                // processed the sign-up.
                app.longToast(app.getVolleyError(error));

            }
        };

        // The same POST endpoint serves both a plain sign-up and a unique-code extension.
        String url = app.getBaseUrl() + API.STUDENT_SIGN_UP_POST;
        request = new JsonObjectRequest(Request.Method.POST, url, param, listener,
                errorListener);

        app.log(this, request.getUrl());
        app.log(this, param.toString());

        app.getRequestQueue().add(request);

    }

    /**
     * Opens the password dialog with ACTION_SIGN_UP; confirming leads to signUpMember with no
     * unique code.
     */
    public void onSignupRegular() {
        PasswordDialog dialog = new PasswordDialog();
        dialog.setListener(this);

        Bundle bundle = new Bundle();
        bundle.putString(PasswordDialog.TITLE, getResources().getString(R.string.join_epustaka));
        bundle.putInt(PasswordDialog.ACTION, ACTION_SIGN_UP);

        dialog.setArguments(bundle);
        dialog.show(getChildFragmentManager(), "signup");
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // A swipe counts only by the gap between down and up: up needs more than 150 px, down more
        // than 200 px. E.g. down at 600 and up at 400 gives 200 > 150, so onScrollUpAbout fires.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                app.log(this, "DOWN");
                yStart = event.getY();
                break;

            case MotionEvent.ACTION_UP:
                app.log(this, "UP");
                yEnd = event.getY();

                if (yEnd < yStart) {
                    if (yStart - yEnd > 150) {
                        this.listener.onScrollUpAbout();
                    }
                } else if (yEnd > yStart) {
                    if (yEnd - yStart > 200) {
                        this.listener.onScrollDownAbout();
                    }
                }
                break;
        }

        // Returning false leaves the event unconsumed, so the ScrollView still scrolls normally.
        return false;
    }

    /**
     * Implemented by the host activity: receives swipe notices and every change to the membership
     * and expiry flags.
     */
    public interface EpustakaAboutListener {
        void onScrollUpAbout();

        void onScrollDownAbout();

        void setIsMember(boolean isMember);

        void setIsExpired(boolean isExpired);
    }

    /**
     * Sets the config on the ELibrary read from the arguments under "elibrary"; onClick and
     * onExtendsOptions read the config through the elibrary field.
     */
    public void setConfig(LibraryConfig config) {
        ((ELibrary) getArguments().getParcelable("elibrary")).setConfig(config);
    }
}
